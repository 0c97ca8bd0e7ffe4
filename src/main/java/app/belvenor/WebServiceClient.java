/*
 * Sends the app's HTTP calls through one lazily created singleton. callApi rebases a path on
 * baseUrl, and executeRequest adds headers and runs the request with one timeout retry. getClient
 * supplies an OkHttp client cached per host, with certificate pinning, a cookie jar and a
 * throttled variant for background sync. The jar reads the session and the cookies list at request
 * time, so setSession, setToken, refreshCookies and resetSession change what later requests carry.
 * The setters write to the singleton instance rather than to this, and baseUrl must be set before
 * callApi can build a URL.
 */
package app.belvenor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import app.meeting.SessionInfo;
import app.security.PinRegistry;
import app.session.DeviceInfo;
import app.session.ViewerFileManager;
import app.util.ViewUtils;

import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main class responsible for making a web service call and handling its response.
 */
public class WebServiceClient {

    /**
     * Clients cached for currentHost. Both are dropped when a request targets another host;
     * setSession and resetSession drop only the foreground one.
     */
    private OkHttpClient httpClient;
    private OkHttpClient syncHttpClient;
    private static final MediaType jsonMediaType = MediaType.get("application/json; charset=utf-8");
    private SessionInfo session;
    private String baseUrl;
    /**
     * Starts empty, so the first request with a non-empty host always builds fresh clients.
     */
    private String currentHost = "";
    /**
     * Kept across resetSession by copying it onto the new instance. refreshCookies re-adds it to
     * cookies even after the list has lost it.
     */
    private okhttp3.Cookie trustedDeviceCookie = null;
    /**
     * These are cookies received from responses, sent after the session cookie to the URLs they
     * match.
     * The jar callback merges them by name, and refreshCookies trims them to the trusted_device
     * cookie.
     */
    public ArrayList<okhttp3.Cookie> cookies = new ArrayList<>();
    
    /**
     * Application context, set once by ensureContext; addHeaders needs it for device headers and
     * the bearer token.
     */
    Context context;
    /**
     * Created once and reused by every background client, so throttle timing survives host
     * changes.
     */
    ThrottleInterceptor throttleInterceptor;

    /**
     * singleton instance
     */
    private static WebServiceClient instance = null;

    private WebServiceClient(SessionInfo sessionInfo) {
        this.session = sessionInfo;
    }

    /**
     * Created on the first call with an empty SessionInfo; only resetSession replaces it.
     */
    public static WebServiceClient getInstance() {
        if (instance == null) {
            instance = new WebServiceClient(new SessionInfo());
        }
        return instance;
    }

    /**
     * Return an instance of {@link OkHttpClient}, cached for the current host.
     * 
     * @param background If true, returns the client used for the background sync,
     *                   which throttles its requests
     * @param url The url that will be called
     * @return the client to use for the url
     */
    private OkHttpClient getClient(boolean background, URL url) {
        String requestedHost = url.getHost();

        // A different host invalidates both cached clients, because each carries a certificate
        // pinner built for a single host.
        if (!currentHost.equals(requestedHost)) {
            httpClient = null;
            syncHttpClient = null;
            currentHost = requestedHost;
        }
        
        OkHttpClient client = background ? syncHttpClient : httpClient;
        
        if (client == null) {
            // Create a pinner for the host
            okhttp3.CertificatePinner pinner = new PinRegistry().buildCertificatePinner(requestedHost);
            
            // Create a client with the provided pinner
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // Connect, read and write each allow 130 seconds before a SocketTimeoutException,
            // which executeRequest retries once.
            builder.connectTimeout(130, TimeUnit.SECONDS);
            builder.readTimeout(130, TimeUnit.SECONDS);
            builder.writeTimeout(130, TimeUnit.SECONDS);
            builder.connectionSpecs(Arrays.asList(okhttp3.ConnectionSpec.RESTRICTED_TLS, okhttp3.ConnectionSpec.MODERN_TLS));
            
            okhttp3.logging.HttpLoggingInterceptor loggingInterceptor = new okhttp3.logging.HttpLoggingInterceptor();
            // Level NONE makes the logging interceptor output nothing.
            loggingInterceptor.setLevel(okhttp3.logging.HttpLoggingInterceptor.Level.NONE);
            builder.addInterceptor(loggingInterceptor);
            // Only background clients get the throttle, so sync traffic never delays foreground
            // calls.
            if (background) {
                if (throttleInterceptor == null)
                    throttleInterceptor = new ThrottleInterceptor();
                builder.addInterceptor(throttleInterceptor);
            }
            
            // Add the cookies
            okhttp3.CookieJar cm = new okhttp3.CookieJar() {
                @Override
                public List<okhttp3.Cookie> loadForRequest(okhttp3.HttpUrl httpUrl) {
                    ArrayList<okhttp3.Cookie> ark = new ArrayList<okhttp3.Cookie>(1);
                    try {
                        // The session cookie uses the host of baseUrl. It and the stored cookies
                        // are sent only to a URL they match (host, path, https). If baseUrl is
                        // malformed, the exception comes first, so the request carries no cookies.
                        okhttp3.Cookie sessionCookie = buildCookie(new URL(baseUrl).getHost(), session.getSessionName(), session.getSessionId());
                        if (sessionCookie.matches(httpUrl))
                            ark.add(sessionCookie);
                        for (okhttp3.Cookie cookie : cookies) {
                            if (cookie.matches(httpUrl))
                                ark.add(cookie);
                        }
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }

                    return ark;
                }

                @Override
                public void saveFromResponse(okhttp3.HttpUrl httpUrl, List<okhttp3.Cookie> list) {
                    // Cookies from any response are merged into the one shared list, and matches
                    // in loadForRequest decides later which ones are sent. A cookie whose name is
                    // already present replaces that entry, e.g. a new "trusted_device" overwrites
                    // the old one even if its domain differs.
                    if (cookies.isEmpty()) {
                        // Adding the first cookies to our list
                        cookies = new ArrayList<>(list);
                    } else {
                        for (okhttp3.Cookie cookie : list) {
                            int index = indexOfCookie(cookie);
                            if (index != -1) {
                                // Replacing an existing cookie
                                cookies.set(index, cookie);
                            } else {
                                // Adding a new cookie
                                cookies.add(cookie);
                            }
                        }
                    }
                }
            };
            
            client = builder.cookieJar(cm)
                    .certificatePinner(pinner)
                    .build();
        }

        // Stores the client back in the slot for its mode; when it was already cached this
        // rewrites the same reference.
        if (background)
            syncHttpClient = client;
        else
            httpClient = client;

        return client;
    }

    /**
     *
     * Constructs a request and sends it to the URL provided.
     * @param url The url to call
     * @return the response, or null if there is no verb or the request timed out
     */
    private Response executeRequest(HttpVerb httpVerb, URL url, JSONObject jsonObjectParameter,
                                       boolean background, Boolean withHeaders, boolean retry,
                                       boolean excludeBaseUrl) throws IOException {
        // Get and Delete send no body; Post and Put always send a JSON body, an empty one when
        // jsonObjectParameter is null. A null verb returns null before any client is built. A
        // first SocketTimeoutException runs the whole request once more with retry false, so a
        // second timeout returns null. Other IOExceptions reach the caller.
        Request.Builder requestBuilder = new Request.Builder();
        Request currentRequest;
        Response response = null;
        RequestBody requestBody;

        if (httpVerb == null )
            return null;
        
        switch (httpVerb) {
            case Get:
                addHeaders(requestBuilder, session, background, withHeaders, excludeBaseUrl);
                requestBuilder.url(url);
                break;
            case Delete:
                addHeaders(requestBuilder, session, background, withHeaders, excludeBaseUrl);
                requestBuilder.url(url).delete();
                break;
            case Post:
                addHeaders(requestBuilder, session, background, withHeaders, excludeBaseUrl);
                if (jsonObjectParameter == null)
                    requestBody = RequestBody.create(jsonMediaType, "");
                else
                    requestBody = RequestBody.create(jsonMediaType, jsonObjectParameter.toString());

                requestBuilder.post(requestBody);
                requestBuilder.url(url);
                break;
            case Put:
                addHeaders(requestBuilder, session, background, withHeaders, excludeBaseUrl);
                if (jsonObjectParameter == null)
                    requestBody = RequestBody.create(jsonMediaType, "");
                else
                    requestBody = RequestBody.create(jsonMediaType, jsonObjectParameter.toString());
                requestBuilder.url(url).put(requestBody);
                break;
        }

        // The client is chosen from the request URL's host, so pinning and the cached client
        // follow the actual target rather than baseUrl.
        OkHttpClient client = getClient(background, url);

        currentRequest = requestBuilder.build();
        try {
            response = client.newCall(currentRequest).execute();
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            if (retry) {
                return executeRequest(httpVerb, url, jsonObjectParameter, background,
                        withHeaders, false, excludeBaseUrl);
            }
        }
        return response;
    }

    /**
     * Keeps the application context of the given context if no context is set yet.
     * @param context say its of Activity level context
     */
    private void ensureContext(Context context) {
        if (this.context == null) this.context = context.getApplicationContext();
    }

    /**
     * This method adds all the necessary headers for each API call.
     *
     * @param requestBuilder the current request to be built will be passed.
     * @param session The current LB Session.
     * @param background Check for whether it is an background API call.
     * @param withHeaders If true, adds the device headers
     * @param excludeBaseUrl If true, adds the bearer authorization header
     */
    private void addHeaders(Request.Builder requestBuilder, SessionInfo session, boolean background,
                            Boolean withHeaders, boolean excludeBaseUrl) {
        // The CSRF header is skipped when the session token compares equal to "".
        if (session != null) {
            String token = session.getSessionToken();
            if (!ViewUtils.INSTANCE.equalsIgnoreCase(token, ""))
                requestBuilder.header("X-CSRF-Token", token);
        }
        String appendUserAgent = ApiEndpoints.INSTANCE.getCurrentToken();
        // Background calls get "/syncing" appended: token "abc" is sent as "abc/syncing".
        requestBuilder.header("User-Agent", background ? appendUserAgent + "/syncing" : appendUserAgent);
        requestBuilder.header("Accept", "application/json");
        requestBuilder.header("Content-type", "application/json");
        // The flag is true only when the call comes from callAbsoluteUrl. The bearer token comes
        // from the ChatSession JSON "token" key; a missing key is logged and the header is left
        // out.
        if (excludeBaseUrl) {
            try {
                if (ChatSession.Companion.getOrCreate(context).getSessionJson() != null) {
                    requestBuilder.header("Authorization", "Bearer " + ChatSession.Companion.getOrCreate(context).getSessionJson().getString("token"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Device headers come last, and because header() replaces same-named values they can
        // override the ones set above. Null values are skipped, and nothing is added before a
        // context is known.
        if (withHeaders && context != null) {
            DeviceInfo deviceInfo = DeviceInfo.Companion.getOrCreate(context);
            Map<String, String> deviceHeaders = deviceInfo.getHeaders();
            for (String key : deviceHeaders.keySet()) {
                String value = deviceHeaders.get(key);
                if (value != null)
                    requestBuilder.header(key, value);
            }
        }


    }

	/**
	 * Returns 0 when callApi gives null (a null URL, an unbuildable URL or two timeouts),
	 * otherwise the HTTP status of the response.
	 */
	public int callStatusCode(HttpVerb httpVerb, String url,
							  JSONObject jsonObjectParameter, boolean background, boolean withHeaders) throws IOException {
		int responseCode = 0;
		Response response = callApi(httpVerb, url, jsonObjectParameter, background, withHeaders);

		if (response == null )
			return responseCode;

		responseCode = response.code();

		return responseCode;
	}

    public static boolean isSuccessful(Response response) {
        boolean result = false;
        // Only exactly 200 counts; 201 or 204 return false.
        if (response != null && response.code() == HttpURLConnection.HTTP_OK)
            result = true;
        return result;
    }

    /**
     *
     * Call a service with link partial to the base url
     */
    public Response callApi(HttpVerb httpVerb, String url,
                                      JSONObject jsonObjectParameter, boolean background, boolean withHeaders) throws IOException {

        if (url == null)
            return null;
        URL requestUrl;
        try {
            // URLs containing "request_new_password", and the crash report's (posted before a login
            // too), are used exactly as given. Every other URL is rebased on baseUrl.
            if (url.contains("request_new_password") || url.endsWith("api/app_service/lb_crash_report")) {
                requestUrl = new URL(url);
            } else {
                // Remove the complete url from the url provided and add the base url
                String stripped = stripBaseUrl(url);
                requestUrl = new URL(baseUrl + stripped);
            }
        } catch (Exception e) {
            // Before setBaseUrl has run, baseUrl is null and stripBaseUrl throws. The exception is
            // logged and the call returns null, as for any malformed URL.
            ViewUtils.INSTANCE.logException(e);
            return null;
        }

        return this.executeRequest(httpVerb, requestUrl, jsonObjectParameter, background,
                withHeaders, true, false);
    }

    /**
     * Remove the base url from the url provided
     * @param url Partial or complete url
     * @return Partial url if not partial else the url
     */
    private String stripBaseUrl(String url) {
        // replace removes every occurrence of baseUrl, not only a leading one.
        if (url.contains(this.baseUrl))
            return url.replace(this.baseUrl, "");
        else
            return url;
    }

    public Bitmap getBitmap(HttpVerb httpVerb, String partialUrl,
                            JSONObject jsonObjectParameter, boolean background) throws IOException {

        InputStream inputStream = getStream(httpVerb, partialUrl, jsonObjectParameter, background);
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        // RGB_565 decodes without alpha at two bytes per pixel. A null stream from getStream
        // yields null.
        bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeStream(inputStream, null, bitmapOptions);
    }

    public Bitmap getBitmapFromUrl(HttpVerb httpVerb, URL requestUrl,
                            JSONObject jsonObjectParameter, boolean background) throws IOException {

        InputStream inputStream;

        // Unlike getBitmap, the URL is used as given with no baseUrl rebasing, and no device
        // headers are sent.
        Response response = executeRequest(httpVerb, requestUrl, jsonObjectParameter, background,
                false, true, false);
        if (response != null && response.body() != null) {
            inputStream = response.body().byteStream();
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
            return BitmapFactory.decodeStream(inputStream, null, bitmapOptions);
        } else return null;
    }

    public InputStream getStream(HttpVerb httpVerb, String partialUrl, JSONObject jsonObjectParameter, boolean background) throws IOException {
        InputStream inputStream;

        // The body stream stays tied to the open response, so the caller must read or close it.
        Response response = callApi(httpVerb, partialUrl, jsonObjectParameter, background, false);

        if (response != null && response.body() != null) {
            inputStream = response.body().byteStream();
            return inputStream;
        } else return null;
    }

    /**
     * Returns null when the call throws, returns no response or body, or answers anything but 200.
     * With a known length, the body is read into a buffer of that size and progress is reported
     * after each chunk. With an unknown or zero length, IOUtils reads it whole with no progress
     * updates.
     */
    public byte[] getBytes(HttpVerb httpVerb, String partialUrl,
                            JSONObject jsonObjectParameter, Object callback,
                                                   boolean background) {
        Response response = null;

        try {
            response = callApi(httpVerb, partialUrl, jsonObjectParameter, background, false);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        if (response == null || response.body() == null) {
            return null;
        }

        int responseCode = response.code();
        if (responseCode != HttpURLConnection.HTTP_OK)
            return null; // File could not be downloaded

        // DOWNLOAD FILE and update pbLoader
        InputStream input = null;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        final long fileLength = response.body().contentLength();
        try {
            // download the file
            input = response.body().byteStream();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (input == null) {
            return null;
        }

        long downloaded = 0;
        int count;
        // contentLength is -1 when the server sends no length, which takes the else branch.
        if (fileLength > 0) {
            byte[] bytes = new byte[(int)fileLength];
            try {
                while ((count = input.read(bytes, 0, (int)fileLength)) != -1) {
                    output.write(bytes, 0, count);
                    downloaded = downloaded + count;
                    // publishing the progress....
                    int perc = (int)progressPercent(downloaded, fileLength);

                    // Send the progress msg to the callback
                    Message msg = new Message();
                    // The percent travels as an Integer in msg.obj for a Handler.Callback, or as
                    // the argument of onPageChanged for a ViewerCallback; callbacks of other types
                    // receive nothing.
                    msg.obj = perc;

                    if (callback != null) {
                        if (callback instanceof Handler.Callback) {
                            ((Handler.Callback)callback).handleMessage(msg);
                        }
                        else if (callback instanceof ViewerFileManager.ViewerCallback) {
                            ((ViewerFileManager.ViewerCallback)callback).onPageChanged(perc);
                        }
                    }
                }
            } catch (Exception e) {
                // A read failure mid-stream returns null, so a partial file is never taken as whole.
                e.printStackTrace();
                return null;
            }
            try {
                output.flush();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return output.toByteArray();
        }
        else {
            try {
                // A read failure here falls through to the final return null.
                return com.tom_roush.pdfbox.io.IOUtils.toByteArray(input);
            } catch (IOException ioe)
            {
                ioe.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Long division happens before the float conversion and truncates: 333 of 1000 bytes gives
     * 33.0. It is only called with a positive fileSize.
     */
    private float progressPercent(long downloaded, long fileSize) {
        return downloaded * 100 / fileSize;
    }

    /**
     * refreshCookies passes name() as the cookie name, so cookies match on name alone.
     */
    private int indexOfCookie(okhttp3.Cookie cookie) {
        // Linear scan that returns the first index with the same name, or -1 when none matches.
        int i = 0;
        for (okhttp3.Cookie currentCookie : cookies) {
            if (currentCookie.name().equals(cookie.name())) {
                return i;
            }
            i++;
        }
        return -1;
    }
    
    /**
     * Uses domain() rather than hostOnlyDomain(), so the cookie also matches subdomains. secure()
     * limits it to https, and with no expiry set it is a session cookie.
     */
    private static okhttp3.Cookie buildCookie(String domain, String name, String value) {
	return new okhttp3.Cookie.Builder()
		.domain(domain)
		.path("/")
		.name(name)
		.value(value)
		.httpOnly()
		.secure()
		.build();
    }
    
    /**
     * Remembers the last trusted_device cookie in the list, rebuilt with path "/" and without its
     * original expiry, then empties the list and puts only that cookie back. If the list has none,
     * the previously remembered one is still re-added.
     */
    public void refreshCookies() {
	for (okhttp3.Cookie cookie : cookies) {
	    if (cookie.name().equals("trusted_device")) {
		trustedDeviceCookie = buildCookie(cookie.domain(), cookie.name(), cookie.value());
	    }
	}
	cookies.clear();
	if (trustedDeviceCookie != null) {
	    cookies.add(trustedDeviceCookie);
	}
    }

    /**
     * 
     * Call a service with the complete url
     */
    public Response callAbsoluteUrl(HttpVerb httpVerb, String url, JSONObject jsonObjectParameter, boolean background, boolean withHeaders) throws IOException {

	// The url is used exactly as given. excludeBaseUrl is passed as true, which makes addHeaders
	// add the ChatSession bearer token; the jar still supplies cookies.
	if (url == null)
	    return null;
	URL requestUrl;
	try {
	    requestUrl = new URL(url);
	} catch (Exception e) {
	    ViewUtils.INSTANCE.logException(e);
	    return null;
	}
	return this.executeRequest(httpVerb, requestUrl, jsonObjectParameter, background, withHeaders, true, true);
    }

    /**
     * Bundles a status code, request URL and body string; only the constructor sets the fields
     * here.
     */
    public static class ApiResult {
        String body;
        int code;
        String url;

    public ApiResult(int code,
             String url,
             String body) {
        this.code = code;
        this.url = url;
        this.body = body;
    }

        public int getCode() { return this.code; }
        public String getBody() { return this.body; }
        public String getUrl() { return this.url; }
    }

    /**
     * Reads the singleton's baseUrl, not this object's. It is null before setBaseUrl, and "" only
     * when no instance exists.
     */
    public String getBaseUrl() {
        String baseUrl = "";
        if (instance != null)
            baseUrl = instance.baseUrl;
        return  baseUrl;
    }

    public enum HttpVerb {
        Get,
        Post,
        Delete,
        Put
    }

    public SessionInfo getSession(Context context) {
        SessionInfo wsSession;

        // The held session is refreshed in place from storage on every call. Without one, a fresh
        // SessionInfo is loaded and returned but not kept.
        if (this.session != null) {
            wsSession = this.session;
            wsSession.loadFromStorage(context);
        } else {
            wsSession = new SessionInfo();
            wsSession.loadFromStorage(context);
        }

        return wsSession;
    }

    /**
     * Stored session data is cleared first. refreshCookies then trims this object's cookies to
     * trusted_device, so trustedDeviceCookie is current before the new instance copies it. The new
     * instance starts with an empty cookies list, no baseUrl, no context and no cached clients.
     */
    public void resetSession(Context context) {
        instance = null;
        httpClient = null;

        // Destroy session
        SessionInfo.companion.clearStorage(context);
	refreshCookies();
	instance = new WebServiceClient(new SessionInfo());
	instance.trustedDeviceCookie = trustedDeviceCookie;
    }

    public void setSession(Context context, SessionInfo session) {
        ensureContext(context);
        if (instance != null) {
            instance.session = session;
            session.saveToStorage(context);
        }

        // Dropping httpClient makes the next foreground call build a new client; a cached
        // background client stays in place.
        httpClient = null;
    }

    public void setToken(Context context, String token) {
        if (instance != null) {
          // addHeaders sends the token set here as X-CSRF-Token.
          instance.session.setSessionToken(token);
            instance.session.saveToStorage(context);
        }
    }

    public void setBaseUrl(Context context, String baseUrl) {
        ensureContext(context);

        if (instance != null) {
            // The URL is saved in the session and kept in the field that callApi and the cookie
            // jar build URLs from.
            instance.session.setBaseUrl(baseUrl);
            instance.session.saveToStorage(context);
            instance.baseUrl = baseUrl;
        }
    }

    public String stripProtocol(String inputString) {
        String baseUrl = inputString;
        if (inputString.startsWith("https://www.")) {
            baseUrl = baseUrl.replace("https://www.", "");
        } else if (inputString.startsWith("http://www.")) {
            baseUrl = baseUrl.replace("http://www.", "");
        } else if (inputString.startsWith("https://")) {
            baseUrl = baseUrl.replace("https://", "");
        } else if (inputString.startsWith("http://")) {
            baseUrl = baseUrl.replace("http://", "");
        }
        baseUrl = baseUrl.replace("/", "");
        return baseUrl;
    }
}

/*
 * Spaces out the background client's requests. One instance is shared by every background client,
 * and the lock serialises the timing check while chain.proceed runs outside it.
 */
package app.belvenor;

import okhttp3.Response;
import okhttp3.Interceptor;
import okhttp3.Request;

import java.io.IOException;
import java.io.InterruptedIOException;

public class ThrottleInterceptor implements Interceptor
{
    /**
     * Records when the previous request left the interceptor, after any sleep.
     */
    long lastRequestTime = 0;

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException
    {
        synchronized (this)
        {
        long time = System.currentTimeMillis();
        long timeLapsed = time - lastRequestTime;
        // A gap under 250 ms sleeps a full 250 ms, not just the rest of the gap: a request 100 ms
        // after the last one starts about 350 ms after it.
        if (timeLapsed < 250)
        {
            try {
                Thread.sleep(250);
            }
            catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                // Restores the interrupt flag and rethrows as an IOException subtype, so OkHttp
                // fails the call the normal way.
                throw new InterruptedIOException();
            }
        }
        lastRequestTime = System.currentTimeMillis();
        }
        Request req = chain.request();

        return chain.proceed(req);
    }
}

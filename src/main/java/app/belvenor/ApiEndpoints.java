/*
 * Holds process-wide API settings as statics behind a singleton: the server key array, a current
 * token that WebServiceClient sends as the User-Agent header, and a builder for the group-nodes
 * request path.
 */
package app.belvenor;

import app.resources.Constants;

import java.util.HashMap;

public final class ApiEndpoints {

    public final static ApiEndpoints INSTANCE = new ApiEndpoints();

    private static final String[] apiKeys = Constants.SERVER_ARRAY;

    private static String currentToken = "";

    private ApiEndpoints() {}

    public final String[] getKeys() {
        return apiKeys;
    }

    public final String getCurrentToken() {
        return currentToken;
    }

    public final void setCurrentToken(String token) {
        currentToken = token;
    }

    /**
     * Appends params as an unencoded query string in HashMap iteration order, joined by "&". For
     * group "7" and {a=1, b=2} it yields "api/app_service/group/7/nodes?a=1&b=2", or the b-first
     * order. Null or empty params give the bare path.
     */
    public final String buildGroupNodesPath(String groupId, HashMap<String, String> params) {
        String path = "api/app_service/group/" + groupId + "/nodes";
        if (params != null && params.size() > 0) {
            path = path + "?";
            int count = 0;
            for (String key : params.keySet()) {
                path += key + "=" + params.get(key);
                // Adding the "&" after each parameter
                // except the last one
                ++count;
                if (count < params.size()) {
                    path = path + "&";
                }
            }
        }
        return path;
    }
}

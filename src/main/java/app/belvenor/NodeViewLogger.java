/*
 * Singleton that reports node views and prints to the web service as POST requests with the body
 * {"nid": id}. recordNodeViewed picks the route for a view: in online mode it runs a NodeViewTask
 * on the shared AsyncTask pool, and otherwise it queues the id with OfflineLogsManager.
 * printNodeAsync runs a NodePrintTask, which calls logNodePrinted off the main thread. Both
 * logging methods return the client's status code, or 0 when the id is empty or the request
 * throws.
 */
package app.belvenor;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.session.OfflineLogsManager;

import com.alsavio.LB_Objects.LBApplication;

import java.util.concurrent.Executor;

import org.json.JSONObject;

public final class NodeViewLogger {

    public static final NodeViewLogger instance = new NodeViewLogger();

    private NodeViewLogger() {
    }

    // Default-argument bridge: bit 2 of the mask replaces checkUpdate with false.
    public static int logNodeViewed$default(NodeViewLogger logger, String nodeId, boolean checkUpdate, int mask, Object unused) {
        return logger.logNodeViewed(nodeId, (mask & 2) != 0 ? false : checkUpdate);
    }

    public final int logNodeViewed(String nodeId, boolean checkUpdate) {
        // An empty id sends nothing and returns 0, the same value as a failed request, so callers
        // can't tell the two apart.
        if (nodeId.isEmpty()) {
            Log.d("NodeViewed", "Node id was empty");
            return 0;
        }

        try {
            JSONObject postData = new JSONObject();
            postData.put("nid", nodeId);
            return WebServiceClient.getInstance().callStatusCode(WebServiceClient.HttpVerb.Post, "api/app_service/log/node_viewed", postData, checkUpdate, false);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public final int logNodePrinted(String nodeId) {
        if (nodeId.isEmpty()) {
            Log.d("NodeViewed", "Node id was empty");
            return 0;
        }
        try {
            JSONObject postData = new JSONObject();
            postData.put("nid", nodeId);
            return WebServiceClient.getInstance().callStatusCode(WebServiceClient.HttpVerb.Post, "api/app_service/log/node_printed", postData, false, false);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public final void printNodeAsync(Context context, String nodeId) {
        LBApplication app = LBApplication.Companion.getApplication(context);
        // b is true only when an application exists and is offline, so a null application or
        // online mode lets the print task start.
        boolean b = (app == null || app.isOnlineMode()) ? false : true;
        if (b) {
            return;
        }
        NodePrintTask inst = new NodePrintTask(nodeId, context);
        Executor pool = AsyncTask.THREAD_POOL_EXECUTOR;
        inst.executeOnExecutor(pool);
    }

    public final void recordNodeViewed(Context context, String nodeId) {
        // A null context is ignored, while a null application takes the offline branch because b
        // needs a non-null app.
        if (context == null) return;
        LBApplication app = LBApplication.Companion.getApplication(context);
        boolean b = app != null && app.isOnlineMode();
        if (b) {
            NodeViewTask inst = new NodeViewTask(nodeId, context);
            Executor pool = AsyncTask.THREAD_POOL_EXECUTOR;
            inst.executeOnExecutor(pool);
        } else {
            OfflineLogsManager inst2 = new OfflineLogsManager(context);
            inst2.addOfflineLog(nodeId);
        }

    }
}

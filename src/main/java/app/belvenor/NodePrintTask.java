/*
 * Background task that, after its base class's doInBackground step, posts a node-printed log entry
 * for the stored node id and returns the resulting status code.
 */
package app.belvenor;

import android.content.Context;

import com.alsavio.LB_Objects.ContextTask;

public final class NodePrintTask extends ContextTask {
    final String nodeId;
    final Context context;

    NodePrintTask(String nodeId, Context context) {
        super(context);
        this.nodeId = nodeId;
        this.context = context;
    }

    @Override
    protected Integer doInBackground(Object[] params) {
        super.doInBackground(params);
        return NodeViewLogger.instance.logNodePrinted(nodeId);
    }
}

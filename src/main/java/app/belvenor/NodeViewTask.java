/*
 * Background task that, after the base doInBackground step, logs a node view for its stored id
 * through the default-argument bridge, whose mask 2 forces checkUpdate to false.
 */
package app.belvenor;

import android.content.Context;

import com.alsavio.LB_Objects.ContextTask;

public final class NodeViewTask extends ContextTask {
    final String nodeId;
    final Context context;

    NodeViewTask(String nodeId, Context context) {
        super(context);
        this.nodeId = nodeId;
        this.context = context;
    }

    @Override
    protected Integer doInBackground(Object[] params) {
        super.doInBackground(params);
        return NodeViewLogger.logNodeViewed$default(NodeViewLogger.instance, nodeId, false, 2, (Object) null);
    }
}

/*
 * Implementers keep one current LocalNode and hand it back on request.
 */
package app.session;

import app.node.LocalNode;

public interface CurrentNodeProvider {
    void setCurrentNode(LocalNode localNode);

    LocalNode getCurrentNode();
}

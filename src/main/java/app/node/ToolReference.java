/*
 * Immutable pair of a node id and its tools type, both set once in the constructor and only read
 * afterwards.
 */
package app.node;

public final class ToolReference {
    private final String nid;
    private final String toolsType;

    public ToolReference(String nid, String toolsType) {
        this.nid = nid;
        this.toolsType = toolsType;
    }

    public final String getNid() {
        return this.nid;
    }

    public final String getToolsType() {
        return this.toolsType;
    }
}

/*
 * Callback through which another component asks its implementer to collapse a panel.
 */
package app.pdf.viewer;

public interface PanelCollapseListener {
    void onCollapseRequested();
}

/*
 * Keeps a sliding panel and the tab bar of an LB_Activity_Tabs host in step. Opening the panel
 * hides the tabs and closing it shows them, except on tablets, where neither the panel nor the
 * tabs are moved. onViewCreated registers the fragment with the activity, reapplies the remembered
 * panelOpen state and installs a slide listener that keeps that state current. Subclasses supply
 * the panel with setPanelView before onViewCreated runs. onCollapseRequested lets other components
 * collapse the panel, and onDetach shows the tabs again.
 */
package app.pdf.viewer;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.util.ViewUtils;

import com.alsavio.LB_Activities.LB_Activity_Tabs;
import com.alsavio.LB_Custom_Views.CustomSlidingPanel;

public class TabsFragment extends Fragment implements PanelCollapseListener {

    /**
     * Starts false, so the first onViewCreated collapses the panel and shows the tabs. It lives
     * only in this object and is not written to savedInstanceState.
     */
    private boolean panelOpen;
    /**
     * Records the last show or hide request made through showTabs, hideTabs, expandPanel or
     * collapsePanel; subclasses read it through isTabBarShown.
     */
    private boolean tabBarShown;
    private ViewGroup panelView;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if ((getActivity() instanceof LB_Activity_Tabs)) {

            FragmentActivity hostActivity = getActivity();
            LB_Activity_Tabs activity = hostActivity instanceof LB_Activity_Tabs ? (LB_Activity_Tabs) hostActivity : null;
            if (activity != null) {
                // Registers this fragment with the tabs activity before any panel work.
                activity.setPendingTabs(this);
            }
        }

        final FragmentActivity hostActivity = getActivity();
        if (!(hostActivity instanceof LB_Activity_Tabs)) {
            // With any other host, the panel is not synced and no slide listener is attached.
            return;
        }
        // Reapplies the remembered state, so a re-created view opens or closes the panel to match
        // the last known position.
        if (panelOpen) {
            expandPanel();
        } else
            collapsePanel();

        // The listener is attached only if setPanelView has already supplied a CustomSlidingPanel,
        // so subclasses must set the panel before this method runs.
        if (panelView instanceof CustomSlidingPanel) {
            CustomSlidingPanel slidingPanel = (CustomSlidingPanel) panelView;

            if (slidingPanel != null) {
                slidingPanel.setPanelSlideListener(new CustomSlidingPanel.PanelSlideListener() {
                    @Override
                    public void onPanelSlide(View panel, float slideOffset) {
                    }

                    @Override
                    public void onPanelClosed(View panel) {
                        // A user drag updates only the flag here, without calling collapsePanel,
                        // because the panel has already moved.
                        setPanelOpen(false);
                        // On tablets, user slides change panelOpen but leave the tab bar alone.
                        if (!ViewUtils.INSTANCE.isTabletFragmentActivity(hostActivity)) {
                            showTabs((LB_Activity_Tabs) hostActivity);
                        }
                    }

                    @Override
                    public void onPanelOpened(View panel) {
                        setPanelOpen(true);
                        if (!ViewUtils.INSTANCE.isTabletFragmentActivity(hostActivity)) {
                            hideTabs((LB_Activity_Tabs) hostActivity);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        FragmentActivity hostActivity = getActivity();
        if ((hostActivity instanceof LB_Activity_Tabs)) {
            LB_Activity_Tabs activity = (LB_Activity_Tabs) hostActivity;
            // The tab bar is shown again on detach, so it is not left hidden after this fragment
            // goes away with its panel open.
            showTabs(activity);
        }

    }

    public void hideTabs(LB_Activity_Tabs activityTabs) {
        tabBarShown = false;
        activityTabs.setTabLayoutVisibility(false, false);
    }

    protected final void setPanelView(ViewGroup viewGroup) {
        panelView = viewGroup;
    }

    protected final ViewGroup getPanelView() {
        return panelView;
    }

    /**
     * The flags change before the tablet check, so on a tablet the state records an open panel
     * even though nothing moves.
     */
    protected final void expandPanel() {
        panelOpen = true;
        tabBarShown = false;
        FragmentActivity activity = getActivity();
        if (!ViewUtils.INSTANCE.isTabletFragmentActivity(activity)) {
            ViewGroup viewGroup = panelView;

            if ((viewGroup instanceof CustomSlidingPanel) && viewGroup != null) {
                CustomSlidingPanel customSlidingPanel = (CustomSlidingPanel) viewGroup;
                if (customSlidingPanel != null) {
                    customSlidingPanel.openPanel();
                }
            }

            if ((activity instanceof LB_Activity_Tabs)) {
                LB_Activity_Tabs tabsActivity = (LB_Activity_Tabs) activity;
                hideTabs(tabsActivity);
            }
        }
    }

    /**
     * This mirrors expandPanel: it sets the flags first, and then, on phones only, closes the
     * panel and shows the tabs.
     */
    protected final void collapsePanel() {
        panelOpen = false;
        tabBarShown = true;
        FragmentActivity activity = getActivity();
        if (!ViewUtils.INSTANCE.isTabletFragmentActivity(activity)) {
            if (panelView instanceof CustomSlidingPanel) {
                ViewGroup viewGroup = panelView;
                CustomSlidingPanel slidingPanel = viewGroup instanceof CustomSlidingPanel ? (CustomSlidingPanel) viewGroup : null;
                if (slidingPanel != null) {
                    slidingPanel.closePanel();
                }
            }

            if (activity instanceof LB_Activity_Tabs) {
                LB_Activity_Tabs tabsActivity = activity instanceof LB_Activity_Tabs ? (LB_Activity_Tabs) activity : null;
                if (tabsActivity != null) {
                    showTabs(tabsActivity);
                }
            }
        }
    }

    protected final boolean isTabBarShown() {
        return tabBarShown;
    }

    /**
     * This changes only the flag; the tab bar itself is not shown or hidden.
     */
    protected final void setTabBarShown(boolean z) {
        tabBarShown = z;
    }

    /**
     * This changes only the flag; unlike expandPanel and collapsePanel, the panel and tabs do not
     * move.
     */
    protected final void setPanelOpen(boolean z) {
        panelOpen = z;
    }

    public void showTabs(LB_Activity_Tabs activityTabs) {
        tabBarShown = true;
        activityTabs.setTabLayoutVisibility(true, false);
    }

    /**
     * Requests arriving through PanelCollapseListener go through collapsePanel, so the flags, the
     * panel and the tabs stay consistent.
     */
    @Override
    public void onCollapseRequested() {
        collapsePanel();
    }
}

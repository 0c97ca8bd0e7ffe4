/*
 * Base fragment with an empty prepareTabs hook that subclasses may override.
 */
package app.pdf.viewer;

import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {
    public void prepareTabs() {
    }
}

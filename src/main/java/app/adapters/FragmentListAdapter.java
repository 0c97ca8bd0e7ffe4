/*
 * Feeds a ViewPager2 from a caller-supplied list of fragments: the page count is the list size,
 * and each page position returns the fragment stored at that index.
 */
package app.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;

public final class FragmentListAdapter extends FragmentStateAdapter {
    private  ArrayList<Fragment> fragments;

    public FragmentListAdapter(FragmentActivity fa,
                               ArrayList<Fragment> fragments) {
        super(fa);
        this.fragments = fragments;
    }

    public final ArrayList<Fragment> getFragments() {
        return this.fragments;
    }


    @Override
    public int getItemCount() {
        return this.fragments.size();
    }

    @Override
    public Fragment createFragment(int position) {
        return this.fragments.get(position);
    }

}

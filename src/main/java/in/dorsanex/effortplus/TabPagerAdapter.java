package in.dorsanex.effortplus;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter that keeps fragments and titles in two parallel lists indexed by tab position.
 */
class TabPagerAdapter extends androidx.fragment.app.k_2 {
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public TabPagerAdapter(androidx.fragment.app.h_2 fm) {
        super(fm);
    }

    @Override
    public int d() {
        return fragments.size();
    }

    /**
     * Throws if the position is beyond the titles added so far.
     */
    @Override
    public CharSequence f(int position) {
        return titles.get(position);
    }

    @Override
    public Fragment s(int position) {
        return fragments.get(position);
    }

    /**
     * Adds to both lists together so that each position keeps the same index in both.
     */
    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }
}

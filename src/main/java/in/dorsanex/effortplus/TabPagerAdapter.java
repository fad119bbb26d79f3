/*
 * Pager adapter backed by two parallel lists of fragments and tab titles. addFragment appends to
 * both together, so one position indexes a matching fragment and title. The count is the number of
 * fragments, and getPageTitle or getItem throws for any position outside the added range.
 */
package in.dorsanex.effortplus;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

class TabPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public TabPagerAdapter(androidx.fragment.app.FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }
}

package ca.dalviro.android.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import ca.dalviro.android.fragment.AvailableBooksFragment;
import ca.dalviro.android.fragment.MyBooksFragment;

/**
 * The two pages of the books screen: 0 is My Books, 1 is Available.
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {

    public ViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return MyBooksFragment.newInstance("my_books");
        }
        return AvailableBooksFragment.newInstance("available");
    }

    @Override
    public int getCount() {
        return 2;
    }
}

/*
 * Supplies the two calendar tabs to a pager. Position 0 is a CalendarMonitoringFragment and
 * position 1 a CalendarShoppingListFragment, each created in getItem. Their titles come from
 * string resources through the stored context.
 */
package com.elvivex.veganizeit.calendar;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.elvivex.veganizeit.R;

/**
 * Pager adapter for the calendar
 *****************************************
 */
public class TargetPagerAdapter extends FragmentPagerAdapter {
    /**
     * The fixed count of 2 has to match the cases in getItem and getPageTitle. Raising it alone
     * would make getItem return null for the new positions.
     */
    private final int tabCount=2;
    private Context context;

    //CONSTRUCTOR
    public TargetPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context=context;
    }

    //IMPLEMENTATION
    @Override
    public Fragment getItem(int position) {
        Fragment frag=null;
        switch (position) {
            case 0:
                frag = new CalendarMonitoringFragment();
                break;
            case 1:
                frag = new CalendarShoppingListFragment();
                break;
        }

        // Positions outside 0 and 1 fall through the switch and return null.
        return frag;
    }

    @Override
    public int getCount() {
        return tabCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return context.getResources().getString(R.string.title_tab_1_calendar);
            case 1:
                return context.getResources().getString(R.string.title_tab_2_calendar);
        }

        // Positions outside 0 and 1 get a null title.
        return null;
    }

}

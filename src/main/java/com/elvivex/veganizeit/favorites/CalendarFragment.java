/*
 * Shows a tabbed calendar screen. The inflated layout's ViewPager gets a TargetPagerAdapter built
 * from the child fragment manager and a device-locale context, and the TabLayout is then bound to
 * that pager so each tab follows a page. When destroyed, the fragment passes itself to the
 * application object's registerFragment. The other lifecycle and menu overrides only defer to the
 * base class.
 */
package com.elvivex.veganizeit.favorites;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.application.ThisApp;
import com.elvivex.veganizeit.calendar.TargetPagerAdapter;
import com.elvivex.veganizeit.context.LocaleHelper;

public class CalendarFragment extends Fragment {

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Uses getActivity() to reach the application object, so this relies on the fragment still
        // having its activity at this point.
        ThisApp.get(getActivity()).registerFragment(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_calendar, container, false);
        // Opts in to menu callbacks, although onCreateOptionsMenu here adds no items of its own.
        setHasOptionsMenu(true);

        final TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.calendar_tabs);

        // The adapter receives getChildFragmentManager() and a device-locale context.
        TargetPagerAdapter adapter = new TargetPagerAdapter(getChildFragmentManager(),
                LocaleHelper.applyDeviceLocale(getActivity()));

        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.calendar_container);
        // The adapter is set before setupWithViewPager so the tabs can be created from its pages.
        viewPager.setAdapter(adapter);

        // Link the tabs that will be managed by the ViewPager.
        tabLayout.setupWithViewPager(viewPager);

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}

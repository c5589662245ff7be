/*
 * Supplies the recipe editor's three tab fragments (description, ingredients, preparation) and
 * their titles. getItem builds a new fragment for each call, and the titles are read from string
 * resources through the stored context.
 */
package com.elvivex.veganizeit.modifyrecipe;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.elvivex.veganizeit.R;

/**
 * Tab adapter for the recipe editor with three pages. Positions 0 to 2 must mean the same tab in
 * getItem(int), getCount() and getPageTitle(int).
 */
public class ModifyRecipePagerAdapter extends FragmentPagerAdapter {

    /**
     * Used only to resolve the tab titles.
     */
    private Context context;

    public ModifyRecipePagerAdapter(FragmentManager fm, Context mcontext) {
        super(fm);
        context = mcontext;
    }

    /**
     * Out-of-range positions give null. FragmentPagerAdapter calls this only when it holds no
     * fragment for a position yet.
     */
    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        switch (position) {
            case 0:
                fragment = new ModifyRecipeDescriptionFragment();
                break;
            case 1:
                fragment = new ModifyRecipeIngredientsFragment();
                break;
            case 2:
                fragment = new ModifyPreparationFragment();
                break;
            default:
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return context.getResources().getString(R.string.title_tab_1_create_recipe);
            case 1:
                return context.getResources().getString(R.string.title_tab_2_create_recipe);
            case 2:
                return context.getResources().getString(R.string.title_tab_3_create_recipe);
            default:
                // Positions outside 0 to 2 have no title.
                return null;
        }
    }
}

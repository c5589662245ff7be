/*
 * Supplies the three tabs of a recipe pager: description, making steps and nutrients. Each tab is
 * a new fragment built on request, with the recipe key given to it in its arguments. The tab
 * titles are read from string resources through the context kept at construction.
 */
package com.elvivex.veganizeit.nutrition;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.elvivex.veganizeit.R;

public class RecipePagerAdapter extends FragmentPagerAdapter
{
    /*
    * The Adapter for the ViewPager of the recipe details
    * Contains 3 tabs
    */
    private Context context;
    private String recipeKey;
    /**
     * This count must match the cases in getItem and getPageTitle, which return null for any other
     * position.
     */
    final int tabCount = 3;

    public RecipePagerAdapter(FragmentManager fm, Context context, String recipeKey)
    {
        super(fm);
        this.context = context;
        this.recipeKey = recipeKey;
    }

    @Override
    public Fragment getItem(int position)
    {
        // frag stays null for positions outside 0 to 2, so the arguments step below is skipped.
        Fragment frag = null;
        //get the relevant fragment according to its position in the pager
        switch(position)
        {
            case 0:
                frag = new RecipeDescriptionFragment();
                break;
            case 1:
                frag = new RecipeMakingFragment();
                break;
            case 2:
                frag = new NutrientsFragment();
                break;
        }

        //pass the recipe key to the fragment
        if(frag != null)
        {
            Bundle args = new Bundle();
            // The key name must match the one RecipeDescriptionFragment reads in onCreate, or its
            // recipeKey ends up null.
            args.putString("com.elvivex.veganizeit.keyrefrecipe", recipeKey);
            frag.setArguments(args);
        }

        return frag;
    }

    @Override
    public int getCount()
    {
        return tabCount;
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        //get the right title depending on the fragment
        switch (position)
        {
            case 0:
                return context.getResources().getString(R.string.recipe_detail_tab_1);
            case 1:
                return context.getResources().getString(R.string.recipe_detail_tab_2);
            case 2:
                return context.getResources().getString(R.string.recipe_detail_tab_3);
        }
        return null;
    }
}

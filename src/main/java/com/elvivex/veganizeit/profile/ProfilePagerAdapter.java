/*
 * Supplies the three profile tabs: the recipes, news and badges fragments at positions 0 to 2.
 * Each fragment is created with an argument bundle holding the user uid, column count, photo URL
 * and nickname given to the constructor. Tab titles come from string resources through the stored
 * context.
 */
package com.elvivex.veganizeit.profile;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.elvivex.veganizeit.R;

public class ProfilePagerAdapter extends FragmentPagerAdapter {
    private Context context;
    private String userUid;
    private String photoUrl;
    private String nickname;
    private int columnCount;
    /**
     * Must match the cases in getItem and getPageTitle, which handle positions 0, 1 and 2.
     */
    final int pageCount = 3;

    public ProfilePagerAdapter(FragmentManager fm, Context context, String userUid, int columnCount, String photoUrl, String nickname) {
        super(fm);
        this.context = context;
        this.userUid = userUid;
        this.columnCount = columnCount;
        this.photoUrl = photoUrl;
        this.nickname = nickname;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions outside 0–2 fall to default and return null with no arguments set.
        Fragment fragment = null;
        switch (position) {
            case 0:
                fragment = new ProfileRecipesFragment();
                break;
            case 1:
                fragment = new NewsFragment();
                break;
            case 2:
                fragment = new BadgesFragment();
                break;
            default:
                break;
        }
        if (fragment != null) {
            // Every tab gets the same four values under the same keys.
            Bundle args = new Bundle();
            args.putString("com.elvivex.veganizeit.current_user_uid_key", userUid);
            args.putInt("com.elvivex.veganizeit.current_numer_columns_key", columnCount);
            args.putString("com.elvivex.veganizeit.current_user_photo_url", photoUrl);
            args.putString("com.elvivex.veganizeit.current_user_nickname", nickname);
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return context.getResources().getString(R.string.profilecreatedrecipes);
            case 1:
                return context.getResources().getString(R.string.profilestatistics);
            case 2:
                return context.getResources().getString(R.string.profilebadge);
        }
        // Any other position has no title.
        return null;
    }
}

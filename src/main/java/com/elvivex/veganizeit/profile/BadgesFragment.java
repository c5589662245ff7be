/*
 * Shows the signed-in user's badges in a staggered vertical grid fed from the Realtime Database. A
 * FirebaseQueryAdapter is given both the user's "userbadges/<uid>" node and the shared "badges"
 * node. The column count comes from the screen width in dp, and each cell's width is set when its
 * view holder is created so that the columns fill the width. Tapping a badge opens a dialog with
 * its title and description, picked by the app's locale value held in currentUid. onDestroyView
 * releases the adapter and database references, and onDestroy clears currentUid.
 */
package com.elvivex.veganizeit.profile;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.application.ThisApp;
import com.elvivex.veganizeit.firebase.FirebaseQueryAdapter;
import com.elvivex.veganizeit.model.BadgeInfo;
import com.elvivex.veganizeit.viewholder.BadgeViewHolder;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

public class BadgesFragment extends Fragment {
    private String currentUid;
    private DatabaseReference userBadgesRef;
    private DatabaseReference badgesRef;
    /**
     * Set in onCreateView before the adapter exists; both the layout manager and each cell-width
     * calculation read it.
     */
    private int columnCount;
    private Context appContext;
    private FirebaseQueryAdapter<BadgeInfo, BadgeViewHolder> adapter;

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cleans up the adapter and drops the view-scoped references, all of which onCreateView
        // rebuilds the next time the view is created.
        adapter.cleanup();
        adapter = null;
        appContext = null;
        badgesRef = null;
        userBadgesRef = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        currentUid = null;

        // Hands the destroyed fragment to the application's ref watcher.
        ThisApp.getRefWatcher(getActivity()).watch(this);
    }

    /**
     * Maps a width in dp to a column count that rises from 3 to 9 in steps of about 120 dp, with
     * both 960–1080 and 1080–1200 giving 8. For example 411 dp gives 3, 600 gives 5 and 1100 gives
     * 8. A NaN width fails every comparison and reaches the final return of 4.
     */
    public int columnsForWidth(float width) {
        if (width < 480) {
            return 3;
        } else if (width >= 480 && width < 600) {
            return 4;
        } else if (width >= 600 && width < 720) {
            return 5;
        } else if (width >= 720 && width < 840) {
            return 6;
        } else if (width >= 840 && width < 960) {
            return 7;
        } else if (width >= 960 && width <= 1080) {
            return 8;
        } else if (width > 1080 && width < 1200) {
            return 8;
        } else if (width >= 1200) {
            return 9;
        }
        return 4;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_profile_badges, container, false);
        appContext = getActivity().getApplicationContext();

        float widthSize;
        Resources resources = appContext.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Converts pixels to dp: a 1080 px wide screen at density 2.625 gives about 411 dp, and so
        // 3 columns.
        widthSize = metrics.widthPixels / metrics.density;

        // currentUid holds the application's locale value, not a user id; the title and
        // description lookups compare against it.
        currentUid = ((ThisApp)getActivity().getApplication()).getLocale();
        columnCount = columnsForWidth(widthSize);

        FirebaseAuth currentAuth = FirebaseAuth.getInstance();
        // The database references are set only when a user is signed in; otherwise both are still
        // null when passed to the adapter.
        if (currentAuth.getCurrentUser() != null) {
            userBadgesRef = FirebaseDatabase.getInstance().getReference("userbadges/" + currentAuth.getCurrentUser().getUid());
            badgesRef = FirebaseDatabase.getInstance().getReference("badges");
        }

        StaggeredGridLayoutManager mManager = new StaggeredGridLayoutManager(columnCount, StaggeredGridLayoutManager.VERTICAL);
        RecyclerView recycler = (RecyclerView) rootView.findViewById(R.id.profile_badges_recycler);
        recycler.setLayoutManager(mManager);

        adapter = new FirebaseQueryAdapter<BadgeInfo, BadgeViewHolder>(BadgeInfo.class, R.layout.item_list_badges,
                BadgeViewHolder.class, userBadgesRef, badgesRef, 100) {
            @Override
            public BadgeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return createBadgeViewHolder(parent, viewType);
            }

            @Override
            protected void populateViewHolder(BadgeViewHolder viewHolder, BadgeInfo model, int position) {
                bindItem(viewHolder, model, position);
            }

            protected void bindItem(final BadgeViewHolder viewHolder, final BadgeInfo badgeinfo, int position) {
                viewHolder.bindBadge(currentUid, badgeinfo);
            }

            public BadgeViewHolder createBadgeViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_list_badges, parent, false);
                BadgeViewHolder viewHolder = new BadgeViewHolder(view);
                StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) viewHolder.itemView.getLayoutParams();

                // Share the screen width between the columns, leaving a small margin per column
                Resources resources = appContext.getResources();
                DisplayMetrics metrics = resources.getDisplayMetrics();
                // Subtracts 4 dp per column from the dp width, converts back to pixels and divides
                // by the column count. For example, 411.4 dp with 3 columns gives (411.4 − 12) ×
                // 2.625 / 3 ≈ 349.5, truncated to 349 px by the int cast.
                int width = (int) ((((metrics.widthPixels / metrics.density) - ((columnCount * 2) * 2)) * metrics.density) / columnCount);
                layoutParams.width = width;
                viewHolder.itemView.setLayoutParams(layoutParams);

                viewHolder.setListener(new BadgeViewHolder.BadgeClickListener() {
                    @Override
                    public void onItemClick(View v, int position) {
                        // Looks the badge up from the adapter by its position at tap time rather
                        // than capturing the model that was bound.
                        final BadgeInfo badgesInfo = adapter.getItem(position);
                        showDialog(getTitle(currentUid, badgesInfo), getDescription(currentUid, badgesInfo));
                    }

                    @Override
                    public void onItemLongClick(View v, int position) {
                    }
                });

                return viewHolder;
            }
        };

        recycler.setAdapter(adapter);

        return rootView;
    }

    /**
     * Compares currentUid, ignoring case, against a fixed chain of codes and returns the title
     * from the language branch of the first match, or English when none match. currentUid must be
     * non-null, since equalsIgnoreCase is called on it.
     */
    public String getTitle(String currentUid, final BadgeInfo badgesInfo) {
        if (currentUid.equalsIgnoreCase("")) {
            return badgesInfo.titlebadge.getEnglish();
        } else if (currentUid.equalsIgnoreCase("")) {
            return badgesInfo.titlebadge.getSpanish();
        } else if (currentUid.equalsIgnoreCase("") || currentUid.equalsIgnoreCase("")) {
            return badgesInfo.titlebadge.getFrench();
        } else if (currentUid.equalsIgnoreCase("")) {
            return badgesInfo.titlebadge.getItalian();
        } else if (currentUid.equalsIgnoreCase("")) {
            return badgesInfo.titlebadge.getPortuguese();
        } else if (currentUid.equalsIgnoreCase("") || currentUid.equalsIgnoreCase("")) {
            return badgesInfo.titlebadge.getGerman();
        }
        return badgesInfo.titlebadge.getEnglish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Show a dialog
     */
    public void showDialog(final String title, final String info) {
        // Returns without a dialog when the fragment is detached, since the builder needs the
        // activity.
        if (getActivity() == null || !isAdded()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(info).setTitle(title);
        builder.setPositiveButton(R.string.setting_buy_dialog_positive, new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Uses the same code chain as getTitle but returns the description text instead.
     */
    public String getDescription(String currentUid, final BadgeInfo badgesInfo) {
        if (currentUid.equalsIgnoreCase("")) {
            return badgesInfo.descriptionbadge.getEnglish();
        } else if (currentUid.equalsIgnoreCase("")) {
            return badgesInfo.descriptionbadge.getSpanish();
        } else if (currentUid.equalsIgnoreCase("") || currentUid.equalsIgnoreCase("")) {
            return badgesInfo.descriptionbadge.getFrench();
        } else if (currentUid.equalsIgnoreCase("")) {
            return badgesInfo.descriptionbadge.getItalian();
        } else if (currentUid.equalsIgnoreCase("")) {
            return badgesInfo.descriptionbadge.getPortuguese();
        } else if (currentUid.equalsIgnoreCase("") || currentUid.equalsIgnoreCase("")) {
            return badgesInfo.descriptionbadge.getGerman();
        }
        return badgesInfo.descriptionbadge.getEnglish();
    }
}

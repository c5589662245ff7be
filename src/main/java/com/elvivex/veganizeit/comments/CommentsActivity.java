package com.elvivex.veganizeit.comments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.application.ThisApp;
import com.elvivex.veganizeit.context.LocaleHelper;
import com.elvivex.veganizeit.firebase.FirebaseListAdapter;
import com.elvivex.veganizeit.firebase.PaginationScrollListener;
import com.elvivex.veganizeit.model.Comment;
import com.elvivex.veganizeit.model.UserProfile;
import com.elvivex.veganizeit.publicprofile.PublicProfileActivity;
import com.elvivex.veganizeit.signin.SignInActivity;
import com.elvivex.veganizeit.utilities.AppUtils;
import com.elvivex.veganizeit.viewholder.CommentViewHolder;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Calendar;

/**
 * Comments Activity asociated with selected recipe.
 */

public class CommentsActivity extends AppCompatActivity implements View.OnClickListener {

    /***************************************************************
     ***********************   Fields     **************************
     **************************************************************/

    private RecyclerView mCommentsList;
    private FirebaseListAdapter<Comment, CommentViewHolder> mAdapter;
    private DatabaseReference mCommentsRef;
    private TextView mCommentText;
    private FirebaseAnalytics analytics;

    private String recipeKey;

    private String locale;

    /***************************************************************
     ***********************  Methods   **************************
     **************************************************************/


    /**
     * Send the typed comment when a signed-in user is present, otherwise offer to sign in.
     * The comment carries the local time at which it was sent.
     *
     * @param v View
     */
    private void sendComment(View v) {

        //Check if user is logged in
        //noinspection ConstantConditions
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // A comment is written only when there is a current user and both checks on it pass. Any
        // other case, including no user at all, shows the sign-in dialog instead.
        if (user != null && !user.isAnonymous() && user.isEmailVerified()) {

            // At least two characters are required, so an empty field or a single character gets
            // the snackbar. The text is not trimmed, so two spaces pass this check.
            if (mCommentText.getText().toString().length() > 1) {
                //Comment timestamp
                Calendar calendar = Calendar.getInstance();

                //The comment stores the author's user key
                Comment comment = new Comment(calendar.getTimeInMillis(), user.getUid(),
                        mCommentText.getText().toString());

                //Write the comment under a new child reference
                mCommentsRef.push().setValue(comment);

                //Clear the field
                mCommentText.setText("");

                //Send an event for firebase Analytics
                AppUtils.logEvent("comment_on_recipe_realized", analytics);

            } else {
                //Snackbar error
                Snackbar.make(v, R.string.send_comment_unfilled_msg, Snackbar.LENGTH_LONG).show();
            }

        } else {

            //Alert the user he is not logged in and would be sent to login activity
            AlertDialog.Builder builder = new AlertDialog.Builder(CommentsActivity.this);
            builder.setMessage(R.string.unsigned_user_comments_dlg_msg).setTitle(R.string.unsigned_user_comments_dlg_title);
            builder.setPositiveButton(R.string.unisgned_user_comments_dlg_ps, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Request code 25 is what onActivityResult matches on to handle this sign-in's
                    // result.
                    openSignIn();
                }
            });
            builder.setNegativeButton(R.string.unsigned_user_comments_dlg_ng, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.create().show();
            return;
        }
    }

    /**
     * Open the public profile of the user who wrote the comment.
     *
     * @param publicUser Public profile user model
     * @param userKey    string user token
     */
    private static void openProfile(Activity activity, UserProfile publicUser, String userKey) {
        //Open the Public User
        Intent intent = new Intent(activity, PublicProfileActivity.class);
        // These literal keys are the only link to the values PublicProfileActivity receives. A
        // renamed key on either side silently drops that value.
        intent.putExtra("com.elvivex.veganizeit.recipe_user_key", userKey);
        intent.putExtra("com.elvivex.veganizeit.recipe_user_nickname", publicUser.nickname);
        intent.putExtra("com.elvivex.veganizeit.recipe_user_photo_url", publicUser.photoUrl);
        intent.putExtra("com.elvivex.veganizeit.recipe_user_description_key", publicUser.description);
        intent.putExtra("com.elvivex.veganizeit.nb_recipe_cooked_key", publicUser.nbRecipesCooked);
        intent.putExtra("com.elvivex.veganizeit.nb_recipe_created_key", publicUser.nbRecipesCreated);
        intent.putExtra("com.elvivex.veganizeit.nb_recipe_favorite_key", publicUser.nbRecipesFavorites);
        activity.startActivity(intent);
    }

    /**
     * Load the user by Token in the database, if found, open his public profile.
     *
     * @param userKey string, the user token
     */
    public static void loadUserProfile(final Activity activity, final String userKey) {
        //Load the UserPublic Profile to get last current profile object nicknames, description and photourls
        FirebaseDatabase.getInstance().getReference("userspublic/" + userKey).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing snapshot, or one failing exists(), opens nothing. A click then has no
                // visible effect, the same as on cancel.
                if (dataSnapshot != null && dataSnapshot.exists()) {
                    UserProfile user = dataSnapshot.getValue(UserProfile.class);
                    // getKey() is the last path segment, which is the same userKey that was
                    // requested.
                    openProfile(activity, user, dataSnapshot.getKey());
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                //DO NOTHING
            }
        });
    }

    /**
     * Start activity for Result signing in for a comment.
     */
    private void openSignIn() {
        Intent intent = new Intent(CommentsActivity.this, SignInActivity.class);
        // Must stay equal to the requestCode checked in onActivityResult.
        startActivityForResult(intent, 25);
    }

    /***************************************************************
     ***********************  Overridden Methods   **************************
     **************************************************************/


    /**
     * Reset the locale when the activity attaches the context.
     *
     * @param newBase Parent Context
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale-adjusted context is attached before anything in the activity loads resources,
        // so strings and layouts follow it.
        super.attachBaseContext(LocaleHelper.applyDeviceLocale(newBase));
    }

    /**
     * After a successful sign-in, finish the activity if the user has no public profile yet.
     * If the sign-in reported result code 150, show the no-internet dialog.
     *
     * @param requestCode reqcode
     * @param resultCode  rescode
     * @param data        intent data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both branches test the same resultCode. RESULT_OK is -1, so a result of 150 never also
        // finishes the activity.
        if (requestCode == 25) {
            if (resultCode == RESULT_OK) {
                //noinspection ConstantConditions
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                ThisApp app = (ThisApp) getApplication();
                // A signed-in user without a public profile in the application state closes the
                // comments screen instead of returning to it.
                if (user != null && !user.isAnonymous() && app.getUserPublic() == null) {
                    finish();
                }
            }
            if (resultCode == 150) {
                //Alert the user about the missing internet connection
                AlertDialog.Builder builder = new AlertDialog.Builder(CommentsActivity.this);
                builder.setMessage(R.string.NoInternetDialogMsg).setTitle(R.string.NoInternetDialogTitle);
                builder.setPositiveButton(R.string.dialogOkButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.create().show();
                return;
            }
        }
    }

    /**
     * Send button click listener
     *
     * @param v View
     */
    @Override
    public void onClick(View v) {
        int i = v.getId();
        // Only the send button is registered with this listener.
        if (i == R.id.send_comment_button) {
            sendComment(v);
        }
    }

    /**
     * Activity create method, initializing the UI and variables
     *
     * @param savedInstanceState savedinsance state bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);

        //Activity variables
        recipeKey = getIntent().getStringExtra("com.elvivex.veganizeit.keyrefrecipe");
        Toolbar toolbar = (Toolbar) findViewById(R.id.comment_toolbar);
        mCommentText = (TextView) findViewById(R.id.send_comment_text);
        Button sendComment = (Button) findViewById(R.id.send_comment_button);

        //Toolbar and sendComment variables
        setSupportActionBar(toolbar);
        // The action bar can be absent, so it is checked before use.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.activity_comments));
        }
        sendComment.setOnClickListener(this);

        //Firebase RealTime Database reference.
        mCommentsRef = FirebaseDatabase.getInstance().getReference("recipescomments/" + recipeKey);

        //Recyclerview for Comments
        mCommentsList = (RecyclerView) findViewById(R.id.comments_list);

        //Comments Recyclerview configuration with a paginated Firebase adapter
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mCommentsList.setLayoutManager(linearLayoutManager);

        //Firebase Comment Adapter
        locale = ((ThisApp) getApplication()).getLocale();
        mAdapter = new FirebaseListAdapter<Comment, CommentViewHolder>
                (Comment.class, R.layout.item_list_comment, CommentViewHolder.class, mCommentsRef, 15) {
            @Override
            public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Overridden so that every row gets the click listener attached in
                // createCommentViewHolder.
                return createCommentViewHolder(parent, viewType);
            }

            @Override
            protected void populateViewHolder(CommentViewHolder viewHolder, Comment model,
                                              int position, DataSnapshot snapshot) {
                populate(viewHolder, model, position, snapshot);
            }

            protected void populate(CommentViewHolder viewHolder, Comment model, int position,
                                    DataSnapshot snapshot) {
                viewHolder.bind(model, locale);
            }

            // Left empty, so an empty comment list changes nothing on screen.
            @Override
            protected void onDataChanged(boolean empty) {
            }

            /**
             * Inflates a comment row; clicking it opens the author's public profile.
             *
             * @param parent View group parent
             * @param viewType view type
             * @return CommentViewHolder
             */
            public CommentViewHolder createCommentViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_list_comment, parent, false);
                CommentViewHolder viewHolder = new CommentViewHolder(view);
                viewHolder.setListener(new CommentViewHolder.CommentClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // The clicked row's reference is resolved by its current position and read
                        // again from the database. One click costs two reads, this one and the
                        // profile read.
                        mAdapter.getItemRef(position).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (dataSnapshot != null && dataSnapshot.exists()) {
                                    Comment comment = dataSnapshot.getValue(Comment.class);
                                    if (comment != null)
                                        loadUserProfile(CommentsActivity.this, comment.getUser());
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                //DO NOTHING
                            }
                        });
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {
                        //DO NOTHING
                    }
                });

                return viewHolder;
            }
        };
        mCommentsList.setAdapter(mAdapter);
        // onLoadMore is the only place in this activity that calls startListening, so comments
        // load through this listener.
        mCommentsList.addOnScrollListener(new PaginationScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                mAdapter.startListening();
            }
        });

        // sendComment logs to this instance, so it has to be set before the first send.
        analytics = FirebaseAnalytics.getInstance(getApplicationContext());
    }

    /**
     * Activity destroy method, freeing up memory
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter is cleaned up before the fields are cleared, because nulling mAdapter first
        // would lose the reference.
        mAdapter.cleanup();
        mCommentsList = null;
        mAdapter = null;
        mCommentText = null;
        analytics = null;
        mCommentsRef = null;
        recipeKey = null;
    }

    /**
     * Action bar menu using Android home to finish the activity.
     *
     * @param item menu item selected
     * @return super method
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // finish() does not end the method. The item still reaches super and its result is
            // returned.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

}

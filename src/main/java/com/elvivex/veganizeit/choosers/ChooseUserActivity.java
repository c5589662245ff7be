/*
 * Lists user profiles page by page and returns the tapped one to the caller as the recipient of a
 * message. A FirebaseQueryAdapter receives the publicprofileformessages and userspublic references
 * together with 12. Each row binds a UserProfile with its database key. A click returns that key,
 * the nickname and the photo URL with RESULT_OK, while the toolbar's up button returns
 * RESULT_CANCELED. Scrolling calls startListening to load more rows, and onDestroy calls cleanup
 * on the adapter.
 */
package com.elvivex.veganizeit.choosers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.context.LocaleHelper;
import com.elvivex.veganizeit.firebase.FirebaseQueryAdapter;
import com.elvivex.veganizeit.firebase.PaginationScrollListener;
import com.elvivex.veganizeit.model.UserProfile;
import com.elvivex.veganizeit.viewholder.UserViewHolder;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

/**
 * Activity for browsing through user profiles in the network, in order to
 * select one as the recipient of an upcoming message.
 */
public class ChooseUserActivity extends AppCompatActivity {

    /**
     * Both references are only passed to the adapter, messageProfilesRef first and usersRef
     * second, and are nulled in onDestroy.
     */
    private DatabaseReference usersRef;
    private DatabaseReference messageProfilesRef;

    private RecyclerView userList;
    private FirebaseQueryAdapter<UserProfile, UserViewHolder> userAdapter;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.applyDeviceLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_user);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.activity_targetintake_toolbar);
        setSupportActionBar(myToolbar);

        // The action bar exists only after setSupportActionBar, so the up arrow and the title are
        // set inside this check.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.title_activity_choose_user));
        }

        this.usersRef = FirebaseDatabase.getInstance().getReference("userspublic");
        this.messageProfilesRef = FirebaseDatabase.getInstance().getReference("publicprofileformessages");

        this.userList = (RecyclerView) findViewById(R.id.choose_user_userlist);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        userList.setLayoutManager(layoutManager);

        // The layout and holder class are passed here, but onCreateViewHolder below inflates the
        // row and builds the holder itself.
        userAdapter = new FirebaseQueryAdapter<UserProfile, UserViewHolder>(UserProfile.class,
                R.layout.item_user_list,
                UserViewHolder.class,
                messageProfilesRef,
                usersRef,
                12) {
            @Override
            public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return createUserViewHolder(parent, viewType);
            }

            @Override
            protected void populateViewHolder(UserViewHolder viewHolder, UserProfile model, int position) {
                bindUserItem(viewHolder, model, position);
            }

            protected void bindUserItem(@NonNull UserViewHolder viewHolder, UserProfile model, int position) {
                // The row's database key is passed along with the model, so the holder knows which
                // user it shows.
                viewHolder.bind(model, userAdapter.getItemRef(position).getKey());
            }

            public UserViewHolder createUserViewHolder(ViewGroup viewGroup, int i) {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_user_list, viewGroup, false);
                UserViewHolder viewHolder = new UserViewHolder(view);

                // Add action to the listener, in order for the RecyclerView clicks to be processed
                viewHolder.setListener(new UserViewHolder.UserListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        final Intent returnIntent = new Intent();
                        UserProfile profile = userAdapter.getItem(position);

                        // The database key returned here is what identifies the chosen user to the
                        // caller. The nickname and photo come from the same profile.
                        returnIntent.putExtra("com.elvivex.veganizeit.recipe_user_key", userAdapter.getItemRef(position).getKey());
                        returnIntent.putExtra("com.elvivex.veganizeitou_nickname_key", profile.nickname);
                        returnIntent.putExtra("com.elvivex.veganizeitou_photo_key", profile.photoUrl);

                        setResult(Activity.RESULT_OK, returnIntent);
                        finish();
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {
                    }
                });

                return viewHolder;
            }
        };

        userList.setAdapter(userAdapter);
        userList.addOnScrollListener(new PaginationScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int currentItems, int totalItemsCount, RecyclerView view) {
                // Each onLoadMore from the pagination listener calls startListening, which is how
                // this list pages.
                userAdapter.startListening();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cleanup runs before the reference is dropped. onCreate always assigns userAdapter, so it
        // is non-null here.
        userAdapter.cleanup();

        this.userList = null;
        this.userAdapter = null;

        this.usersRef = null;
        this.messageProfilesRef = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The up button finishes with RESULT_CANCELED and an empty intent, so the caller gets
            // no user data.
            case android.R.id.home:
                final Intent returnIntent = new Intent();
                setResult(Activity.RESULT_CANCELED, returnIntent);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}

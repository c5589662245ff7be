/*
 * Shows another user's public profile: the nickname, photo, description and recipe counts passed
 * in through the launching intent, plus a paged staggered grid of that user's created recipes read
 * from the Realtime Database. Tapping a thumbnail fetches that recipe's description, combines it
 * with the thumbnail data and opens the detail screen. The send action opens a conversation with
 * the user, or offers sign-in first when there is no user or the user is anonymous. A shared wait
 * dialog, built at the end of onCreate, covers the recipe fetch, and the destroyed flag set in
 * onDestroy stops error dialogs from callbacks that arrive after teardown.
 */
package com.elvivex.veganizeit.publicprofile;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvivex.circularimageview.CircularImageView;
import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.application.ThisApp;
import com.elvivex.veganizeit.base.KeyedAdapter;
import com.elvivex.veganizeit.base.LatestRecipesFeed;
import com.elvivex.veganizeit.context.LocaleHelper;
import com.elvivex.veganizeit.firebase.PaginationScrollListener;
import com.elvivex.veganizeit.glide.GlideApp;
import com.elvivex.veganizeit.model.FullRecipe;
import com.elvivex.veganizeit.model.RecipeData;
import com.elvivex.veganizeit.model.RecipeDraft;
import com.elvivex.veganizeit.model.UserNotice;
import com.elvivex.veganizeit.privatemessages.MessagesActivity;
import com.elvivex.veganizeit.recipes.RecipeDetailActivity;
import com.elvivex.veganizeit.signin.SignInActivity;
import com.elvivex.veganizeit.viewholder.RecipeThumbnailViewHolder;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

public class PublicProfileActivity extends AppCompatActivity {

    /**
     * Built once by showLoadingDialog at the end of onCreate and nulled in onDestroy, so
     * showWaitDialog and hideWaitDialog must tolerate null.
     */
    private AlertDialog waitDialog;

    /**
     * Feeds the grid from this user's usercreatedrecipes node; it is released and set to null in
     * onDestroy.
     */
    private KeyedAdapter<RecipeThumbnailViewHolder> recipesAdapter;

    /**
     * Profile owner's key from the intent; it picks the recipes node and is the user matched
     * against or sent to the messages screen.
     */
    private String userKey;
    private String userNickname;
    private String userPhotoUrl;
    private String userDescription;

    private TextView createdRecipesText;
    private TextView cookedRecipesText;
    private TextView favoritesText;

    /**
     * Computed once in onCreate from the screen width in dp; both the layout manager's span count
     * and each tile's size depend on it, so the two stay in step.
     */
    private int columnCount;

    private FirebaseAuth firebaseAuth;

    /**
     * Set in onDestroy so that showErrorDialog ignores database callbacks that complete after the
     * activity is gone.
     */
    private boolean destroyed;

    private ProgressBar progressBar;

    /**
     * Caches the assembled recipe on the application object and passes only its key in the intent,
     * so the detail screen is expected to take the recipe from that cache rather than refetch it.
     */
    private void openRecipe(FullRecipe recipe, String key){
        ThisApp thisapp = ((ThisApp) getApplication());
        thisapp.setCachedRecipe(recipe);
        Intent intent = new Intent(this, RecipeDetailActivity.class);
        intent.putExtra("com.elvivex.veganizeit.keyrefrecipe", key);
        startActivity(intent);
        // Dismissed only after startActivity, so the wait dialog stays up for the whole
        // fetch-and-open sequence.
        hideWaitDialog();
    }


    /**
     * Reads recipesdescription/key once and, on success, joins that draft with the thumbnail's
     * RecipeData into a FullRecipe before opening it.
     */
    private void loadRecipe(RecipeData data, String key){

        showWaitDialog();

        FirebaseDatabase.getInstance()
                .getReference("recipesdescription/" + key)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        // A missing node, a draft that deserialises to null and a cancelled read
                        // all end the same way: the wait dialog closes and the generic error
                        // dialog appears.
                        if(dataSnapshot!=null && dataSnapshot.exists()){
                            RecipeDraft draft = dataSnapshot.getValue(RecipeDraft.class);
                            if(draft != null){
                                FullRecipe recipe = new FullRecipe(data, draft);
                                openRecipe(recipe, key);
                            }else{
                                hideWaitDialog();
                                showErrorDialog();
                            }
                        }else{
                            hideWaitDialog();
                            showErrorDialog();
                        }

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        hideWaitDialog();
                        showErrorDialog();
                    }
                });

    }

    /**
     * Only builds and stores the dialog with the given title; nothing shows it until
     * showWaitDialog is called. It cannot be cancelled by back or an outside touch, so each path
     * that shows it must call hideWaitDialog.
     */
    private void showLoadingDialog(String message){

        View view = getLayoutInflater().inflate(R.layout.dialog_wait_information, null, false);
        TextView title = (TextView) view.findViewById(R.id.dialog_text_title);
        title.setText(message);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        waitDialog = builder.create();
        waitDialog.setCancelable(false);
        waitDialog.setCanceledOnTouchOutside(false);

    }

    /**
     * With createConvKey false, userConvKey names an existing conversation; with true, it is null
     * and the messages screen is told to create one. Does nothing if no user is signed in by the
     * time this runs.
     */
    private void openMessages(boolean createConvKey, String userConvKey){

        FirebaseUser current_user = FirebaseAuth.getInstance().getCurrentUser();

        if(current_user!=null) {
            Intent intent = new Intent(this, MessagesActivity.class);
            intent.putExtra("com.elvivex.veganizeit.recipe_user_key", userKey);
            intent.putExtra("com.elvivex.veganizeit.current_user_uid_key", current_user.getUid());
            intent.putExtra("com.elvivex.veganizeit.create_conversation_key", createConvKey);
            intent.putExtra("com.elvivex.veganizeit.conversation_key", userConvKey);
            startActivity(intent);
        }

    }

    /**
     * Looks through the signed-in user's userconversationsadvanced entries for one whose other
     * party equals userKey and reuses the first match's key; only if none matches does it ask for
     * a new conversation.
     */
    private void startConversation(){

        final FirebaseUser current_user = FirebaseAuth.getInstance().getCurrentUser();

        if(current_user!=null) {

            FirebaseDatabase.getInstance()
                    .getReference("userconversationsadvanced/" + current_user.getUid())
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {

                            if (dataSnapshot != null && dataSnapshot.exists()) {

                                Iterable<DataSnapshot> keys = dataSnapshot.getChildren();

                                UserNotice user_message;

                                for (DataSnapshot child : keys) {

                                    String key = child.getKey();

                                    user_message = child.getValue(UserNotice.class);

                                    if (user_message != null && key != null) {

                                        // For example, if the children are A (user X) and B (user
                                        // equal to userKey), the loop skips A and opens B with
                                        // createConvKey false; the return prevents the fallback
                                        // call below from also running.
                                        if (user_message.getUser().equals(userKey)) {
                                            openMessages(false, key);
                                            return;
                                        }
                                    }

                                }

                            }

                            // No existing conversation with this user: create a new one
                            openMessages(true, null);

                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            showErrorDialog();
                        }
                    });

        }

    }

    /**
     * The isShowing check makes repeated calls harmless; the item click and loadRecipe both call
     * this for the same tap.
     */
    private void showWaitDialog(){
        if(waitDialog!=null) {
            if (!waitDialog.isShowing()) {
                waitDialog.show();
            }
        }
    }

    private void hideWaitDialog(){
        if(waitDialog!=null) {
            if (waitDialog.isShowing()) {
                waitDialog.dismiss();
            }
        }
    }

    /**
     * Showing a dialog on a finishing or destroyed activity would fail because its window is gone,
     * and Firebase callbacks can arrive at that point.
     */
    private void showErrorDialog(){

        if(isFinishing() || destroyed)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(PublicProfileActivity.this);
        builder.setMessage(R.string.setting_contact_form_dialog_error_msg)
                .setTitle(R.string.unexpected_error);

        builder.setPositiveButton(R.string.dialogOkButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();

    }

    /**
     * Maps a width in dp to a span count: below 720 gives 3, 720 up to and including 1080 gives 4,
     * above 1080 gives 5. For example, 411 dp gives 3, 800 gives 4 and 1100 gives 5. A NaN width
     * fails every comparison and falls to the final else, giving 3.
     */
    public int columnsForWidth(float width){

        int columns;

        if (width < 480)
            columns = 3;
        else if (width >= 480 && width < 600)
            columns = 3;
        else if (width >= 600 && width < 720)
            columns = 3;
        else if (width >= 720 && width < 840)
            columns = 4;
        else if (width >= 840 && width < 960)
            columns = 4;
        else if (width >= 960 && width <= 1080)
            columns = 4;
        else if (width > 1080 && width < 1200)
            columns = 5;
        else if (width >= 1200)
            columns = 5;
        else
            columns = 3;

        return columns;

    }

    @Override
    protected void attachBaseContext (Context context) {
        // Wraps the base context so that resources for this screen resolve with the locale
        // LocaleHelper returns.
        super.attachBaseContext(LocaleHelper.applyDeviceLocale(context));
    }

    /**
     * Request code that onActivityResult uses to recognise the result coming back from
     * SignInActivity.
     */
    private static final int RC_SIGN_IN = 25;

    public void startSignIn(){
        startActivityForResult(new Intent(this, SignInActivity.class), RC_SIGN_IN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if(requestCode == RC_SIGN_IN) {

            if(resultCode == Activity.RESULT_OK) {

                // Refreshed after sign-in so the next lookups read the auth state that
                // SignInActivity just set.
                firebaseAuth = FirebaseAuth.getInstance();

                // After sign-in, this path opens the messages screen with the create flag true and
                // no conversation key, without the lookup for an existing conversation that
                // startConversation does.
                Intent intent = new Intent(this, MessagesActivity.class);
                intent.putExtra("com.elvivex.veganizeit.recipe_user_key", userKey);
                intent.putExtra("com.elvivex.veganizeit.current_user_uid_key", firebaseAuth.getCurrentUser().getUid());
                intent.putExtra("com.elvivex.veganizeit.create_conversation_key", true);
                startActivity(intent);

            }

            // Sign-in could not be completed for lack of an internet connection
            if(resultCode == 150){

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.NoInternetDialogMsg)
                        .setTitle(R.string.NoInternetDialogTitle);
                builder.setPositiveButton(R.string.dialogOkButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();


            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_public_profile);

        Toolbar toolbar = (Toolbar) findViewById(R.id.public_profile_toolbar);

        setSupportActionBar(toolbar);

        //Add the back navigation
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(this.getString(R.string.title_activity_public_profile));
        }

        Intent intent = getIntent();

        // Every profile detail, the three counts included, arrives as a string extra; a missing
        // extra gives null, and setText(null) leaves that view empty.
        String userKey = intent.getStringExtra("com.elvivex.veganizeit.recipe_user_key");
        String userNickName = intent.getStringExtra("com.elvivex.veganizeit.recipe_user_nickname");
        String userPhotoUrl = intent.getStringExtra("com.elvivex.veganizeit.recipe_user_photo_url");
        String descriptionUser = intent.getStringExtra("com.elvivex.veganizeit.recipe_user_description_key");

        String createdRecipes = intent.getStringExtra("com.elvivex.veganizeit.nb_recipe_created_key");
        String cookedRecipes = intent.getStringExtra("com.elvivex.veganizeit.nb_recipe_cooked_key");
        String favoritesRecipes = intent.getStringExtra("com.elvivex.veganizeit.nb_recipe_favorite_key");

        progressBar = (ProgressBar) findViewById(R.id.public_profile_progress_bar);

        createdRecipesText = (TextView) findViewById(R.id.public_profile_created_recipes);
        cookedRecipesText = (TextView) findViewById(R.id.public_profile_cooked_recipes);
        favoritesText = (TextView) findViewById(R.id.public_profile_favorites_recipes);

        createdRecipesText.setText(createdRecipes);
        cookedRecipesText.setText(cookedRecipes);
        favoritesText.setText(favoritesRecipes);

        // Hidden at start; the adapter's onAwaitData and onItemsReady toggle it while pages load.
        progressBar.setVisibility(View.GONE);

        this.userKey = userKey;
        this.userPhotoUrl = userPhotoUrl;
        this.userNickname = userNickName;
        this.userDescription = descriptionUser;

        //Authentication
        firebaseAuth = FirebaseAuth.getInstance();

        //Database reference
        DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference("usercreatedrecipes/" + userKey);

        //Calculate the number of columns from the screen width
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // widthPixels divided by density gives dp; for example 1080 px at density 2.625 is about
        // 411 dp, which gives 3 columns.
        float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
        columnCount = columnsForWidth(dpWidth);

        //StaggeredGrid Layout
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(columnCount, StaggeredGridLayoutManager.VERTICAL);

        //RecyclerView
        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.public_profile_recipes);

        recyclerView.setLayoutManager(layoutManager);

        // Bound to this user's created-recipes reference; each error callback routes to the shared
        // error dialog, and the progress bar follows the await and ready callbacks.
        recipesAdapter = new KeyedAdapter<RecipeThumbnailViewHolder>(mDatabase, 40) {

            @Override
            public RecipeThumbnailViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
                return createImageHolder(viewGroup, i);
            }

            @Override
            protected void bindItem(RecipeThumbnailViewHolder holder, String key, RecipeData snapshot, int position) {
                holder.bind(snapshot);
            }

            @Override
            protected void onDatabaseError(DatabaseError e) {
                showErrorDialog();
            }

            @Override
            protected void onLoadError(FirebaseFirestoreException e) {
                showErrorDialog();
            }

            @Override
            protected void onItemsReady() {
                if(progressBar!=null) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            protected void onAwaitData() {
                if(progressBar!=null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            protected void onLoadRequested() {
                // Load requests from the adapter are forwarded to the shared LatestRecipesFeed
                // singleton's loadMore.
                LatestRecipesFeed.getInstance().loadMore();
            }

            // Sizes every tile as a square so the staggered grid lays out as even rows.
            public RecipeThumbnailViewHolder createImageHolder(ViewGroup parent, int viewType){

                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_grid_image, parent, false);

                RecipeThumbnailViewHolder holder = new RecipeThumbnailViewHolder(view);

                StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();

                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                float width = displayMetrics.widthPixels / displayMetrics.density;
                // Multiplying the dp width back by density gives the screen width in pixels, so
                // the tile size is computed in pixels.
                float heightPix = width * displayMetrics.density;
                int spConverted = (int) getResources().getDimension(R.dimen.card_span);

                // Subtracts two card_span margins per column from the screen width, then splits
                // the rest evenly. For example, with 1080 px, 3 columns and card_span resolving to
                // 8 px: (1080 - 2*3*8) / 3 = 1032 / 3 = 344 px per side.
                int finalSize = (int) ((heightPix - (2 * columnCount * spConverted))/columnCount);

                layoutParams.width = finalSize;
                layoutParams.height = finalSize;

                holder.itemView.setLayoutParams(layoutParams);

                holder.setListener(new RecipeThumbnailViewHolder.ImageItemListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        showWaitDialog();
                        // Item and key are read at the clicked position, so the fetched recipe
                        // matches the tapped thumbnail as long as the adapter's data has not
                        // shifted.
                        loadRecipe(recipesAdapter.getItemAt(position), recipesAdapter.getKeyAt(position));
                    }
                    @Override
                    public void onItemLongClick(View view, int position) {

                    }
                });


                return holder;
            }


        };

        recyclerView.setAdapter(recipesAdapter);

        //Load more items when the list is scrolled
        recyclerView.addOnScrollListener(new PaginationScrollListener(layoutManager) {

            @Override
            public void onLoadMore(int current_page, int totalItemCount, RecyclerView view) {
                // Each time the scroll listener asks for more items, the adapter is reattached so
                // it can load further data.
                recipesAdapter.reattach();
            }

        });

        // The photo value is a path under the Firebase Storage root; it is loaded only when it is
        // non-null and non-empty, so the image view otherwise keeps its layout default.
        if(userPhotoUrl!=null && !userPhotoUrl.isEmpty()){
            CircularImageView photo = (CircularImageView) findViewById(R.id.public_profile_user_image);
            StorageReference file = FirebaseStorage.getInstance().getReference().child(userPhotoUrl);
            GlideApp.with(getApplicationContext()).load(file).withDontAnimate().into(photo);
        }


        TextView userName = (TextView) findViewById(R.id.public_profile_username);

        TextView userDescription = (TextView) findViewById(R.id.public_profile_description);

        userName.setText(userNickName);

        userDescription.setText(descriptionUser);



        // Reset here so an error from this instance's callbacks can show until onDestroy sets it
        // again.
        destroyed = false;

        // Created last, after the views exist; before this call, showWaitDialog and hideWaitDialog
        // see null and do nothing.
        showLoadingDialog(getResources().getString(R.string.caching_information));


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_public_profile, menu);
        return true;
    }

    @Override
    public void onDestroy() {

        // Adapter cleanup comes first so that its database listeners are released before the
        // references they report to are nulled.
        super.onDestroy();

        recipesAdapter.cleanup();
        recipesAdapter = null;

        progressBar = null;

        createdRecipesText = null;
        cookedRecipesText = null;
        favoritesText = null;

        firebaseAuth = null;

        userKey = null;
        userDescription = null;
        userPhotoUrl = null;
        userNickname = null;

        // The wait dialog is dismissed before its reference is dropped, since a dialog still
        // showing over a destroyed activity would fail.
        hideWaitDialog();
        waitDialog = null;

        // Set last, so that showErrorDialog stops showing dialogs once teardown is complete.
        destroyed = true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up navigation just finishes this activity rather than building a parent task.
        if (id == android.R.id.home) {
            finish();
        }

        // Both branches end at the super call below, so unhandled ids still reach the default menu
        // handling.
        if(id == R.id.public_profile_action_send){

            // A conversation starts only when there is a current user and its isAnonymous() returns false.
            // Everyone else gets the sign-in prompt.
            if(firebaseAuth.getCurrentUser()!=null && !firebaseAuth.getCurrentUser().isAnonymous()){
                startConversation();
            }else{
                AlertDialog.Builder builder = new AlertDialog.Builder(PublicProfileActivity.this);
                builder.setMessage(R.string.unsigned_user_comments_dlg_msg)
                        .setTitle(R.string.unsigned_user_comments_dlg_title);
                builder.setPositiveButton(R.string.unisgned_user_comments_dlg_ps, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Signing in from here returns through onActivityResult with RC_SIGN_IN,
                        // which opens the messages screen on success.
                        startSignIn();
                    }
                });
                builder.setNegativeButton(R.string.unsigned_user_comments_dlg_ng, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }


        }

        return super.onOptionsItemSelected(item);
    }

}

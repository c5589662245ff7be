/*
 * Lists the recipes of one category in a staggered grid fed by the shared LatestRecipesFeed
 * singleton, and opens a recipe after fetching its full description from the Realtime Database.
 * onCreate reads the category key and title extras and builds the layout manager and wait dialog.
 * On first resume, onResume sets the feed query, adapter and paging listener; on later resumes it
 * re-runs the query only if the application reports that a refresh is needed. Feed changes arrive
 * in onItemEvent and become adapter notifications. A tap reads "recipesdescription/<key>", merges
 * it with the list item into a FullRecipe cached on the application, and starts the detail screen.
 */
package com.elvivex.veganizeit.categories;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.application.ThisApp;
import com.elvivex.veganizeit.base.ItemCallback;
import com.elvivex.veganizeit.base.LatestRecipesFeed;
import com.elvivex.veganizeit.context.LocaleHelper;
import com.elvivex.veganizeit.firebase.PaginationScrollListener;
import com.elvivex.veganizeit.model.FullRecipe;
import com.elvivex.veganizeit.model.RecipeData;
import com.elvivex.veganizeit.model.RecipeDraft;
import com.elvivex.veganizeit.recipes.RecipeDetailActivity;
import com.elvivex.veganizeit.viewholder.RecipeThumbnailViewHolder;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;

public class CategoryDetailActivity extends AppCompatActivity implements ItemCallback<RecipeData>, RecipeThumbnailViewHolder.ImageItemListener {

    private RecyclerView recyclerView;
    private StaggeredGridLayoutManager layoutManager;
    /**
     * Null until the first onResume and again after onDestroy. setupRecyclerView uses the null
     * state to tell a first setup from a later resume.
     */
    private RecyclerView.Adapter<RecipeThumbnailViewHolder> adapter;
    /**
     * Non-cancelable progress dialog. It is set to null in onDestroy, and the dialog helpers treat
     * null as "screen gone".
     */
    private AlertDialog waitDialog;
    /**
     * Category key from the launching intent. It is the only input to every feed query this screen
     * makes.
     */
    private String categoryKey;

    /**
     * The tag is taken from CategoriesActivity, so this class's log lines appear under that name.
     */
    private static final String TAG = CategoriesActivity.class.getSimpleName();

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.applyDeviceLocale(newBase));
    }

    /**
     * Only the uid travels in the intent. The full recipe is handed over through the application
     * object, so RecipeDetailActivity depends on that cache being set first. The wait dialog is
     * hidden after the new activity is started.
     */
    private void openRecipe(FullRecipe recipe, String uid){
        ((ThisApp)getApplication()).setCachedRecipe(recipe);

        final Intent rIntent = new Intent(CategoryDetailActivity.this, RecipeDetailActivity.class);
        rIntent.putExtra("com.elvivex.veganizeit.keyrefrecipe", uid);
        startActivity(rIntent);
        hideWaitDialog();
    }

    /**
     * Performs a one-shot read of the recipe's description node. A missing node, a node that does
     * not map to RecipeDraft, and a cancelled read all end the same way: the wait dialog is hidden
     * and the error dialog is shown.
     */
    private void fetchRecipe(final RecipeData description, final String uid){

        showWaitDialog();
        final FirebaseDatabase database = FirebaseDatabase.getInstance();
        // Builds the database path from the feed key; for example, uid "abc" reads
        // "recipesdescription/abc".
        final DatabaseReference ref = database.getReference(new StringBuilder()
                .append("recipesdescription/")
                .append(uid).toString());
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot != null && snapshot.exists()){
                    RecipeDraft draft = snapshot.getValue(RecipeDraft.class);
                    if (draft != null){
                        FullRecipe recipe = new FullRecipe(description, draft);
                        openRecipe(recipe, uid);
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
     * The layout is inflated with no parent, so it gets no layout params from a parent and the
     * dialog decides its size. Because the dialog cannot be cancelled by back or by an outside
     * touch, only hideWaitDialog closes it.
     */
    private void createWaitDialog(String text) {
        View v = getLayoutInflater().inflate(R.layout.dialog_wait_information, null, false);
        TextView progressText = v.findViewById(R.id.dialog_text_title);
        progressText.setText(text);
        AlertDialog.Builder waitDialogBuilder = new AlertDialog.Builder(this);
        waitDialogBuilder.setView(v);
        waitDialog = waitDialogBuilder.create();
        waitDialog.setCancelable(false);
        waitDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Runs on every resume. When adapter is null (the first resume after onCreate), it builds
     * everything. Otherwise it rebuilds the query only when the application flag asks for it; if
     * not, the existing list and scroll listener stay as they are.
     */
    private void setupRecyclerView(){

        if (adapter == null){

            // Detaches before changing the query. The activity is attached only after
            // setupListAdapter has run, because feed events go to onItemEvent, which dereferences
            // adapter.
            LatestRecipesFeed.getInstance().detach();
            LatestRecipesFeed.getInstance().searchByTertiaryField(categoryKey);

            setupListAdapter();

            LatestRecipesFeed.getInstance().attach(this);
            LatestRecipesFeed.getInstance().replay();

            recyclerView.setLayoutManager(layoutManager);

            // The page and count arguments are ignored. The feed itself tracks how far it has
            // loaded and just receives a request for more.
            PaginationScrollListener scrollListener = new PaginationScrollListener(layoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                    LatestRecipesFeed.getInstance().loadMore();
                }
            };

            recyclerView.setAdapter(adapter);

            recyclerView.addOnScrollListener(scrollListener);

        }else{

            ThisApp thisApp = (ThisApp)getApplication();

            if (thisApp.isNeedsRefresh()){

                LatestRecipesFeed.getInstance().detach();
                LatestRecipesFeed.getInstance().searchByTertiaryField(categoryKey);
                LatestRecipesFeed.getInstance().attach(this);
                LatestRecipesFeed.getInstance().replay();

                // Clears all scroll listeners first, so the RecyclerView ends up with exactly one
                // paging listener, not one per refresh.
                recyclerView.clearOnScrollListeners();

                PaginationScrollListener scrollListener = new PaginationScrollListener(layoutManager) {
                    @Override
                    public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                        LatestRecipesFeed.getInstance().loadMore();
                    }
                };
                recyclerView.addOnScrollListener(scrollListener);

                adapter.notifyDataSetChanged();

                // If the new query has produced nothing yet, the first page is requested directly
                // instead of waiting for a scroll.
                if (LatestRecipesFeed.getInstance().size() <= 0){
                    LatestRecipesFeed.getInstance().loadMore();
                }

            }

        }
    }

    /**
     * The adapter holds no data of its own. Both the item count and each bound item are read from
     * the feed singleton at the moment RecyclerView asks for them.
     */
    private void setupListAdapter(){

        adapter = new RecyclerView.Adapter<RecipeThumbnailViewHolder>(){

            // Makes each cell a square whose side is the screen width, minus the margins, divided
            // by the column count. Example: with 2 columns and an 8px grid_margin, totalMargin =
            // 2*(2*8) = 32px, so a 1080px screen gives 1048/2 = 524px. The cast works because
            // inflating with the RecyclerView as parent makes its StaggeredGridLayoutManager
            // create the params.
            public RecipeThumbnailViewHolder createHolder(ViewGroup parent, int viewType){
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid_image, parent, false);
                RecipeThumbnailViewHolder holder = new RecipeThumbnailViewHolder(v);
                StaggeredGridLayoutManager.LayoutParams params = (StaggeredGridLayoutManager.LayoutParams)holder.itemView.getLayoutParams();
                int columnCount = getResources().getInteger(R.integer.grid_columns);
                int totalMargin = 2 * (columnCount * (int)getResources().getDimension(R.dimen.grid_margin));
                int deviceWidth = getResources().getDisplayMetrics().widthPixels - totalMargin;
                int imageSize = (int) (deviceWidth / (float)columnCount);
                params.width = imageSize;
                params.height = imageSize;
                holder.itemView.setLayoutParams(params);
                // Clicks on a cell report the adapter position to onItemClick, which uses it to
                // index the same feed.
                holder.setListener(CategoryDetailActivity.this);
                return holder;
            }

            public void bindHolder(RecipeThumbnailViewHolder holder, int position){
                holder.bind(LatestRecipesFeed.getInstance().getItem(position));
            }

            @Override
            public int getItemCount() {
                return LatestRecipesFeed.getInstance().size();
            }

            @Override
            public RecipeThumbnailViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
                return createHolder(parent, viewType);
            }

            @Override
            public void onBindViewHolder(RecipeThumbnailViewHolder holder, int position){
                bindHolder(holder, position);
            }

        };
    }

    /**
     * The show and hide helpers act only on a real state change and do nothing once onDestroy has
     * nulled the dialog. This lets late database callbacks call them without checks.
     */
    private void showWaitDialog() {
        if (waitDialog != null && !waitDialog.isShowing()) {
            waitDialog.show();
        }
    }

    private void hideWaitDialog() {
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
        }
    }

    private void showErrorDialog() {
        // waitDialog is null after onDestroy, so a late result shows no dialog.
        if (waitDialog == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(getResources().getString(R.string.setting_contact_form_dialog_error_msg))
                .setTitle(getResources().getString(R.string.unexpected_error));

        builder.setPositiveButton(getResources().getString(R.string.dialogOkButton), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();
            }
        });

        AlertDialog dialog = builder.create();

        // The error dialog can only be closed with its OK button.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Translates feed event codes into adapter notifications: 0 is an insert at newIndex, 1 a
     * change at newIndex, 2 a removal at oldIndex, 3 a move from oldIndex to newIndex. Any other
     * code is ignored. For each code, an index outside 0 to getItemCount()-1 first triggers a full
     * refresh, and the specific notification is still sent afterwards.
     */
    @Override
    public void onItemEvent(int event, String key, RecipeData item, int newIndex, int oldIndex){

        switch (event){

            case 0:
                if (newIndex < 0 || newIndex >= adapter.getItemCount()){
                    adapter.notifyDataSetChanged();
                }
                adapter.notifyItemInserted(newIndex);
                break;

            case 1:
                if (newIndex < 0 || newIndex >= adapter.getItemCount()){
                    adapter.notifyDataSetChanged();
                }
                adapter.notifyItemChanged(newIndex);
                break;

            case 2:
                if (oldIndex < 0 || oldIndex >= adapter.getItemCount()) {
                    adapter.notifyDataSetChanged();
                }
                adapter.notifyItemRemoved(oldIndex);
                break;

            case 3:
                if (newIndex < 0 || newIndex >= adapter.getItemCount() || oldIndex < 0 || oldIndex >= adapter.getItemCount()){
                    adapter.notifyDataSetChanged();
                }
                adapter.notifyItemMoved(oldIndex, newIndex);
                break;
        }
    }

    /**
     * Feed errors are written to the log and reported to Crashlytics; nothing is shown to the
     * user.
     */
    @Override
    public void onError(FirebaseFirestoreException e){
        Log.e(TAG, e.toString());
        Crashlytics.logException(e);
    }

    @Override
    public void onRefresh(){

    }

    /**
     * The position comes from the holder and is used both for the list item and for its database
     * key, so it must still match the feed's current order.
     */
    @Override
    public void onItemClick(View view, int position){
        RecipeData recipe = LatestRecipesFeed.getInstance().getItem(position);
        String key = LatestRecipesFeed.getInstance().getKeyAt(position);
        fetchRecipe(recipe, key);
    }

    @Override
    public void onItemLongClick(View view, int position){

    }

    /**
     * Nothing is bound to the RecyclerView here; the adapter and feed query are set up in
     * onResume. If the key extra is missing, categoryKey is null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_detail);
        final String key = getIntent().getStringExtra("com.elvivex.veganizeitcode_string_key");
        final String title = getIntent().getStringExtra("com.elvivex.veganizeit.string_extra");
        Toolbar toolbar = findViewById(R.id.category_detail_activity_toolbar);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(title);
        }

        // This is the same resource createHolder divides the screen width by, so the cell size
        // always matches the number of grid columns.
        int spanCount = getResources().getInteger(R.integer.grid_columns);

        recyclerView = findViewById(R.id.category_detail_activity_recycler);
        layoutManager = new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL);

        createWaitDialog(getResources().getString(R.string.caching_information));

        categoryKey = key;

    }

    /**
     * Clears the views, dialog and adapter, then detaches from the feed so the singleton no longer
     * delivers events to this activity. A nulled waitDialog makes later database callbacks skip
     * their dialogs.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        recyclerView.setAdapter(null);
        layoutManager = null;
        recyclerView = null;
        hideWaitDialog();
        waitDialog = null;
        adapter = null;
        LatestRecipesFeed.getInstance().detach();
        ((ThisApp) getApplication()).setProfileLoaded(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }
    }

    /**
     * The feed and adapter are set up here rather than in onCreate, so a query change flagged by
     * the application is picked up each time this screen comes back to the foreground.
     */
    @Override
    public void onResume(){
        super.onResume();

        setupRecyclerView();
    }

}

/*
 * Lists the current user's conversations from a Firebase Realtime Database path keyed by that
 * user's id, and shows a placeholder card when the list is empty. Tapping a row marks it read in
 * the database and opens MessagesActivity. A long press asks for confirmation, then deletes the
 * conversation's entries under three paths scoped to the user. The new-message button launches a
 * user chooser, and the chosen id is matched against the loaded rows to reuse an existing
 * conversation or start a new one.
 */
package com.elvivex.veganizeit.privatemessages;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.application.ThisApp;
import com.elvivex.veganizeit.choosers.ChooseUserActivity;
import com.elvivex.veganizeit.context.LocaleHelper;
import com.elvivex.veganizeit.firebase.FirebaseListAdapter;
import com.elvivex.veganizeit.firebase.PaginationScrollListener;
import com.elvivex.veganizeit.model.UserNotice;
import com.elvivex.veganizeit.viewholder.ConversationViewHolder;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

public class ConversationActivity extends AppCompatActivity implements View.OnClickListener {

    private RecyclerView conversationList;
    private TextView newMessageButton;
    private FirebaseListAdapter<UserNotice, ConversationViewHolder> adapter;
    private String currentUserId;
    private DatabaseReference conversationsRef;
    private CardView noDataCard;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context in the device locale before anything is inflated, so resources
        // resolve in that locale.
        super.attachBaseContext(LocaleHelper.applyDeviceLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation);
        Toolbar toolbar = findViewById(R.id.conversation_toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.title_activity_conversation));
        }
        // Read once here; every database path built in this class appends this value, so it has to
        // be set before the reference below is built.
        currentUserId = getIntent().getStringExtra("com.elvivex.veganizeit.current_user_uid_key");
        noDataCard = findViewById(R.id.conversation_no_data_available);
        conversationList = findViewById(R.id.conversation_list);
        newMessageButton = findViewById(R.id.conversation_new_message);
        newMessageButton.setOnClickListener(this);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        conversationList.setLayoutManager(mLayoutManager);
        // Root of this user's conversation list; deleteConversation later resolves its children by
        // conversation key.
        conversationsRef = FirebaseDatabase.getInstance().getReference("userconversationsadvanced/" + currentUserId);
        adapter = new FirebaseListAdapter<UserNotice, ConversationViewHolder>(UserNotice.class,
                R.layout.item_list_conversation, ConversationViewHolder.class, conversationsRef,
                1000) {
            @Override
                protected void populateViewHolder(final ConversationViewHolder viewHolder, final UserNotice model, int position, DataSnapshot dataSnapshot) {
                    // The snapshot key is the conversation id, passed with the current user and
                    // the app locale so the row can render itself.
                    viewHolder.bind(model, dataSnapshot.getKey(), currentUserId,
                            ((ThisApp)getApplication()).getLocale());
            }

            @Override
            protected void onDataChanged(boolean isEmpty) {
                // Runs on each data change the adapter reports, so the card tracks whether any
                // rows are loaded.
                if(isEmpty) {
                    noDataCard.setVisibility(View.VISIBLE);
                } else {
                    noDataCard.setVisibility(View.GONE);
                }
            }

            @Override
            public ConversationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view =
                        LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.item_list_conversation, parent, false);
                ConversationViewHolder viewHolder = new ConversationViewHolder(view);
                // Both callbacks receive adapter positions and look up the conversation through
                // the adapter at that position.
                viewHolder.setListener(new ConversationViewHolder.ConversationClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        openConversation(position);
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {
                        // Passes the row's database key rather than its position, so the dialog
                        // keeps a fixed id while it is open.
                        ConversationActivity.this.showQuitDialog(adapter.getItemRef(position).getKey());
                    }
                });
                return viewHolder;
            }
        };
        conversationList.setAdapter(adapter);
        conversationList.addOnScrollListener(new PaginationScrollListener(mLayoutManager){
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // Each further page reached by scrolling calls startListening again; how more rows
                // arrive is up to FirebaseListAdapter.
                adapter.startListening();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow closes the activity, and the call still falls through to super.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.conversation_new_message) {
            // This request code is what onActivityResult checks to recognise the chooser's reply.
            startActivityForResult(new Intent(this, ChooseUserActivity.class),
                    3756);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes and cancelled choices are ignored.
        if (requestCode == 3756 && resultCode == RESULT_OK) {
            String userUid = data.getStringExtra("com.elvivex.veganizeit.recipe_user_key");
            // Scans only the rows loaded so far. For example, if row 2 belongs to the chosen user,
            // its key opens that thread and the method returns; if no row matches, a new
            // conversation is requested with a null id.
            for(int i=0; i<adapter.getItemCount(); i++) {
                UserNotice n = adapter.getItem(i);
                if(n.getUser().equals(userUid)){
                    openMessages(adapter.getItemRef(i).getKey(), userUid, currentUserId, false);
                    return;
                }
            }
            openMessages(null, userUid, currentUserId, true);
        }
    }

    /**
     * Packs both user ids and the new-conversation flag for MessagesActivity. The conversation key
     * is added only for existing threads, so a new thread's intent carries no key extra.
     */
    public void openMessages(String conversationId, String otherUserUid, String currentUserId,
                             boolean isNewConversation) {
        Intent intent = new Intent(this, MessagesActivity.class);
        intent.putExtra("com.elvivex.veganizeit.recipe_user_key", otherUserUid);
        intent.putExtra("com.elvivex.veganizeit.current_user_uid_key", currentUserId);
        intent.putExtra("com.elvivex.veganizeit.create_conversation_key", isNewConversation);
        if(!isNewConversation){
            intent.putExtra("com.elvivex.veganizeit.conversation_key", conversationId);
        }
        startActivity(intent);
    }

    private void openConversation(int position) {
        UserNotice opened = adapter.getItem(position);
        // Only unread rows trigger writes; rows already read just open.
        if(opened.isUnread()){
            // The local model is flipped first, so setValue writes the whole notice back under the
            // same key with unread set to false.
            opened.setUnread(false);
            DatabaseReference ref = FirebaseDatabase.getInstance().getReference(
                    "userconversationsadvanced/" + currentUserId + "/" +
                    adapter.getItemRef(position).getKey());
            ref.setValue(opened);
            DatabaseReference unreadRef = FirebaseDatabase.getInstance().getReference(
                    "unreadmessages/" + currentUserId + "/" +
                    adapter.getItemRef(position).getKey());
            // Also clears this conversation's marker in the unread store, which is keyed by user
            // and conversation the same way.
            unreadRef.removeValue();
        }
        openMessages(adapter.getItemRef(position).getKey(), adapter.getItem(position).getUser(),
                currentUserId, false);
    }

    /**
     * Nothing is deleted unless the positive button is pressed; the negative button only
     * dismisses.
     */
    public void showQuitDialog(final String conversationId){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.quit_conversation_dialog_message)
                .setTitle(R.string.quit_conversation_dialog_title);
        builder.setPositiveButton(R.string.quit_conversation_dialog_positive, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        deleteConversation(conversationId);
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(R.string.quit_conversation_dialog_negative, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.create().show();
     }

     /**
      * Removes the conversation from three paths under the current user's id: the list entry, its
      * messages and its unread marker. No completion listeners are attached to these removals.
      */
     public void deleteConversation(String conversationId){
        DatabaseReference ref = conversationsRef.child(conversationId);
        ref.removeValue();
        ref = FirebaseDatabase.getInstance().getReference("usermessagesadvanced/" + currentUserId + "/" +
                conversationId);
        ref.removeValue();
        ref = FirebaseDatabase.getInstance().getReference("unreadmessages/" + currentUserId + "/" +
                conversationId);
        ref.removeValue();
     }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the adapter's resources while the field is still set, since it is nulled on the
        // next line.
        adapter.cleanup();
        adapter = null;
        conversationList = null;
        newMessageButton = null;
        noDataCard = null;
        currentUserId = null;
        conversationsRef = null;
    }
}

package com.elvivex.veganizeit.privatemessages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.context.LocaleHelper;
import com.elvivex.veganizeit.firebase.FirebaseListAdapter;
import com.elvivex.veganizeit.firebase.PaginationScrollListener;
import com.elvivex.veganizeit.model.UserMessage;
import com.elvivex.veganizeit.model.UserNotice;
import com.elvivex.veganizeit.model.UserProfile;
import com.elvivex.veganizeit.viewholder.MessageViewHolder;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Calendar;

/**
 * Shows one conversation between the current user and another user and sends new messages into it,
 * keeping the conversation's unread state cleared while the screen is open.
 */
public class MessagesActivity extends AppCompatActivity implements View.OnClickListener {

    private RecyclerView messageList;
    private FirebaseListAdapter<UserMessage, MessageViewHolder> adapter;
    private String otherUserId, currentUserId, conversationId;
    private TextView messageInput;
    private LinearLayoutManager layoutManager;
    private DatabaseReference unreadRef;
    private boolean isNewConversation;
    private UserProfile otherUser;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.applyDeviceLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);
        Toolbar toolbar = findViewById(R.id.messages_toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.title_activity_messages));
        }
        messageInput = findViewById(R.id.send_message_text);
        Button sendMessage = findViewById(R.id.send_message_button);
        sendMessage.setOnClickListener(this);
        messageList = findViewById(R.id.message_list);
        layoutManager = new LinearLayoutManager(getApplicationContext());
        messageList.setLayoutManager(layoutManager);
        Intent intent = getIntent();
        otherUserId = intent.getStringExtra("com.elvivex.veganizeit.recipe_user_key");
        currentUserId = intent.getStringExtra("com.elvivex.veganizeit.current_user_uid_key");
        // A missing create flag counts as a new conversation, so a caller that omits it gets a
        // freshly derived conversation id.
        isNewConversation = intent.getBooleanExtra("com.elvivex.veganizeit.create_conversation_key", true);
        conversationId = intent.getStringExtra("com.elvivex.veganizeit.conversation_key");
        // The id is derived from the user's conversations path here. The conversation entry itself
        // is written only when the first message is sent.
        if(isNewConversation) {
            DatabaseReference userConversations = FirebaseDatabase.getInstance().
                    getReference("userconversationsadvanced/" + currentUserId);
            conversationId = userConversations.push().getKey();
        }
        unreadRef = FirebaseDatabase.getInstance().
                getReference("unreadmessages/" + currentUserId + "/" + conversationId);
        // This listener stays registered until onDestroy removes it, so unreadRef must not be
        // replaced before then.
        unreadRef.addValueEventListener(unreadListener);
        // The message list is set up only after the other user's public profile loads. A missing
        // profile or a cancelled read leaves the adapter null.
        loadOtherUser();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.send_message_button) {
            sendMessage(v);
        }
    }

    private void sendMessage(View v) {
        // At least two characters are required. The length check already excludes the empty
        // string, so "a" shows the snackbar and "hi" is sent.
        if (!messageInput.getText().toString().isEmpty() && messageInput.getText().length() > 1){
            String messageText = messageInput.getText().toString();
            // Text is stored as Base64 of the platform-default charset bytes. Readers must decode
            // it the same way, and DEFAULT output can contain line breaks.
            String encodedMessageText =
                    Base64.encodeToString(messageText.getBytes(), Base64.DEFAULT);
            // The timestamp comes from the device clock in milliseconds.
            UserMessage userMessage = new UserMessage(Calendar.getInstance().getTimeInMillis(),
                    currentUserId, encodedMessageText);
            DatabaseReference userMessages = FirebaseDatabase.getInstance().
                    getReference("usermessagesadvanced/" + currentUserId + "/" + conversationId);
            userMessages.child(userMessages.push().getKey()).setValue(userMessage);
            // isNewConversation is never reset, so every send from this screen writes the notice
            // again with unread set to false.
            if(isNewConversation) {
                UserNotice userNotice = new UserNotice(otherUserId, false);
                DatabaseReference userConversations = FirebaseDatabase.getInstance().
                        getReference("userconversationsadvanced/" + currentUserId + "/" + conversationId);
                userConversations.setValue(userNotice);
            }
            messageInput.setText("");
        } else {
            Snackbar.make(v, R.string.send_message_unfilled_msg, Snackbar.LENGTH_LONG).show();
        }
    }

    private void loadOtherUser() {
        DatabaseReference other = FirebaseDatabase.getInstance().
                getReference("userspublic/" + otherUserId);
        other.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot != null && dataSnapshot.exists()){
                    UserProfile value = dataSnapshot.getValue(UserProfile.class);
                    if(value != null){
                        otherUser = value;
                        setupMessageList();
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    private void setupMessageList() {
        adapter = new FirebaseListAdapter<UserMessage, MessageViewHolder>(UserMessage.class,
                R.layout.item_list_messages, MessageViewHolder.class, FirebaseDatabase.getInstance()
                .getReference("usermessagesadvanced/" + currentUserId + "/" +
                        conversationId), 100) {
            @Override
            protected void populateViewHolder(final MessageViewHolder viewHolder, final UserMessage
                    model, int position, DataSnapshot snapshot) {
                viewHolder.bind(model, currentUserId, otherUser);
            }

            @Override
            protected void onDataChanged(boolean isEmpty) {}

            @Override
            public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view =
                        LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.item_list_messages, parent, false);
                return new MessageViewHolder(view);
            }
        };
        messageList.setAdapter(adapter);
        messageList.addOnScrollListener(new PaginationScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                adapter.startListening();
            }
        });
    }

    /**
     * Whenever this conversation's unreadmessages entry reports data, the current user's notice is
     * rewritten as read for the other user, and the unread entry is then handled.
     */
    ValueEventListener unreadListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            if(dataSnapshot != null && dataSnapshot.exists()){
                UserNotice readUserNotice = new UserNotice(otherUserId, false);
                DatabaseReference userConversations = FirebaseDatabase.getInstance().
                        getReference("userconversationsadvanced/" + currentUserId + "/" + conversationId);
                userConversations.setValue(readUserNotice);
                    DatabaseReference unreadRef =
                            FirebaseDatabase.getInstance().
                            getReference( "unreadmessages/" + currentUserId + "/" + conversationId);
                    unreadRef.removeValue();
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter may still be null if the profile never loaded.
        if (adapter != null) adapter.cleanup();
        adapter = null;
        messageList = null;
        otherUserId = null;
        currentUserId = null;
        conversationId = null;
        messageInput = null;
        // unreadRef is always set in onCreate, so the listener can be removed without a check.
        unreadRef.removeEventListener(unreadListener);
        unreadRef = null;
    }

}

/*
 * Settings screen with five switches that each turn one kind of push notification on or off for
 * the signed-in user. On creation the switches are set from the NotificationSettings held by
 * ThisApp, and this activity becomes their click listener. A click routes by view id to one update
 * method, which mirrors the switch's new state in three places: a Firebase Cloud Messaging topic
 * subscription, a boolean under the user's node in the Realtime Database, and the app-level
 * settings object, which is then saved. Every update needs a signed-in user, which onClick checks
 * first.
 */
package com.elvivex.veganizeit.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Switch;

import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.application.ThisApp;
import com.elvivex.veganizeit.context.LocaleHelper;
import com.elvivex.veganizeit.model.NotificationSettings;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessaging;

public class NotificationsActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Each switch's view id is also its case label in onClick, so the id alone picks which update
     * method runs.
     */
    private Switch commentsSwitch, favoritesSwitch;
    private Switch recipeCreatedSwitch, adminSwitch, messageSwitch;
    private FirebaseAuth auth;
    private FirebaseUser user;
    /**
     * Points at userstopics/<uid>; assigned only when a user is signed in, so it stays null
     * otherwise.
     */
    private DatabaseReference topicsRef;

    @Override
    protected void attachBaseContext(Context base) {
        // The activity's context is replaced by the one LocaleHelper.applyDeviceLocale returns, so
        // resources loaded in onCreate come from that context.
        super.attachBaseContext(LocaleHelper.applyDeviceLocale(base));
    }

    /**
     * Called after the switch has already toggled, so isChecked() is the state the user just
     * chose. For uid "abc" turned on, it subscribes to topic "comments_abc" and writes true to
     * userstopics/abc/comments. Requires user and topicsRef to be non-null, which onClick ensures.
     */
    public void updateComments() {
        if (commentsSwitch.isChecked()) {
            FirebaseMessaging.getInstance().subscribeToTopic("comments_" + user.getUid());
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("comments_" + user.getUid());
        }
        // The database write does not depend on the subscription call above; each records the same
        // boolean in its own store.
        topicsRef.child("comments").setValue(commentsSwitch.isChecked());
        // The app-level copy is changed and saved so that the next onCreate starts the switches
        // from this choice.
        NotificationSettings tmpTopic = ((ThisApp) getApplication()).getUserTopics();
        tmpTopic.comments = commentsSwitch.isChecked();
        ((ThisApp) getApplication()).setUserTopics(tmpTopic);
        ((ThisApp) getApplication()).saveUserTopics();
    }

    /**
     * Same three steps as updateComments, using the "favorites_" topic prefix and the favorites
     * key.
     */
    public void updateFavorites() {
        if (favoritesSwitch.isChecked()) {
            FirebaseMessaging.getInstance().subscribeToTopic("favorites_" + user.getUid());
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("favorites_" + user.getUid());
        }
        topicsRef.child("favorites").setValue(favoritesSwitch.isChecked());
        NotificationSettings tmpTopic = ((ThisApp) getApplication()).getUserTopics();
        tmpTopic.favorites = favoritesSwitch.isChecked();
        ((ThisApp) getApplication()).setUserTopics(tmpTopic);
        ((ThisApp) getApplication()).saveUserTopics();
    }

    /**
     * Same steps with the "recipecreated_" prefix; the database key and the NotificationSettings
     * field share that name.
     */
    public void updateRecipeCreated() {
        if (recipeCreatedSwitch.isChecked()) {
            FirebaseMessaging.getInstance().subscribeToTopic("recipecreated_" + user.getUid());
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("recipecreated_" + user.getUid());
        }
        topicsRef.child("recipecreated").setValue(recipeCreatedSwitch.isChecked());
        NotificationSettings tmpTopic = ((ThisApp) getApplication()).getUserTopics();
        tmpTopic.recipecreated = recipeCreatedSwitch.isChecked();
        ((ThisApp) getApplication()).setUserTopics(tmpTopic);
        ((ThisApp) getApplication()).saveUserTopics();
    }

    /**
     * Same steps with the "admin_" prefix and the admin key.
     */
    public void updateAdmin() {
        if (adminSwitch.isChecked()) {
            FirebaseMessaging.getInstance().subscribeToTopic("admin_" + user.getUid());
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("admin_" + user.getUid());
        }
        topicsRef.child("admin").setValue(adminSwitch.isChecked());
        NotificationSettings tmpTopic = ((ThisApp) getApplication()).getUserTopics();
        tmpTopic.admin = adminSwitch.isChecked();
        ((ThisApp) getApplication()).setUserTopics(tmpTopic);
        ((ThisApp) getApplication()).saveUserTopics();
    }

    /**
     * Same steps with the "message_" prefix and the message key.
     */
    public void updateMessage() {
        if (messageSwitch.isChecked()) {
            FirebaseMessaging.getInstance().subscribeToTopic("message_" + user.getUid());
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("message_" + user.getUid());
        }
        topicsRef.child("message").setValue(messageSwitch.isChecked());
        NotificationSettings tmpTopic = ((ThisApp) getApplication()).getUserTopics();
        tmpTopic.message = messageSwitch.isChecked();
        ((ThisApp) getApplication()).setUserTopics(tmpTopic);
        ((ThisApp) getApplication()).saveUserTopics();
    }

    @Override
    public void onClick(View v) {
        // With no signed-in user the click still flips the switch on screen, but nothing is
        // subscribed or saved. This check is also what keeps the update methods from using a null
        // user or topicsRef.
        if (user == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.notifications_activity_group_1_item_1: {
                updateComments();
                break;
            }
            case R.id.notifications_activity_group_2_item_1: {
                updateFavorites();
                break;
            }
            case R.id.notifications_activity_group_3_item_1: {
                updateRecipeCreated();
                break;
            }
            case R.id.notifications_activity_group_4_item_1: {
                updateAdmin();
                break;
            }
            case R.id.notifications_activity_group_5_item_1: {
                updateMessage();
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        Toolbar toolb = (Toolbar) findViewById(R.id.activity_targetintake_toolbar);
        setSupportActionBar(toolb);

        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        commentsSwitch = (Switch) findViewById(R.id.notifications_activity_group_1_item_1);
        favoritesSwitch = (Switch) findViewById(R.id.notifications_activity_group_2_item_1);
        recipeCreatedSwitch = (Switch) findViewById(R.id.notifications_activity_group_3_item_1);
        adminSwitch = (Switch) findViewById(R.id.notifications_activity_group_4_item_1);
        messageSwitch = (Switch) findViewById(R.id.notifications_activity_group_5_item_1);

        // The switches are filled from the stored settings before the listeners are attached.
        // setChecked only changes the checked state and does not start a click, so no update runs
        // here.
        NotificationSettings notsettings = ((ThisApp) getApplication()).getUserTopics();
        commentsSwitch.setChecked(notsettings.comments);
        favoritesSwitch.setChecked(notsettings.favorites);
        recipeCreatedSwitch.setChecked(notsettings.recipecreated);
        adminSwitch.setChecked(notsettings.admin);
        messageSwitch.setChecked(notsettings.message);

        commentsSwitch.setOnClickListener(this);
        favoritesSwitch.setOnClickListener(this);
        recipeCreatedSwitch.setOnClickListener(this);
        adminSwitch.setOnClickListener(this);
        messageSwitch.setOnClickListener(this);

        // The user is read after the listeners are set. That is still safe, because clicks are
        // handled on the main thread only after onCreate returns.
        auth = FirebaseAuth.getInstance();
        user = auth.getCurrentUser();

        if (user != null) {
            // The node is keyed by the uid, so each user's flags are stored separately.
            topicsRef = FirebaseDatabase.getInstance().getReference("userstopics/"
                    + user.getUid());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Views and Firebase handles are cleared so that the destroyed activity no longer holds
        // them.
        commentsSwitch = null;
        favoritesSwitch = null;
        recipeCreatedSwitch = null;
        adminSwitch = null;
        messageSwitch = null;
        auth = null;
        user = null;
        topicsRef = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow ends this screen and returns to whatever launched it.
        if (id == android.R.id.home) {
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}

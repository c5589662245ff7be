/*
 * Drives the private-messaging screens end to end under Robolectric. It reaches an author's public
 * profile from a recipe, opens or starts a conversation with them, signs in first when needed,
 * lists conversations with unread marks, picks a recipient and sends messages. Data is seeded
 * straight into FirebaseDatabase paths with write. Screens are then opened one after another: next
 * takes each started intent, and open checks its target class before building the activity.
 * Assertions read the shown text from views and read stored values back through Launch.value.
 */
package com.elvivex.veganizeit.privatemessages;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.elvivex.veganizeit.Launch;
import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.application.MainActivity;
import com.elvivex.veganizeit.base.LatestRecipesFeed;
import com.elvivex.veganizeit.choosers.ChooseUserActivity;
import com.elvivex.veganizeit.favorites.FavoriteFragment;
import com.elvivex.veganizeit.model.LocalizedText;
import com.elvivex.veganizeit.model.FullRecipe;
import com.elvivex.veganizeit.model.RecipeData;
import com.elvivex.veganizeit.model.RecipeSteps;
import com.elvivex.veganizeit.model.UserMessage;
import com.elvivex.veganizeit.model.UserNotice;
import com.elvivex.veganizeit.model.UserProfile;
import com.elvivex.veganizeit.publicprofile.PublicProfileActivity;
import com.elvivex.veganizeit.recipes.RecipeDetailActivity;
import com.elvivex.veganizeit.signin.SignInActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    /**
     * This prefix is shared by the intent extra keys that the started screens are checked with.
     */
    private static final String EXTRA_PREFIX = "com.elvivex.veganizeit.";
    private MainActivity main;

    @Before
    public void startApp() {
        main = Launch.main();
    }

    /**
     * Writes the value at a path through the default FirebaseDatabase instance, to seed what the
     * screens will read.
     */
    static void write(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
    }

    /**
     * Returns and consumes the next intent the activity started, or null when there is none, so
     * each call moves on to the following one.
     */
    static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Fails early if the intent targets another class. It then runs the activity through its full
     * setup cycle and idles the main looper, so that posted work and listener callbacks finish
     * before the test reads the screen.
     */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * A RecyclerView binds no holders until it is measured and laid out, so it is first given a
     * 480 by 800 area; a position outside that area has no holder, and the call would then fail on
     * null.
     */
    static View row(Activity activity, int list, int position) {
        RecyclerView rows = activity.findViewById(list);
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    static String shown(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Messages are stored Base64-encoded, so seeded messages are encoded the same way; the screens
     * are checked to show the decoded text. getBytes uses the platform default charset.
     */
    static String base64(String text) {
        return Base64.encodeToString(text.getBytes(), Base64.DEFAULT);
    }

    /** An author's profile, from their recipe's detail; the feed brings their recipe. */
    private PublicProfileActivity profile(String author) {
        // Seeds the author's public profile, whose counters 3, 5 and 7 are read back as "357", and
        // one created recipe keyed author-r.
        write("userspublic/" + author, new UserProfile("Ana", "users/" + author + ".jpg", "Cook", "3", "5", "7", "0", 1));
        write("usercreatedrecipes/" + author + "/" + author + "-r", true);
        FullRecipe recipe = new FullRecipe();
        // The recipe's name, description and all eight steps use one text with an empty English
        // part, which is enough to open the detail screen.
        LocalizedText none = new LocalizedText("", null, null, null, null, null);
        recipe.setRecipename(none);
        recipe.setDescription(none);
        recipe.setSteps(new RecipeSteps(none, none, none, none, none, none, none, none));
        recipe.setUsersource(author);
        recipe.setFullsize("recipes/k.jpg");
        // Switches to the favorites tab and idles, so that its fragment is attached before it is
        // looked up in main_container.
        main.<BottomNavigationView>findViewById(R.id.main_navigation).setSelectedItemId(R.id.navigation_favorites);
        ShadowLooper.idleMainLooper();
        ((FavoriteFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_container)).openRecipe(recipe, "k");
        // openRecipe starts the detail screen, which is taken as main's next intent; tapping the
        // author's name there then starts the public profile.
        RecipeDetailActivity detail = open(RecipeDetailActivity.class, next(main));
        detail.findViewById(R.id.detail_username).performClick();
        ShadowLooper.idleMainLooper();
        PublicProfileActivity profile = open(PublicProfileActivity.class, next(detail));
        // Hands the feed an item event for author-r directly, so the profile's recipe list holds
        // the one entry checked below.
        LatestRecipesFeed.getInstance().onItemEvent(0, author + "-r", new RecipeData(true), 0, -1);
        return profile;
    }

    @Test
    public void anAuthorsProfileShowsThemAndReopensTheirConversation() {
        PublicProfileActivity profile = profile("au1");
        View page = profile.getWindow().getDecorView();
        assertEquals("Ana", shown(page, R.id.public_profile_username));
        assertEquals("Cook", shown(page, R.id.public_profile_description));
        // Joining the three counters lets one assertion check 3, 5 and 7 in that order.
        assertEquals("357", shown(page, R.id.public_profile_created_recipes) + shown(page, R.id.public_profile_cooked_recipes)
                + shown(page, R.id.public_profile_favorites_recipes));
        // This only checks that some tag has been set on the image view.
        assertNotNull(profile.findViewById(R.id.public_profile_user_image).getTag());
        assertEquals(1, ((RecyclerView) profile.findViewById(R.id.public_profile_recipes)).getAdapter().getItemCount());

        // Creating the account signs it in, so the send action needs no sign-in dialog; the UID is
        // then read to build the conversation path.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("writer1@example.com", "secret1");
        String me = FirebaseAuth.getInstance().getUid();
        // An existing conversation c1 with au1 makes the send action reopen it, as the two extras
        // checked below show.
        write("userconversationsadvanced/" + me + "/c1", new UserNotice("au1", false));
        shadowOf(profile).clickMenuItem(R.id.public_profile_action_send);
        ShadowLooper.idleMainLooper();
        Intent messages = open(MessagesActivity.class, next(profile)).getIntent();
        assertEquals("c1", messages.getStringExtra(EXTRA_PREFIX + "conversation_key"));
        // The default of true makes a missing extra fail.
        assertFalse(messages.getBooleanExtra(EXTRA_PREFIX + "create_conversation_key", true));
    }

    @Test
    public void aUserNotSignedInSignsInBeforeWriting() {
        PublicProfileActivity profile = profile("au2");
        // With no user signed in, the send action shows a dialog, and its positive button leads to
        // the sign-in screen.
        shadowOf(profile).clickMenuItem(R.id.public_profile_action_send);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent signIn = next(profile);
        assertEquals(SignInActivity.class.getName(), signIn.getComponent().getClassName());
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("writer2@example.com", "secret1");
        // Once an account exists, answering the sign-in request with RESULT_OK makes the profile
        // go on to the messages screen with au2 as recipient.
        shadowOf(profile).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        MessagesActivity messages = open(MessagesActivity.class, next(profile));
        assertEquals("au2", messages.getIntent().getStringExtra(EXTRA_PREFIX + "recipe_user_key"));
    }

    private ConversationActivity conversations() {
        // The messages entry of the main menu opens the conversation list.
        shadowOf(main).clickMenuItem(R.id.main_menu_messages);
        return open(ConversationActivity.class, next(main));
    }

    @Test
    public void conversationsShowUnreadMarksAndATapReadsOne() {
        String me = FirebaseAuth.getInstance().getUid();
        write("userspublic/o2/nickname", "Cleo");
        // Seeds one conversation c2 with o2 holding one message, marked unread both on the
        // conversation and in unreadmessages.
        write("usermessagesadvanced/" + me + "/c2/m1", new UserMessage(1L, "o2", base64("Hi there")));
        write("userconversationsadvanced/" + me + "/c2", new UserNotice("o2", true));
        write("unreadmessages/" + me + "/c2", true);
        ConversationActivity conversations = conversations();
        // With a conversation present, the empty-state view stays hidden.
        assertEquals(View.GONE, conversations.findViewById(R.id.conversation_no_data_available).getVisibility());
        View row = row(conversations, R.id.conversation_list, 0);
        assertEquals("Cleo", shown(row, R.id.conversation_user_name));
        assertEquals("Hi there", shown(row, R.id.conversation_lastmessage_text));
        assertEquals(View.VISIBLE, row.findViewById(R.id.conversation_notification).getVisibility());

        // Tapping the row must set the conversation's unread flag to false, remove its
        // unreadmessages entry and open the conversation.
        row.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(false, Launch.value("userconversationsadvanced/" + me + "/c2/unread"));
        assertNull(Launch.value("unreadmessages/" + me + "/c2"));
        assertEquals("c2", next(conversations).getStringExtra(EXTRA_PREFIX + "conversation_key"));
        assertEquals(View.GONE, row(conversations, R.id.conversation_list, 0).findViewById(R.id.conversation_notification).getVisibility());

        // A new message marks it unread again; without the change animation the row's holder is bound again in place.
        conversations.<RecyclerView>findViewById(R.id.conversation_list).setItemAnimator(null);
        // A later unread flag on the same conversation must show the mark again on the row now
        // bound in place.
        write("userconversationsadvanced/" + me + "/c2/unread", true);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, row(conversations, R.id.conversation_list, 0).findViewById(R.id.conversation_notification).getVisibility());
    }

    @Test
    public void aNewConversationGoesToAUserWithAPublicProfile() {
        // Only o3 has a publicprofileformessages entry, so the chooser must list Dan alone and
        // leave out Eve.
        write("userspublic/o3/nickname", "Dan");
        write("userspublic/o4/nickname", "Eve");
        write("publicprofileformessages/o3", true);
        ConversationActivity conversations = conversations();
        // No conversations are seeded, so the empty-state view shows.
        assertEquals(View.VISIBLE, conversations.findViewById(R.id.conversation_no_data_available).getVisibility());
        conversations.findViewById(R.id.conversation_new_message).performClick();
        Intent pick = next(conversations);
        ChooseUserActivity chooser = open(ChooseUserActivity.class, pick);
        assertEquals(1, ((RecyclerView) chooser.findViewById(R.id.choose_user_userlist)).getAdapter().getItemCount());
        View dan = row(chooser, R.id.choose_user_userlist, 0);
        assertEquals("Dan", shown(dan, R.id.user_list_user_name));

        dan.performClick();
        // The chooser's result code and intent are passed to the conversation list by hand, which
        // then starts the messages screen for o3.
        shadowOf(conversations).receiveResult(pick, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        Intent messages = next(conversations);
        assertEquals("o3", open(MessagesActivity.class, messages).getIntent().getStringExtra(EXTRA_PREFIX + "recipe_user_key"));
        // create_conversation must be true here, unlike when an existing conversation is reopened.
        assertEquals(true, messages.getBooleanExtra(EXTRA_PREFIX + "create_conversation_key", false));
    }

    @Test
    public void messagesAreReadAndSentButNotEmpty() {
        String me = FirebaseAuth.getInstance().getUid();
        write("userspublic/o5/nickname", "Fay");
        write("usermessagesadvanced/" + me + "/c5/m1", new UserMessage(1L, "o5", base64("Hello")));
        write("userconversationsadvanced/" + me + "/c5", new UserNotice("o5", false));
        ConversationActivity conversations = conversations();
        row(conversations, R.id.conversation_list, 0).performClick();
        MessagesActivity messages = open(MessagesActivity.class, next(conversations));
        // The seeded message must be decoded and shown in the first row.
        assertEquals("Hello", shown(row(messages, R.id.message_list, 0), R.id.message_user_text));

        TextView field = messages.findViewById(R.id.send_message_text);
        View send = messages.findViewById(R.id.send_message_button);
        // The first click sends with an empty field; since the reply must land at position 1, the
        // empty send added no row.
        send.performClick();
        field.setText("Fine, you?");
        send.performClick();
        ShadowLooper.idleMainLooper();
        // Sending a message clears the field.
        assertEquals("", field.getText().toString());
        assertEquals("Fine, you?", shown(row(messages, R.id.message_list, 1), R.id.message_user_text));
    }
}

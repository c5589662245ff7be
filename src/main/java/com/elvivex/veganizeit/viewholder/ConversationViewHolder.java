/*
 * Fills one conversation row from two Firebase Realtime Database reads started in bind. The other
 * user's public profile supplies the name and avatar, and the newest message under the
 * conversation path supplies the preview text and a relative time. Each bind increments
 * bindGeneration, and both replies compare their captured generation with it, so a reply that
 * arrives after the holder was rebound is dropped. Profile replies are handed to the shared
 * userListener, and message replies are formatted through showTimestamp. Clicks and long clicks go
 * to the listener from setListener, which must be set before the first tap.
 */
package com.elvivex.veganizeit.viewholder;

import android.content.Context;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.elvivex.circularimageview.CircularImageView;
import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.glide.GlideApp;
import com.elvivex.veganizeit.model.UserMessage;
import com.elvivex.veganizeit.model.UserNotice;
import com.elvivex.veganizeit.model.UserProfile;
import com.bumptech.glide.signature.ObjectKey;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ConversationViewHolder extends RecyclerView.ViewHolder {
    private Context context;
    private CircularImageView avatar;
    private CircularImageView notificationIcon;
    private TextView nameText;
    private TextView lastMessageText;
    private TextView dateText;
    private ConversationClickListener listener;
    /**
     * Counts calls to bind, and async callbacks act only while their captured value still matches.
     * For example, a row bound to conversation A gets generation 1 and is then recycled to B,
     * which gets generation 2. A's late reply sees 1 ≠ 2 and does nothing.
     */
    private int bindGeneration;

    public ConversationViewHolder(View itemView) {
        super(itemView);

        avatar = itemView.findViewById(R.id.conversation_avatar);
        notificationIcon = itemView.findViewById(R.id.conversation_notification);
        nameText = itemView.findViewById(R.id.conversation_user_name);
        lastMessageText = itemView.findViewById(R.id.conversation_lastmessage_text);
        dateText = itemView.findViewById(R.id.conversation_date_text);

        context = itemView.getContext();

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position comes from getAdapterPosition(), which RecyclerView reports as
                // NO_POSITION (-1) while the item is being removed or awaits layout, so the
                // listener can receive -1.
                listener.onItemClick(view, getAdapterPosition());
            }
        });

        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                listener.onItemLongClick(view, getAdapterPosition());
                // Returning true consumes the long press, so no plain click follows it.
                return true;
            }
        });
    }

    /*
     * Instance of this interface is used to tell click actions in each item of the recycler view
     * */
    public interface ConversationClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    /**
     * This listener is shared by every profile lookup this holder starts. It leaves the row
     * untouched when the snapshot is null, fails its exists() check, or maps to a null profile. The
     * avatar is requested only when photoUrl is non-empty.
     */
    private ValueEventListener userListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            if (dataSnapshot != null && dataSnapshot.exists()) {
                UserProfile profile = dataSnapshot.getValue(UserProfile.class);
                if (profile != null) {
                    nameText.setText(profile.nickname);
                    if (profile.photoUrl != null && !profile.photoUrl.isEmpty()) {
                        StorageReference reference = FirebaseStorage.getInstance().getReference().child(profile.photoUrl);
                        GlideApp.with(context.getApplicationContext()).load(reference)
                                .withSignature(new ObjectKey(profile.profileimageversion))
                                .withDontAnimate()
                                .into(avatar);
                    }
                }
            }
        }

        // On a failed profile read the avatar is set to the default picture that bind already
        // placed, and the name view is not touched.
        @Override
        public void onCancelled(DatabaseError databaseError) {
            avatar.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.default_male_user));
        }
    };

    /**
     * Picks the largest unit the elapsed time reaches, from 5 days (432000000 ms) down to 1
     * second, and below one second shows a fixed phrase. A timestamp later than now gives a
     * negative difference and also lands in that last branch.
     */
    private void showTimestamp(UserMessage lastmessage, String locale) {
        String datetext;

        long now = Calendar.getInstance().getTimeInMillis();
        long then = lastmessage.getTimestamp();
        long ago = now - then; // in milliseconds

        // At five days or more, the message date is shown in the SHORT date style of new
        // Locale(locale) instead of a count.
        if (ago >= 432000000){ // More than 5 days, print calendar
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(lastmessage.getTimestamp());
            java.text.DateFormat format = DateFormat.getDateInstance(java.text.DateFormat.SHORT, new Locale(locale));
            datetext = format.format(cal.getTime());
        }
        else if (ago >= 86400000){ // Between 1 to 5 days, print days
            // Integer division truncates before rounding. For example, 250000000 ms (about 2.9
            // days) gives 250000000 / 86400000 = 2, and the text "2 " followed by the day_ago
            // string.
            datetext = String.valueOf(Math.round(ago/86400000)) + " " + context.getResources().getString(R.string.day_ago);
        }
        else if (ago >= 3600000) { //  Between 1 hour and 24 hours, print hours
            datetext = String.valueOf(Math.round(ago/3600000)) + " " + context.getResources().getString(R.string.hour_ago);
        }
        else if (ago >= 60000) { //  Between 1 minute and 60 minutes, print minutes
            datetext = String.valueOf(Math.round(ago/60000)) + " " + context.getResources().getString(R.string.minutes_ago);
        }
        else if (ago >= 1000) { //  Between 1 second and 60 seconds, print seconds
            // The same truncation applies to every unit, so 59999 ms shows "59" seconds rather
            // than one minute.
            datetext = String.valueOf(Math.round(ago/1000)) + " " + context.getResources().getString(R.string.seconds_ago);
        }
        else { // shorter than 1 second
            datetext = context.getResources().getString(R.string.a_moment_ago);
        }

        dateText.setText(datetext);
    }

    /**
     * notice controls the unread dot and whose profile is loaded, while userinvolved and userid
     * form the path usermessagesadvanced/<userinvolved>/<userid>. When notice is null, only the
     * avatar is reset and no read starts.
     */
    public void bind(UserNotice notice, String userid, String userinvolved, String locale){

        // Incremented before any read starts, so replies from every earlier bind already fail the
        // generation check.
        final int generation = ++bindGeneration;
        // Resetting the avatar first keeps a recycled row from showing the previous person's
        // picture while the profile loads or when it has no photo.
        avatar.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.default_male_user));

        if (notice != null) {
            if (!notice.isUnread()){
                notificationIcon.setVisibility(View.GONE);
            } else {
                notificationIcon.setVisibility(View.VISIBLE);
            }

            // A single-value listener fires once and then detaches, so later profile changes are
            // not reflected here. The wrapper forwards to userListener only while this bind is
            // current.
            FirebaseDatabase.getInstance().getReference("userspublic/" + notice.getUser()).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (generation == bindGeneration) userListener.onDataChange(dataSnapshot);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    if (generation == bindGeneration) userListener.onCancelled(databaseError);
                }
            });

            String collectionName = "usermessagesadvanced/" + userinvolved + "/" + userid;
            // limitToLast(1) returns at most one child, and the loop below keeps the last one it
            // sees.
            FirebaseDatabase.getInstance().getReference(collectionName).limitToLast(1).addListenerForSingleValueEvent(
                    new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (generation != bindGeneration) return;
                            if (dataSnapshot != null && dataSnapshot.exists()){
                                UserMessage last_message = null;
                                for (DataSnapshot last : dataSnapshot.getChildren()){
                                    last_message = last.getValue(UserMessage.class);
                                }
                                if (last_message != null){
                                    // Message bodies are stored Base64 encoded. Base64.decode
                                    // throws IllegalArgumentException on malformed input, and new
                                    // String(byte[]) uses the platform default charset.
                                    lastMessageText.setText(new String(Base64.decode(last_message.getMessage(), Base64.DEFAULT)));
                                    showTimestamp(last_message, locale);
                                }
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            if (generation != bindGeneration) return;
                            // A failed read clears both fields so the row does not keep a preview
                            // from an earlier binding.
                            lastMessageText.setText("");
                            dateText.setText("");
                        }
                    }
            );
        }
    }

    public void setListener(ConversationClickListener listener) {
        this.listener = listener;
    }
}

/*
 * Row holder for a comment: it shows the text, a relative or short-date age, and the author's
 * nickname and photo fetched from "userspublic/<user>". The constructor wires clicks on the
 * profile image to a CommentClickListener. bind resets the row, formats the age and starts two
 * one-shot database reads. bindGeneration lets those async replies tell whether the row has been
 * rebound in the meantime.
 */
package com.elvivex.veganizeit.viewholder;

import android.content.Context;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.elvivex.circularimageview.CircularImageView;
import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.glide.GlideApp;
import com.elvivex.veganizeit.model.Comment;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

public class CommentViewHolder extends RecyclerView.ViewHolder {

    private CircularImageView profileImage;
    private TextView nameView;
    private TextView commentText;
    private TextView dateText;
    private CommentClickListener listener;
    public Context context;
    /**
     * Incremented on each bind. A reply only updates the row if the generation it captured still
     * equals this value.
     */
    private int bindGeneration;

    public CommentViewHolder(View itemView) {
        super(itemView);
        profileImage = (CircularImageView) itemView.findViewById(R.id.comment_profile_image);
        nameView = (TextView) itemView.findViewById(R.id.comment_user_name);
        commentText = (TextView) itemView.findViewById(R.id.comment_user_text);
        dateText = (TextView) itemView.findViewById(R.id.comment_date_text);

        context = itemView.getContext();

        // Only the profile image reacts to clicks, and setListener must have run first because the
        // listener is used unchecked.
        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(v, getAdapterPosition());
            }
        });

        profileImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onItemLongClick(v, getAdapterPosition());
                return true;
            }
        });
    }

    public void setListener(CommentClickListener listener) {
        this.listener = listener;
    }

    public void bind(Comment comment, String language) {
        final int generation = ++bindGeneration;
        // Name and picture are reset before the async reads, so a recycled row doesn't keep
        // showing the previous author.
        nameView.setText("");
        profileImage.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.default_male_user));
        commentText.setText(comment.getCommenttext());
        StringBuilder builder = new StringBuilder();

        // The comment's age in milliseconds. A timestamp in the future gives a negative value and
        // lands in the a_moment_ago branch.
        long diff = Calendar.getInstance().getTimeInMillis() - comment.getTimestamp();

        // Five days or more shows a short date in the given language's locale. Younger ages use
        // the largest whole unit that fits.
        if (diff >= 5 * DateUtils.DAY_IN_MILLIS) {
            Calendar calendarItem = Calendar.getInstance();
            calendarItem.setTimeInMillis(comment.getTimestamp());
            DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, new Locale(language));
            String dateItem = df.format(calendarItem.getTime());
            builder.append(dateItem);
        } else if (diff >= DateUtils.DAY_IN_MILLIS) {
            // The long division truncates before Math.round runs, so 47 hours gives "1" day and 3
            // h 50 min gives "3" hours.
            builder.append(String.valueOf(Math.round(diff / DateUtils.DAY_IN_MILLIS)));
            builder.append(" ").append(context.getResources().getString(R.string.day_ago));
        } else if (diff >= DateUtils.HOUR_IN_MILLIS) {
            builder.append(String.valueOf(Math.round(diff / DateUtils.HOUR_IN_MILLIS)));
            builder.append(" ").append(context.getResources().getString(R.string.hour_ago));
        } else if (diff >= DateUtils.MINUTE_IN_MILLIS) {
            builder.append(String.valueOf(Math.round(diff / DateUtils.MINUTE_IN_MILLIS)));
            builder.append(" ").append(context.getResources().getString(R.string.minutes_ago));
        } else if (diff >= DateUtils.SECOND_IN_MILLIS) {
            builder.append(String.valueOf(Math.round(diff / DateUtils.SECOND_IN_MILLIS)));
            builder.append(" ").append(context.getResources().getString(R.string.seconds_ago));
        } else {
            builder.append(context.getResources().getString(R.string.a_moment_ago));
        }

        dateText.setText(builder.toString());

        // Nickname and photo are read on every bind and set when the replies arrive. A missing or
        // null nickname, or a read error, leaves the name empty. Replies from an earlier bind are
        // ignored.
        FirebaseDatabase.getInstance().getReference("userspublic/" + comment.getUser() + "/nickname").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (generation == bindGeneration && dataSnapshot != null && dataSnapshot.exists()) {
                    String nickname = dataSnapshot.getValue(String.class);
                    if (nickname != null) {
                        nameView.setText(nickname);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        FirebaseDatabase.getInstance().getReference("userspublic/" + comment.getUser() + "/photoUrl").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (generation == bindGeneration && dataSnapshot != null && dataSnapshot.exists()) {
                    String photoUrl = dataSnapshot.getValue(String.class);
                    if (photoUrl != null && !photoUrl.isEmpty()) {
                        // The photo value is a path below the storage root. An empty or missing
                        // value keeps the default drawable set at the start of bind.
                        StorageReference reference = FirebaseStorage.getInstance().getReference().child(photoUrl);
                        GlideApp.with(context.getApplicationContext()).load(reference)
                                .withDontAnimate()
                                .into(profileImage);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Receives clicks and long clicks on an item.
     */
    public interface CommentClickListener {

        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);

    }

}

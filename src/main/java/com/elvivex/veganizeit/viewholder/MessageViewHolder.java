/*
 * Renders one chat message by decoding its Base64 text into the body view and choosing the avatar
 * state from chat_message.verifyIfUser(userid). When that returns false, the default avatar is
 * placed and then replaced by the Firebase Storage photo if competent has one. When it returns
 * true, the avatar is hidden. The name view is hidden in both cases.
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
import com.elvivex.veganizeit.model.UserProfile;
import com.bumptech.glide.signature.ObjectKey;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

public class MessageViewHolder extends RecyclerView.ViewHolder {
    private Context context;
    private CircularImageView profileImage;
    private TextView userName;
    private TextView messageText;

    public MessageViewHolder(View itemView) {
        super(itemView);
        profileImage = itemView.findViewById(R.id.message_profile_image);
        userName = itemView.findViewById(R.id.message_user);
        messageText = itemView.findViewById(R.id.message_user_text);
        context = itemView.getContext();
    }

    public void bind(UserMessage chat_message, String userid, UserProfile competent){
        // new String(byte[]) uses the platform default charset, and malformed Base64 makes decode
        // throw IllegalArgumentException.
        String message = new String(Base64.decode(chat_message.getMessage(), Base64.DEFAULT));
        messageText.setText(message);
        if (!chat_message.verifyIfUser(userid)) { // This is for the other user, thus it should be shown
            userName.setVisibility(View.GONE);
            profileImage.setVisibility(View.VISIBLE);
            // Setting the default first keeps a recycled row from showing another sender's photo
            // while loading, or when competent has no photo.
            profileImage.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.default_male_user));
            // The ObjectKey signature on profileimageversion makes Glide treat a new version as a
            // separate cache entry, so an updated photo at the same path is fetched again.
            if (competent != null && competent.photoUrl != null && !competent.photoUrl.isEmpty()) {
                StorageReference photoref = FirebaseStorage.getInstance().getReference().child(competent.photoUrl);
                GlideApp.with(context.getApplicationContext()).load(photoref)
                        .withSignature(new ObjectKey(competent.profileimageversion))
                        .withDontAnimate()
                        .into(profileImage);
            }
        }
        else { // Message for this user
            profileImage.setVisibility(View.GONE);
            userName.setVisibility(View.GONE);
        }
    }
}

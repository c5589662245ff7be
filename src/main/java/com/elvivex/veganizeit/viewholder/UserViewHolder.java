/*
 * Shows one user in a list with a nickname and an avatar. Taps and long presses on the whole row
 * go to a UserListener with the adapter position, which must be set through setListener first.
 * bind loads the avatar from Firebase Storage only when a path condition holds and otherwise shows
 * a bundled default picture.
 */
package com.elvivex.veganizeit.viewholder;

import android.content.Context;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.elvivex.circularimageview.CircularImageView;
import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.glide.GlideApp;
import com.elvivex.veganizeit.model.UserProfile;
import com.bumptech.glide.signature.ObjectKey;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

public class UserViewHolder extends RecyclerView.ViewHolder {
    private UserListener listener;
    private TextView userName;
    private CircularImageView avatar;
    private Context context;

    public UserViewHolder(View itemView) {
        super(itemView);

        avatar = (CircularImageView) itemView.findViewById(R.id.user_list_avatar);
        userName = (TextView) itemView.findViewById(R.id.user_list_user_name);

        context = itemView.getContext();

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(v, getAdapterPosition());
            }
        });

        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                listener.onItemLongClick(v, getAdapterPosition());
                // Returning true consumes the long press so no click follows it.
                return true;
            }
        });

    }

    public void bind(UserProfile userprofile, String ownUserId) {

        // The stored photo is used only when its path is non-empty and contains the id passed as
        // ownUserId; every other profile gets the default avatar.
        if (userprofile.photoUrl != null && !userprofile.photoUrl.isEmpty() &&
                userprofile.photoUrl.contains(ownUserId)) {

            FirebaseStorage storage = FirebaseStorage.getInstance();
            StorageReference pathReference = storage.getReference().child(userprofile.photoUrl);

            // profileimageversion is the Glide cache signature, so a raised version fetches the
            // new picture instead of reusing the cached one for the same path.
            GlideApp.with(context.getApplicationContext())
                    .load(pathReference)
                    .withDontAnimate()
                    .withSignature(new ObjectKey(Integer.valueOf(userprofile.profileimageversion)))
                    .into(avatar);

        } else {
            avatar.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.default_male_user));
        }

        userName.setText(userprofile.nickname);



    }


    public void setListener(UserListener listener) {
        this.listener = listener;
    }

    public interface UserListener {

        void onItemClick(View v, int pos);
        void onItemLongClick(View v, int pos);

    }


}

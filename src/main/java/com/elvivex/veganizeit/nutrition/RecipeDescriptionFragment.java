package com.elvivex.veganizeit.nutrition;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvivex.circularimageview.CircularImageView;
import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.application.ThisApp;
import com.elvivex.veganizeit.context.LocaleHelper;
import com.elvivex.veganizeit.glide.GlideApp;
import com.elvivex.veganizeit.model.FullRecipe;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

/**
 * The recipe comes from the ThisApp cache and its key from the arguments. The author name, author
 * photo and last comment each come from a separate Realtime Database read. The listeners stored in
 * fields are released in onDestroyView().
 */
public class RecipeDescriptionFragment extends Fragment implements View.OnClickListener
{
    /*
    * The first tab of the Recipe ViewPager
    * Show an overview of the recipe
    *    - Recipe image and title
    *    - Author of the recipe
    *    - Last comment
    *    - Source url
    *    - Description of the recipe
    */

    private String recipeKey;
    private FullRecipe recipe;
    private String locale;

    //Comments views
    private TextView commentsCountText;
    private TextView usernameText;
    private CircularImageView profileImageView;
    private TextView lastCommentText;

    //Listeners implemented by the host activity
    public CommentsClickListener commentsListener;
    public ProfileClickListener profileListener;

    //Firebase persistence
    private Query commentsQuery;
    private Query nicknameRef;
    private Query photoRef;

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        recipeKey = null;
        commentsValueListener = null;

        ThisApp.getRefWatcher(getActivity()).watch(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_recipe_detail_description, container, false);

        ImageView recipeMainImage = view.findViewById(R.id.detail_recipe_image);
        profileImageView = view.findViewById(R.id.detail_profile_image);
        usernameText = view.findViewById(R.id.detail_username);
        TextView recipeNameText = view.findViewById(R.id.detail_recipe_title);
        lastCommentText = view.findViewById(R.id.last_comment_text);
        commentsCountText = view.findViewById(R.id.detail_comments);
        TextView recipeSourceUrl = view.findViewById(R.id.source_url_text);
        TextView titleRecipeSourceUrl = view.findViewById(R.id.fragment_description_source_url_title);
        TextView recipeDescription =  view.findViewById(R.id.detail_description_text);

        //get the recipe to retrieve information
        recipe = ((ThisApp) getActivity().getApplication()).getCachedRecipe();
        //get the locale used to get the right translation of the recipe
        locale = ((ThisApp) getActivity().getApplication()).getLocale();

        final Context context = getActivity().getApplicationContext();

        //check host activity aliveness
        if(getActivity() != null && isAdded())
        {
            //resize the photo to keep its ratio
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)recipeMainImage.getLayoutParams();
            // The (int) cast binds to the margin before it is doubled. A 1080 px wide screen with
            // a 16 px margin gives 1080 - 32 = 1048 px.
            float width = getActivity().getResources().getDisplayMetrics().widthPixels - (int) getResources().getDimension(R.dimen.activity_horizontal_margin) * 2;
            // Height is 0.6 of the width, a 5:3 frame. 1048 px wide gives 628.8, which is
            // truncated to 628 px high.
            params.height = (int) (width * 0.6);
            params.width = (int) width;
            recipeMainImage.setLayoutParams(params);

            //avoid NPE if recipe == null
            if(recipe != null)
            {
                //get the relevant StorageReference to download the Image from Google Firebase
                StorageReference storageRef = FirebaseStorage.getInstance().getReference().child(recipe.getFullsize());
                //get the correct locale to show the right translation on the UI
                recipeNameText.setText(recipe.getRecipename().retrieveLocaleValue(locale));
                //show the recipe image
                GlideApp.with(context)
                        .load(storageRef)
                        .withDontAnimate()
                        .withSignature(new com.bumptech.glide.signature.ObjectKey(Integer.valueOf(recipe.getPhotoversion())))
                        .into(recipeMainImage);
            }

        }

        //get and show the username and his profile picture
        if(recipe != null)
        {
            // Get the user's public data (photoUrl and nickname) in the Firebase Realtime Database
            nicknameRef = FirebaseDatabase.getInstance().getReference("userspublic/"+recipe.getUsersource()+"/nickname");
            photoRef = FirebaseDatabase.getInstance().getReference("userspublic/"+recipe.getUsersource()+"/photoUrl");
            nicknameRef.addValueEventListener(usernameValueListener);
            photoRef.addValueEventListener(photoValueListener);

            //modify the description to get the right locale
            recipeDescription.setText(recipe.getDescription().retrieveLocaleValue(locale));
        }

        //add an onClickListener for each interface
        commentsCountText.setOnClickListener(this);
        profileImageView.setOnClickListener(this);
        recipeSourceUrl.setOnClickListener(this);
        usernameText.setOnClickListener(this);

        //Comments Presets
        commentsCountText.setText(getString(R.string.comment_the_recipe));
        lastCommentText.setVisibility(View.GONE);

        //check the recipe url source
        if (recipe != null && recipe.getSourceUrl() != null && !recipe.getSourceUrl().isEmpty()
                && (recipe.getSourceUrl().contains("www") || recipe.getSourceUrl().contains("http")))
        {
            String url = recipe.getSourceUrl();
            recipeSourceUrl.setText(url);
        } else
        {
            recipeSourceUrl.setVisibility(View.GONE);
            titleRecipeSourceUrl.setVisibility(View.GONE);
        }

        // Limit the query on the comments of the recipe to a single comment
        commentsQuery = FirebaseDatabase.getInstance().getReference("recipescomments/"+recipeKey).limitToLast(1);

        // Add the query as Listener
        commentsQuery.addValueEventListener(commentsValueListener);

        return view;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // A host that does not implement both interfaces only gets the exception logged. The
        // listener fields then stay null instead of the attach failing.
        try
        {
            // Calls ensure that the interfaces have implemented the callback
            commentsListener = (CommentsClickListener) getActivity();
            profileListener = (ProfileClickListener) getActivity();
        }
        catch (ClassCastException e)
        {
            Crashlytics.logException(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //Retrieve the key of the recipe
        recipeKey = getArguments().getString("com.elvivex.veganizeit.keyrefrecipe");
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        commentsListener = null;
        profileListener = null;
    }

    /**
     * Detaches the three stored listeners from the queries they were added to, then drops the
     * queries and the views those listeners write to.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        ///Comments
        if(commentsQuery != null)
        {
            commentsQuery.removeEventListener(commentsValueListener);
        }
        // Remove query
        commentsQuery = null;
        lastCommentText = null;
        commentsCountText = null;

        //Username and Photo
        if(nicknameRef != null)
        {
            nicknameRef.removeEventListener(usernameValueListener);
        }
        nicknameRef = null;
        if(photoRef != null)
        {
            photoRef.removeEventListener(photoValueListener);
        }
        photoRef = null;
        usernameText = null;
        profileImageView = null;
    }

    /*
    * Send the clicks on the comments and on the author to the host activity,
    * or open the source url
    */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.detail_comments:
                commentsListener.onCommentsClick();
                break;
            // The username and the profile image lead to the same callback.
            case R.id.detail_username:
                profileListener.onProfileClick();
                break;
            case R.id.detail_profile_image:
                profileListener.onProfileClick();
                break;
            case R.id.source_url_text:
                Intent sourceIntent;
                Uri webpage;

                //check the syntax before sending the intent
                if(recipe.getSourceUrl().contains("http"))
                {
                    webpage = Uri.parse(recipe.getSourceUrl());
                } else
                {
                    webpage = Uri.parse("http://"+recipe.getSourceUrl());
                }
                sourceIntent = new Intent(Intent.ACTION_VIEW, webpage);

                // Starting a view intent that nothing can handle throws ActivityNotFoundException,
                // so the intent is passed on only when the package manager resolves a handler.
                if (sourceIntent.resolveActivity(getActivity().getPackageManager()) != null)
                {
                    startActivity(sourceIntent);
                }

                break;
            default:
                break;
        }
    }

    /*
    * Implemented in the host activity to handle the click on the comments
    */
    public interface CommentsClickListener
    {
        void onCommentsClick();
    }

    /*
    * Implemented in the host activity to handle the click
    * on the user picture or on his name
    */
    public interface ProfileClickListener
    {
        void onProfileClick();
    }

    // Handles and defines Firebase persistence listener
    /*
    * Get and show the last comment
    */
    ValueEventListener commentsValueListener = new ValueEventListener()
    {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot)
        {
            // Check if the query result has valid data
            if(getActivity() != null && isAdded())
            {
                // The query is limited to one child, so the first child is the only one.
                if (dataSnapshot != null && dataSnapshot.exists() && dataSnapshot.getChildren() != null)
                {
                    // Get the Datasnapshot of the unique child
                    DataSnapshot comment = dataSnapshot.getChildren().iterator().next();

                    // Check tha simple results
                    if(comment != null && comment.child("user") != null && comment.child("user").exists()
                            && comment.child("commenttext") != null && comment.child("commenttext").exists())
                    {
                        // Get the last commenter UID and the last comment
                        final String user = comment.child("user").getValue(String.class);
                        final String lastComment = comment.child("commenttext").getValue(String.class);

                        // Both values are needed to show anything. If either is missing, the
                        // presets from onCreateView stay.
                        if (user != null && lastComment != null)
                        {
                            // Get the user's nickname
                            Query userRef = FirebaseDatabase.getInstance()
                                    .getReference("userspublic/" + user + "/nickname");
                            // Create the listener
                            userRef.addListenerForSingleValueEvent(new ValueEventListener()
                        {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot)
                            {
                                // Repeats the outer check, because this callback runs separately
                                // from the outer one.
                                if(getActivity() != null && isAdded())
                                {
                                    if (dataSnapshot != null && dataSnapshot.exists() && dataSnapshot.getValue(String.class) != null)
                                    {

                                        //show the last comment
                                        commentsCountText
                                                .setText(RecipeDescriptionFragment.this.getString(R.string.comments_all));
                                        lastCommentText.setVisibility(View.VISIBLE);

                                        // append adds to the current text, so the text is reset
                                        // first. Without this, a second callback would show two
                                        // comments one after the other.
                                        lastCommentText.setText("");
                                        //get the last commenter nickname and set is bold as a title
                                        SpannableString nickname = new SpannableString(dataSnapshot
                                                .getValue(String.class));
                                        // Bold covers only the nickname, from 0 to its length. The
                                        // ": " and the comment text are appended after it, outside
                                        // the span.
                                        nickname.setSpan(new StyleSpan(Typeface.BOLD), 0, nickname
                                                .length(), 0);
                                        lastCommentText.append(nickname);
                                        //append ":"
                                        lastCommentText.append(": ");
                                        //append the last comment text
                                        lastCommentText.append(lastComment);
                                    }
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError)
                            {
                            }
                        });
                        }
                    }
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError)
        {
        }
    };

    /*
    * Get the user's nickname to show on the UI
    */
    ValueEventListener usernameValueListener = new ValueEventListener()
    {

        @Override
        public void onDataChange(DataSnapshot dataSnapshot)
        {
            if (getActivity() != null && isAdded())
            {
                if (dataSnapshot != null && dataSnapshot.exists() && dataSnapshot
                        .getValue(String.class) != null)
                {
                    //Change the locale to match the device locale
                    Context mContext = LocaleHelper.applyDeviceLocale(getActivity());
                    Resources resources = mContext.getResources();
                    //set the user nickname in bold before the title
                    SpannableString username = new SpannableString(dataSnapshot
                            .getValue(String.class));
                    username.setSpan(new StyleSpan(Typeface.BOLD), 0, username.length(), 0);
                    usernameText.setText("");
                    usernameText.append(username);
                    usernameText.append(" ");
                    usernameText.append(resources.getString(R.string.user_propose_recipe_title));
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError)
        {
        }
    };

    /*
    * Get the user's public reference to his photo : photoRef
    * We will get this reference to download the photo and show it on the UI
    */
    ValueEventListener photoValueListener = new ValueEventListener()
    {

        @Override
        public void onDataChange(DataSnapshot dataSnapshot)
        {
            if (getActivity() != null && isAdded())
            {
                // Check if the query result has valid data
                if (dataSnapshot != null && dataSnapshot.exists())
                {
                    final String photoRef = dataSnapshot.getValue(String.class);
                    // A missing or empty photo path leaves profileImageView as laid out. Only a
                    // non-empty path is turned into a storage reference.
                    if(photoRef != null && !photoRef.isEmpty())
                    {
                        StorageReference storageRef = FirebaseStorage.getInstance().getReference().child(photoRef);
                        GlideApp
                                .with(getActivity().getApplicationContext()).load(storageRef).withDontAnimate()
                                .into(profileImageView);
                    }
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError)
        {
        }
    };
}

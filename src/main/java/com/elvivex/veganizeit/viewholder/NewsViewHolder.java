/*
 * Binds one news entry. The title and short description are chosen by a three-letter language
 * code, the date is shown as stored, and the icon is chosen by the entry's type string. Taps on
 * the row go to clickListener and taps on the delete button go to deleteListener, and each must be
 * set before its control is used. Both listener fields and all views are public, so an adapter can
 * also assign them directly instead of through the setters.
 */
package com.elvivex.veganizeit.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.model.NewsItem;

public class NewsViewHolder extends RecyclerView.ViewHolder {

    public NewsClickListener clickListener;
    public NewsClickListener deleteListener;
    public ImageView iconType;
    public ImageButton deleteButton;
    public TextView titleText;
    public TextView dateText;
    public TextView shortDescriptionText;

    public NewsViewHolder(View itemView) {
        super(itemView);

        iconType = itemView.findViewById(R.id.news_item_icon_type_news);
        deleteButton = itemView.findViewById(R.id.news_item_delete_news);
        titleText = itemView.findViewById(R.id.news_item_text_title);
        dateText = itemView.findViewById(R.id.news_item_text_date);
        shortDescriptionText = itemView.findViewById(R.id.news_item_text_short_description);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position comes from getAdapterPosition(), which can be NO_POSITION (-1)
                // while the item is being removed or awaits layout.
                clickListener.onItemClick(view, getAdapterPosition());
            }
        });
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                clickListener.onItemLongClick(view, getAdapterPosition());
                return true;
            }
        });
        // The delete button has its own listeners, so a tap on it reaches deleteListener rather
        // than the row's clickListener.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteListener.onItemClick(view, getAdapterPosition());
            }
        });
        deleteButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                deleteListener.onItemLongClick(view, getAdapterPosition());
                return true;
            }
        });
    }

    public void setClickListener(NewsClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setDeleteListener(NewsClickListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /*
     * Instance of this interface is used to tell click actions in each item of the recycler view
     * */
    public interface NewsClickListener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }

    /**
     * locale and news.typenews must be non-null, since both are read with equalsIgnoreCase.
     * Because matching ignores case, "ENG" and "eng" behave alike.
     */
    public void bind(String locale, NewsItem news){
        // Codes are compared as whole strings, so a two-letter code such as "en" or a tag such as
        // "en-US" matches no branch and reaches the English fallback.
        if (locale.equalsIgnoreCase("eng")) {
            titleText.setText(news.titlenews.getEnglish());
            shortDescriptionText.setText(news.shortdescriptionnews.getEnglish());
        }
        else if (locale.equalsIgnoreCase("spa")){
            titleText.setText(news.titlenews.getSpanish());
            shortDescriptionText.setText(news.shortdescriptionnews.getSpanish());
        }
        else if (locale.equalsIgnoreCase("fre") || locale.equalsIgnoreCase("fra")){
            titleText.setText(news.titlenews.getFrench());
            shortDescriptionText.setText(news.shortdescriptionnews.getFrench());
        }
        else if (locale.equalsIgnoreCase("ita")){
            titleText.setText(news.titlenews.getItalian());
            shortDescriptionText.setText(news.shortdescriptionnews.getItalian());
        }
        else if (locale.equalsIgnoreCase("por")){
            titleText.setText(news.titlenews.getPortuguese());
            shortDescriptionText.setText(news.shortdescriptionnews.getPortuguese());
        }
        else if (locale.equalsIgnoreCase("ger") || locale.equalsIgnoreCase("deu")){
            titleText.setText(news.titlenews.getGerman());
            shortDescriptionText.setText(news.shortdescriptionnews.getGerman());
        }
        else {
            titleText.setText(news.titlenews.getEnglish());
            shortDescriptionText.setText(news.shortdescriptionnews.getEnglish());
        }

        // datenews is shown verbatim, with no formatting or locale handling.
        dateText.setText(news.datenews);

        // A type that matches none of the branches leaves iconType showing whatever image it
        // already holds.
        if (news.typenews.equalsIgnoreCase("admin")){
            iconType.setImageResource(R.drawable.ic_news_admin);
        }
        else if (news.typenews.equalsIgnoreCase("update")){
            iconType.setImageResource(R.drawable.ic_news_newreleases);
        }
        else if (news.typenews.equalsIgnoreCase("error")){
            iconType.setImageResource(R.drawable.ic_news_error);
        }
        else if (news.typenews.equalsIgnoreCase("maintenance")){
            iconType.setImageResource(R.drawable.ic_news_maintenance);
        }
        else if (news.typenews.equalsIgnoreCase("coin")){
            iconType.setImageResource(R.drawable.ic_news_coins);
        }
        else if (news.typenews.equalsIgnoreCase("comment")){
            iconType.setImageResource(R.drawable.ic_news_comments);
        }
        else if (news.typenews.equalsIgnoreCase("badge")){
            iconType.setImageResource(R.drawable.ic_news_badge);
        }
        else if (news.typenews.equalsIgnoreCase("favoris")){
            iconType.setImageResource(R.drawable.ic_news_favorite);
        }
        else if (news.typenews.equalsIgnoreCase("buycontent")){
            iconType.setImageResource(R.drawable.ic_news_content);
        }
        else if (news.typenews.equalsIgnoreCase("freecontent")){
            // "freecontent", "recipecreated" and "newuser" reuse the same icon as "update".
            iconType.setImageResource(R.drawable.ic_news_newreleases);
        }
        else if (news.typenews.equalsIgnoreCase("recipecreated")){
            iconType.setImageResource(R.drawable.ic_news_newreleases);
        }
        else if (news.typenews.equalsIgnoreCase("newuser")){
            iconType.setImageResource(R.drawable.ic_news_newreleases);
        }
    }
}

/*
 * Shows one news item's title and description, passed in as intent extras by the activity that
 * starts it, and finishes when the close button is tapped. The views and strings are set in
 * onCreate and cleared in onDestroy.
 */
package com.elvivex.veganizeit.utilities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.context.LocaleHelper;

/**
 * Purpose: Shows the description of a particular news item,
 * expansion of the news feed
 */

public class NewsDetailActivity extends AppCompatActivity implements View.OnClickListener {

  //data
  private String title;
  private String description;

  //views
  private TextView titleView;
  private TextView descriptionView;
  private Button closeButton;

  //============================================================================================
  //activity's life cycle

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(LocaleHelper.applyDeviceLocale(base));
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.activity_news_detail_close) finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_news_detail);

    //retrieve data
    Intent intent = getIntent();
    // Both keys are read with getStringExtra, which returns null when the extra was not supplied.
    title = intent.getStringExtra("com.elvivex.veganizeitnews_detail_title_key");
    description = intent.getStringExtra("com.elvivex.veganizeitnews_detail_description_key");

    //get views
    titleView = (TextView) findViewById(R.id.activity_news_detail_title);
    descriptionView = (TextView) findViewById(R.id.activity_news_detail_description);
    closeButton = (Button) findViewById(R.id.activity_news_detail_close);

    //set up views
    closeButton.setOnClickListener(this);
    titleView.setText(title);
    descriptionView.setText(description);
  }

  /**
   * Purpose: release memory
   */
  @Override
  public void onDestroy() {
    // The references are cleared after super.onDestroy, so nothing in this activity uses them
    // again.
    super.onDestroy();

    //release resources
    titleView = null;
    descriptionView = null;
    closeButton = null;
    title=null;
    description=null;
  }
}

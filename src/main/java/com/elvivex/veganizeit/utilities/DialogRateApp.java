/*
 * Presents a star rating prompt and sends the choice back to the activity that started it. Tapping
 * a star fills that star and every star before it with the filled icon, then 80 ms later returns
 * RESULT_OK with the star count under the rating key and finishes. The later and never buttons
 * return RESULT_OK with 300 or 400 under the same key, so the caller can tell them apart from
 * ratings 1 to 5. The back button returns RESULT_CANCELED with no extra. One click listener
 * dispatches all seven buttons by view id.
 */
package com.elvivex.veganizeit.utilities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.context.LocaleHelper;

/**
 * Purpose: Displays the user a dialog to rate the app, sending the result
 * back to the parent activity
 */

public class DialogRateApp extends AppCompatActivity implements View.OnClickListener {

  //rating stars
  private void showRating(final int value) {

    // Case n fills stars one through n; for example, 3 fills the first three and leaves four and
    // five unchanged. A value outside 1 to 5 fills none but still posts the result.
    switch (value) {
      case 1:
        ((ImageButton) findViewById(R.id.dialog_rate_app_one_star)).
            setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_star));
        break;

      case 2:
        ((ImageButton) findViewById(R.id.dialog_rate_app_one_star)).
            setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_star));
        ((ImageButton) findViewById(R.id.dialog_rate_app_two_star)).
            setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_star));
        break;

      case 3:
        ((ImageButton) findViewById(R.id.dialog_rate_app_one_star)).
            setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_star));
        ((ImageButton) findViewById(R.id.dialog_rate_app_two_star)).
            setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_star));
        ((ImageButton) findViewById(R.id.dialog_rate_app_three_star)).
            setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_star));
        break;

      case 4:
        ((ImageButton) findViewById(R.id.dialog_rate_app_one_star)).
            setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_star));
        ((ImageButton) findViewById(R.id.dialog_rate_app_two_star)).
            setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_star));
        ((ImageButton) findViewById(R.id.dialog_rate_app_three_star)).
            setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_star));
        ((ImageButton) findViewById(R.id.dialog_rate_app_four_star)).
            setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_star));
        break;

      case 5:
        ((ImageButton) findViewById(R.id.dialog_rate_app_one_star)).
            setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_star));
        ((ImageButton) findViewById(R.id.dialog_rate_app_two_star)).
            setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_star));
        ((ImageButton) findViewById(R.id.dialog_rate_app_three_star)).
            setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_star));
        ((ImageButton) findViewById(R.id.dialog_rate_app_four_star)).
            setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_star));
        ((ImageButton) findViewById(R.id.dialog_rate_app_five_star)).
            setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_star));
        break;
    }

    //wait 80ms to show the ratings and then send the result
    (new Handler()).postDelayed(new Runnable() {
      @Override
      public void run() {
        // The Handler is created on the main thread, since clicks arrive there, so this runs on
        // the main thread after the delay. The delay gives the filled stars time to be drawn
        // before the activity closes.
        Intent returnIntent = new Intent();
        // The raw star count, 1 to 5, is the result value.
        returnIntent.putExtra("com.elvivex.veganizeitrate_app_result_key", value);
        setResult(AppCompatActivity.RESULT_OK, returnIntent);
        // Finishing here delivers the result set just above to the caller.
        finish();
      }
    }, 80);
  }

  //send the "rate later" result
  private void sendLaterResult() {
    Intent returnIntent = new Intent();
    // 300 lies outside the star range, so the caller can read it as "ask again later".
    returnIntent.putExtra("com.elvivex.veganizeitrate_app_result_key", 300);
    setResult(AppCompatActivity.RESULT_OK, returnIntent);
    finish();
  }

  //send the "never rate" result
  private void sendNeverResult() {
    Intent returnIntent = new Intent();
    // 400 is the "never" code; like 300, it cannot be confused with a star count.
    returnIntent.putExtra("com.elvivex.veganizeitrate_app_result_key", 400);
    setResult(AppCompatActivity.RESULT_OK, returnIntent);
    finish();
  }

  //============================================================================================
  //activity's life cycle

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(LocaleHelper.applyDeviceLocale(base));
  }

  @Override
  public void onBackPressed() {
    //send cancel rating code

    Intent returnIntent = new Intent();

    // The intent has no rating extra, so the caller should check the result code before reading
    // the key.
    setResult(AppCompatActivity.RESULT_CANCELED, returnIntent);
    finish();
  }

  @Override
  public void onClick(View v) {
    // Every button shares this listener; the view id picks the action, and unknown ids do nothing.
    switch (v.getId()) {
      case R.id.dialog_rate_app_one_star:
        showRating(1);
        break;

      case R.id.dialog_rate_app_two_star:
        showRating(2);
        break;

      case R.id.dialog_rate_app_three_star:
        showRating(3);
        break;

      case R.id.dialog_rate_app_four_star:
        showRating(4);
        break;

      case R.id.dialog_rate_app_five_star:
        showRating(5);
        break;

      case R.id.dialog_rate_app_later:
        sendLaterResult();
        break;

      case R.id.dialog_rate_app_never:
        sendNeverResult();
        break;

      default:

        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.dialog_rate_app_stars);
    // The dialog is fixed to portrait.
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    //get views
    ImageButton startOne = (ImageButton) findViewById(R.id.dialog_rate_app_one_star);
    ImageButton startTwo = (ImageButton) findViewById(R.id.dialog_rate_app_two_star);
    ImageButton startThree = (ImageButton) findViewById(R.id.dialog_rate_app_three_star);
    ImageButton startFour = (ImageButton) findViewById(R.id.dialog_rate_app_four_star);
    ImageButton startFive = (ImageButton) findViewById(R.id.dialog_rate_app_five_star);
    Button rateLater = (Button) findViewById(R.id.dialog_rate_app_later);
    Button noRate = (Button) findViewById(R.id.dialog_rate_app_never);

    // All seven views send clicks to this activity's onClick.
    startOne.setOnClickListener(this);
    startTwo.setOnClickListener(this);
    startThree.setOnClickListener(this);
    startFour.setOnClickListener(this);
    startFive.setOnClickListener(this);
    rateLater.setOnClickListener(this);
    noRate.setOnClickListener(this);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

}

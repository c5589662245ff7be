/*
 * Shows one web page full screen: the launching intent supplies the page URL and the action bar
 * title as string extras, and the WebView loads that URL once in onCreate. The up arrow closes the
 * screen.
 */
package com.elvivex.veganizeit.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.WebView;

import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.context.LocaleHelper;

public class WebViewActivity extends AppCompatActivity {

    private String title;
    private String url;

    @Override
    protected void attachBaseContext(Context base) {
        // Same locale wrapping as the other settings screens, applied before any resources are
        // read.
        super.attachBaseContext(LocaleHelper.applyDeviceLocale(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        Intent intent = getIntent();
        // These keys must match the ones the caller put into the intent; an absent extra gives
        // null.
        title = intent.getStringExtra("com.elvivex.veganizeit.web_view_title_key");
        url = intent.getStringExtra("com.elvivex.veganizeit.web_view_url_key");

        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(title);
        }

        WebView webView = (WebView) findViewById(R.id.web_view_activity_show_web);
        webView.loadUrl(url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home id is the action bar's up arrow, enabled in onCreate; it finishes this
        // activity.
        if (id == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}

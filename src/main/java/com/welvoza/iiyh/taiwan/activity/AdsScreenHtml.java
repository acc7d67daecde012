package com.welvoza.iiyh.taiwan.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.welvoza.iiyh.taiwan.R;

/**
 * Shows the html of the "content" extra, as a pushed html message brings it. The close button
 * finishes the screen.
 */
public class AdsScreenHtml extends Activity {
    WebView content;
    ImageButton close;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ads_html);

        content = (WebView) findViewById(R.id.html_ads);
        content.loadDataWithBaseURL(null, getIntent().getStringExtra("content"), "text/html", "utf-8", null);

        close = (ImageButton) findViewById(R.id.ads_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AdsScreenHtml.this.finish();
            }
        });
    }
}

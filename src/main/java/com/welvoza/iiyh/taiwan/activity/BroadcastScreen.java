/*
 * Shows a pushed broadcast as a title and a message taken from the launching intent's "title" and
 * "message" extras, with a close button that finishes the activity.
 */
package com.welvoza.iiyh.taiwan.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welvoza.iiyh.taiwan.R;

/**
 * Shows a broadcast message: the "title" and "message" extras. The close button finishes the
 * screen.
 */
public class BroadcastScreen extends Activity {
    TextView title, message;
    ImageButton close;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.broadcast);

        title = (TextView) findViewById(R.id.broadcast_title);
        message = (TextView) findViewById(R.id.broadcast_message);
        // An absent extra yields null here, which TextView shows as empty text.
        title.setText(getIntent().getStringExtra("title"));
        message.setText(getIntent().getStringExtra("message"));

        // The close button keeps the ads_close id, looked up in the broadcast layout.
        close = (ImageButton) findViewById(R.id.ads_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BroadcastScreen.this.finish();
            }
        });
    }
}

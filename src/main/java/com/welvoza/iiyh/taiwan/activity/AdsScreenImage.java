package com.welvoza.iiyh.taiwan.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welvoza.iiyh.core.ImageManager;
import com.welvoza.iiyh.taiwan.R;

/**
 * Shows one ad image whose address comes from the "imageUrl" extra. onCreate inflates the layout
 * and starts GetImage, which fetches the bitmap through ImageManager off the main thread.
 * onPostExecute then sets the image and hides the progress overlay. The close button finishes the
 * activity.
 */
public class AdsScreenImage extends Activity {
    ImageButton close;
    ImageView adsImage;
    RelativeLayout progress;
    ImageManager imanager;
    private int displayWidth=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ads_image);
        imanager = new ImageManager(this);

        progress = (RelativeLayout) findViewById(R.id.progress_layout);
        adsImage = (ImageView) findViewById(R.id.image_ads);
        close = (ImageButton) findViewById(R.id.ads_close);


        // Missing extras throw here and are swallowed, so no download starts and the progress
        // overlay stays visible.
        try {
            String content = getIntent().getExtras().getString("imageUrl");
            new GetImage().execute(content);
        } catch (Exception e) {
        }
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AdsScreenImage.this.finish();
            }
        });


    }
    /**
     * Measures the default display once and caches its width; a stored value of 0 means the width
     * has not been measured yet.
     */
    private int getDisplayWidth(){
        int dispW;
        if (displayWidth>0){
            dispW = displayWidth;
        }else {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            displayWidth = size.x;
            dispW = displayWidth;
        }
        return dispW;
    }
    private class GetImage extends AsyncTask<String, Void, Bitmap> {


        @Override
        protected Bitmap doInBackground(String... params) {

            return imanager.getBitmap(params[0]);
        }

        @Override
        protected void onPostExecute(Bitmap bmp) {
            // A null bitmap leaves the progress overlay showing and the image empty.
            if (bmp != null) {
                adsImage.setImageBitmap(bmp);
                progress.setVisibility(View.GONE);
            }
        }
    }

}

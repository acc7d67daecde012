package com.welvoza.iiyh.taiwan.activity;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.welvoza.iiyh.taiwan.R;

/**
 * Plays a video ad from the "url" extra and shows the "desc" extra as text beneath it. The window
 * spans the full width but only wraps its height. A media controller is attached once the player
 * reports a video size. The activity finishes when playback completes or when close is tapped.
 */
public class AdsScreenVideo extends Activity {
    /**
     * Static, so the view stays reachable from the listeners and from any later instance of this
     * activity.
     */
    static VideoView mVideoView;
    ImageButton close;
    TextView desc;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ads_video);
        // Runs after setContentView so the window is resized to the layout's content height.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);


        Bundle bundle = getIntent().getExtras();

        close = (ImageButton)findViewById(R.id.ads_close);
        mVideoView = (VideoView) findViewById(R.id.video_ads);

        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The controller is attached only once a size is known, and a new one is created
                // on each size change.
                mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                    @Override
                    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

                        MediaController mc = new MediaController(AdsScreenVideo.this);
                        mVideoView.setMediaController(mc);
                        mc.setAnchorView(mVideoView);
                    }
                });
            }
        });

        // Finishing here closes the ad automatically at the end of playback.
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                AdsScreenVideo.this.finish();
            }
        });

//Video URL passed in the extras
        String video_path = bundle.getString("url");
        Uri uri=Uri.parse(video_path);
        mVideoView.setVideoURI(uri);

//Set focus on the video view
        mVideoView.requestFocus();

//start the video
        mVideoView.start();

        String content = bundle.getString("desc");


        desc = (TextView) findViewById(R.id.video_text);
        desc.setText(content);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AdsScreenVideo.this.finish();
            }
        });

    }


}

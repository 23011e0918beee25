/*
 * Binds an AliVcMediaPlayer to the layout's SurfaceView and starts preparing the url at once; the
 * prepared listener begins playback. A single text view acts as the control and picks its action
 * from the player's state. The surface callbacks keep the player's output current, and onDestroy
 * stops and frees the player.
 */
package com.welvorio.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.alivc.player.AliVcMediaPlayer;
import com.alivc.player.MediaPlayer;
import com.welvorio.R;

/**
 * Plays the "url" extra full screen, with play/pause and back.
 */
public class AliVideoPlayActivity extends Activity {

    private AliVcMediaPlayer mPlayer;
    private TextView playView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_ali_video_play);
        SurfaceView surfaceView = findViewById(R.id.surfaceView);
        playView = findViewById(R.id.playView);
        // The player gets the view now; the actual surface reaches it in surfaceCreated.
        mPlayer = new AliVcMediaPlayer(this, surfaceView);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Hands over the surface each time one is created.
                mPlayer.setVideoSurface(holder.getSurface());
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // Tells the player the surface's size or format changed.
                mPlayer.setSurfaceChanged();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });
        mPlayer.setPreparedListener(new MediaPlayer.MediaPlayerPreparedListener() {
            @Override
            public void onPrepared() {
                // Playback starts only once preparation reports ready, and the label switches to
                // pause.
                mPlayer.play();
                playView.setText(R.string.pause);
            }
        });
        mPlayer.setCompletedListener(new MediaPlayer.MediaPlayerCompletedListener() {
            @Override
            public void onCompleted() {
                // After the end the label offers play; the click handler's restart branch then
                // prepares the url again.
                playView.setText(R.string.play);
            }
        });
        playView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 2 playing, 4 paused, 3 stopped or completed
                if (mPlayer.getPlayerState() == 2) {
                    mPlayer.pause();
                    playView.setText(R.string.play);
                } else if (mPlayer.getPlayerState() == 4) {
                    mPlayer.play();
                    playView.setText(R.string.pause);
                } else if (mPlayer.getPlayerState() == 3) {
                    // Stops, then prepares the same url again. The prepared listener plays it and
                    // sets the label to pause, so this branch leaves the label alone.
                    mPlayer.stop();
                    mPlayer.prepareToPlay(getIntent().getStringExtra("url"));
                }
            }
        });
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Starts the first preparation; the url extra is read again on each restart rather than
        // kept in a field.
        mPlayer.prepareToPlay(getIntent().getStringExtra("url"));
    }

    @Override
    protected void onDestroy() {
        // Nothing uses mPlayer after destroy.
        mPlayer.stop();
        mPlayer.destroy();
        super.onDestroy();
    }
}

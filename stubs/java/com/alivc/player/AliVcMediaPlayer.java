/*
 * Stand-in for the Aliyun player's AliVcMediaPlayer (a renderer, not served): a plain player that
 * draws nothing. prepareToPlay reads the media's duration where the platform can tell it (0 when
 * it can't), the position runs on the uptime clock while playing, and the listeners are called on
 * the main thread. getPlayerState: 0 idle, 1 prepared, 2 playing, 3 stopped or completed, 4 paused.
 */
package com.alivc.player;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceView;

import java.util.HashMap;
import java.util.Map;

/**
 * Unlike the Aliyun player, which follows the decoded stream, this class only keeps a clock. play
 * notes the uptime, getCurrentPosition adds the time since then, and one posted end-of-media task
 * completes or loops the media once the clock reaches a known duration; each play and seek
 * reschedules that task.
 */
public class AliVcMediaPlayer implements MediaPlayer {

    private static final String TAG = "AliVcMediaPlayer";

    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARED = 1;
    private static final int STATE_PLAYING = 2;
    private static final int STATE_STOPPED = 3;
    private static final int STATE_PAUSED = 4;
    // reported as STATE_STOPPED
    private static final int STATE_COMPLETED = 5;

    private static final int ERROR_NO_URL = 4001;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, String> mDebugInfo = new HashMap<String, String>();
    private final long mCreated = SystemClock.uptimeMillis();

    private int mState = STATE_IDLE;
    // bumped by each prepare, stop and destroy, so a preparation that is no longer wanted is dropped
    private int mGeneration;
    private boolean mFirstFrame;
    private int mDuration;
    // the position when the clock was last stopped or set, and the uptime the clock ran from
    private long mPosition;
    private long mClockStart;
    private boolean mCirclePlay;
    private String mRefer;
    private boolean mNativeLog;

    private MediaPlayerPreparedListener mPreparedListener;
    private MediaPlayerCircleStartListener mCircleStartListener;
    private MediaPlayerFrameInfoListener mFrameInfoListener;
    private MediaPlayerErrorListener mErrorListener;
    private MediaPlayerCompletedListener mCompletedListener;
    private MediaPlayerSeekCompleteListener mSeekCompleteListener;
    private MediaPlayerStoppedListener mStoppedListener;

    private final Runnable mEndOfMedia = new Runnable() {
        @Override
        public void run() {
            if (mState != STATE_PLAYING) {
                return;
            }
            if (mCirclePlay) {
                mPosition = 0;
                mClockStart = SystemClock.uptimeMillis();
                scheduleEnd();
                if (mCircleStartListener != null) {
                    mCircleStartListener.onCircleStart();
                }
            } else {
                mPosition = mDuration;
                mState = STATE_COMPLETED;
                log("completed");
                if (mCompletedListener != null) {
                    mCompletedListener.onCompleted();
                }
            }
        }
    };

    // nothing is drawn: the surface view, the surface and the scaling mode are not used
    public AliVcMediaPlayer(Context context, SurfaceView surfaceView) {
        mDebugInfo.put("create_player", String.valueOf(mCreated));
    }

    public void setPreparedListener(MediaPlayerPreparedListener listener) {
        mPreparedListener = listener;
    }

    // nothing is decoded, so no PCM data is ever delivered
    public void setPcmDataListener(MediaPlayerPcmDataListener listener) {
    }

    public void setCircleStartListener(MediaPlayerCircleStartListener listener) {
        mCircleStartListener = listener;
    }

    public void setFrameInfoListener(MediaPlayerFrameInfoListener listener) {
        mFrameInfoListener = listener;
    }

    public void setErrorListener(MediaPlayerErrorListener listener) {
        mErrorListener = listener;
    }

    public void setCompletedListener(MediaPlayerCompletedListener listener) {
        mCompletedListener = listener;
    }

    public void setSeekCompleteListener(MediaPlayerSeekCompleteListener listener) {
        mSeekCompleteListener = listener;
    }

    public void setStoppedListener(MediaPlayerStoppedListener listener) {
        mStoppedListener = listener;
    }

    // nothing is fetched, so nothing is cached
    public void setPlayingCache(boolean enable, String dir, int maxDuration, long maxSizeMB) {
    }

    public void setCirclePlay(boolean circlePlay) {
        mCirclePlay = circlePlay;
    }

    public void setRefer(String refer) {
        mRefer = refer;
    }

    public void enableNativeLog() {
        mNativeLog = true;
    }

    public void setVideoScalingMode(VideoScalingMode mode) {
    }

    public void setVideoSurface(Surface surface) {
    }

    /**
     * Only logs the call, whereas the real player hands the changed surface to its renderer.
     */
    public void setSurfaceChanged() {
        log("surface changed");
    }

    public void prepareToPlay(final String url) {
        final int generation = ++mGeneration;
        mHandler.removeCallbacks(mEndOfMedia);
        mState = STATE_IDLE;
        mFirstFrame = true;
        mDebugInfo.put("open-url", String.valueOf(SystemClock.uptimeMillis() - mCreated));
        if (url == null || url.length() == 0) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (generation == mGeneration && mErrorListener != null) {
                        mErrorListener.onError(ERROR_NO_URL, "no url to play");
                    }
                }
            });
            return;
        }
        final String refer = mRefer;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int duration = readDuration(url, refer);
                final long found = SystemClock.uptimeMillis() - mCreated;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (generation != mGeneration) {
                            return;
                        }
                        mDuration = duration;
                        if (duration > 0 && mPosition > duration) {
                            mPosition = duration;
                        }
                        mState = STATE_PREPARED;
                        mDebugInfo.put("find-stream", String.valueOf(found));
                        mDebugInfo.put("open-stream", String.valueOf(SystemClock.uptimeMillis() - mCreated));
                        log("prepared " + url + ", duration " + duration);
                        if (mPreparedListener != null) {
                            mPreparedListener.onPrepared();
                        }
                    }
                });
            }
        }).start();
    }

    private static int readDuration(String url, String refer) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                Map<String, String> headers = new HashMap<String, String>();
                if (refer != null) {
                    headers.put("Referer", refer);
                }
                retriever.setDataSource(url, headers);
            } else {
                retriever.setDataSource(url.startsWith("file://") ? url.substring(7) : url);
            }
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Integer.parseInt(duration);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing held
            }
        }
    }

    public void play() {
        if (mState != STATE_PREPARED && mState != STATE_PAUSED) {
            return;
        }
        mState = STATE_PLAYING;
        mClockStart = SystemClock.uptimeMillis();
        scheduleEnd();
        log("play at " + mPosition);
        // The frame-info listener is called once per preparation, on the first play, rather than
        // when a first frame is drawn as in the real player.
        if (mFirstFrame) {
            mFirstFrame = false;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mFrameInfoListener != null) {
                        mFrameInfoListener.onFrameInfoListener();
                    }
                }
            });
        }
    }

    public void pause() {
        if (mState != STATE_PLAYING) {
            return;
        }
        mPosition = getCurrentPosition();
        mState = STATE_PAUSED;
        mHandler.removeCallbacks(mEndOfMedia);
        log("pause at " + mPosition);
    }

    public void stop() {
        mGeneration++;
        mHandler.removeCallbacks(mEndOfMedia);
        if (mState == STATE_IDLE || mState == STATE_STOPPED) {
            return;
        }
        mState = STATE_STOPPED;
        mPosition = 0;
        log("stop");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mStoppedListener != null) {
                    mStoppedListener.onStopped();
                }
            }
        });
    }

    /**
     * Only stops the player and sets the state back to idle, so the object can still be prepared
     * again; nothing native is released, unlike in the real player.
     */
    public void destroy() {
        stop();
        mState = STATE_IDLE;
    }

    public void seekTo(int msec) {
        mPosition = Math.max(0, mDuration > 0 ? Math.min(msec, mDuration) : msec);
        mClockStart = SystemClock.uptimeMillis();
        if (mState == STATE_PLAYING) {
            scheduleEnd();
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mSeekCompleteListener != null) {
                    mSeekCompleteListener.onSeekCompleted();
                }
            }
        });
    }

    private void scheduleEnd() {
        mHandler.removeCallbacks(mEndOfMedia);
        // With a duration of 0, which readDuration gives when the platform can't read one, no end
        // is ever scheduled. The clock then runs on and the media never completes or loops, where
        // the real player ends with the stream.
        if (mDuration > 0) {
            mHandler.postDelayed(mEndOfMedia, Math.max(0, mDuration - getCurrentPosition()));
        }
    }

    public int getPlayerState() {
        return mState == STATE_COMPLETED ? STATE_STOPPED : mState;
    }

    public boolean isPlaying() {
        return mState == STATE_PLAYING;
    }

    public int getCurrentPosition() {
        long position = mPosition;
        if (mState == STATE_PLAYING) {
            position += SystemClock.uptimeMillis() - mClockStart;
        }
        if (mDuration > 0 && position > mDuration) {
            position = mDuration;
        }
        return (int) position;
    }

    public int getDuration() {
        return mDuration;
    }

    // nothing is fetched piece by piece: once prepared, the whole media counts as buffered
    public int getBufferPosition() {
        return mState == STATE_IDLE ? 0 : mDuration;
    }

    public Map<String, String> getAllDebugInfo() {
        return new HashMap<String, String>(mDebugInfo);
    }

    private void log(String msg) {
        if (mNativeLog) {
            VcPlayerLog.d(TAG, msg);
        }
    }
}

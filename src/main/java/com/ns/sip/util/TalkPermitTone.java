/*
 * Plays a short talk-permit or error tone from app assets with a vibration pulse, then reports
 * completion through a Callback posted to the main thread 450 ms later. Both sounds are loaded
 * into one SoundPool at construction. performPlayTone() checks the closed flag and the
 * preferences, then plays, vibrates and schedules the callback. At most one callback is pending,
 * because each new play or cancel() removes the earlier one, and close() releases the pool so
 * later plays do nothing.
 */
package com.ns.sip.util;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

import com.ns.sip.Preferences;

import java.io.IOException;

import org.slf4j.LoggerFactory;

public class TalkPermitTone {
    public interface Callback {
        void onPlayFinished();
    }
    private static final int MAX_STREAMS = 5;
    private static final int MAX_VOLUME = 100;
    private static final int VIBRATION_DURATION = 150;

    private final SoundPool mSoundPool;
    private final int mTalkTone;
    private final int mErrorTone;
    private final Vibrator mVibrator;
    private final Context mContext;
    private boolean mClosed;
    private final Handler mHandler;
    private Runnable mRunnable;

    public TalkPermitTone(Context context, String talkTonePath, String errorTonePath) throws IOException {
        LoggerFactory.getLogger(this.getClass()).debug("filePaths=" + talkTonePath + ", " + errorTonePath);

        mContext = context;
        // Audio attributes exist from Lollipop on; older versions fall back to the constructor
        // that takes the voice-call stream.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes mAudioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            mSoundPool = new SoundPool.Builder().setAudioAttributes(mAudioAttributes).setMaxStreams(MAX_STREAMS).build();

        } else {
            mSoundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_VOICE_CALL, 0);
        }

        // openFd throws IOException for a missing asset, which propagates out of the constructor.
        // The returned values are SoundPool sound IDs that play() uses later.
        mTalkTone = mSoundPool.load(context.getAssets().openFd(talkTonePath), 1);
        mErrorTone = mSoundPool.load(context.getAssets().openFd(errorTonePath), 1);
        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Because the handler uses the main looper, callbacks run on the UI thread whatever thread
        // started the tone.
        mHandler = new Handler(Looper.getMainLooper());
    }

    private synchronized void removeCallback() {
        LoggerFactory.getLogger(getClass()).debug("mRunnable=" + mRunnable);
        if(mRunnable != null) {
            mHandler.removeCallbacks(mRunnable);
            mRunnable = null;
        }
    }

    private synchronized void postCallback(final Callback callback) {
        LoggerFactory.getLogger(getClass()).debug("callback=" + callback);

        // Replacing an earlier pending runnable means its callback never fires; only the latest
        // play reports completion.
        removeCallback();

        mRunnable = new Runnable() {
            @Override
            public void run() {
                synchronized (TalkPermitTone.this) {
                    LoggerFactory.getLogger(getClass()).debug("callback=" + callback);

                    if (callback != null) {
                        callback.onPlayFinished();
                    }

                    // Cleared under the same lock, so a later removeCallback() does not try to
                    // remove a runnable that has already run.
                    mRunnable = null;
                }
            }
        };

        mHandler.postDelayed(mRunnable, 450L);
    }

    protected synchronized void performPlayTone(int soundId, Callback callback) {
        LoggerFactory.getLogger(getClass()).debug("callback=" + callback);

        if (!mClosed) {
            // When the tone is disabled, the callback runs at once on the calling thread, with no
            // delay and no vibration. When the instance is closed, the callback does not run at
            // all.
            if(Preferences.isTalkPermitEnabled(mContext)) {
                int volume = Preferences.getTalkPermitVolume(mContext);
                // logarithmic mapping of the 0..100 preference to a linear gain
                float volumeF = (float) (1.0 - (Math.log(Math.max(1, MAX_VOLUME - volume)) / Math.log(MAX_VOLUME)));

                // Plays at priority 1, with no loop and at normal rate.
                mSoundPool.play(soundId, volumeF, volumeF, 1, 0, 1.0f);
                vibrate();

                postCallback(callback);
            } else if (callback != null) {
                callback.onPlayFinished();
            }
        }
    }

    protected SoundPool getSoundPool() {
        return mSoundPool;
    }

    public void playTalkTone(Callback callback) {
        LoggerFactory.getLogger(getClass()).debug("callback=" + callback);
        performPlayTone(mTalkTone, callback);
    }

    public void playErrorTone(Callback callback) {
        LoggerFactory.getLogger(getClass()).debug("callback=" + callback);
        performPlayTone(mErrorTone, callback);
    }

    private void vibrate() {
        LoggerFactory.getLogger(getClass()).debug("");
        if(mVibrator != null) {
            mVibrator.vibrate(VIBRATION_DURATION);
        }
    }

    public void cancel() {
        LoggerFactory.getLogger(getClass()).debug("mClosed = " + mClosed);
        if(!mClosed) {
            // Only the pending completion is dropped; a tone that is already playing keeps
            // sounding.
            removeCallback();
        }
    }

    public synchronized void close() {
        LoggerFactory.getLogger(getClass()).debug("mClosed = " + mClosed);
        if(!mClosed) {
            mClosed = true;
            // After release the sound IDs cannot be played, and mClosed stops performPlayTone from
            // using them. A completion posted before closing is not removed here.
            mSoundPool.release();
        }
    }
}

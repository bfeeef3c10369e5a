/*
 * Plays one audio URL at a time with MediaPlayer and reports progress as integer events to a
 * single listener. playOnline first stops any current player, then sets the source, registers the
 * prepared, completion and error callbacks, and prepares asynchronously. The mPrepared flag
 * decides whether an error counts as a preparation or a playback failure. stop releases the
 * current player and resets that flag; completion, errors and a failed prepareAsync all go through
 * it.
 */
package com.tencent.grobot.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.text.TextUtils;

import com.tencent.grobot.common.TLog;

/**
 * 播放网络语音
 */
public class MusicPlayer {
    public static final int EVENT_EMPTY_URL = 0;
    public static final int EVENT_PREPARE_FAILED = 1;
    public static final int EVENT_BAD_URL = 2;
    public static final int EVENT_PLAY_FAILED = 3;
    public static final int EVENT_PLAYING = 4;
    public static final int EVENT_COMPLETED = 5;

    public interface Listener {
        void onEvent(int event);
    }

    public final Context context;
    public Listener mListener;
    public MediaPlayer mPlayer;
    public boolean mPrepared;

    public MusicPlayer(Context context) {
        this.context = context;
    }

    public void listener(Listener listener) {
        mListener = listener;
    }

    private void notifyEvent(int event) {
        if (mListener != null) {
            mListener.onEvent(event);
        }
    }

    public void playOnline(String url) {
        // Stopping first means a second call cuts off the first stream instead of playing both at
        // once.
        stop();
        if (TextUtils.isEmpty(url)) {
            notifyEvent(EVENT_EMPTY_URL);
            return;
        }
        final MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(url);
        } catch (Exception e) {
            TLog.e("MusicPlayer", "setDataSource " + e);
            player.release();
            notifyEvent(EVENT_BAD_URL);
            return;
        }
        // The player is stored only after setDataSource succeeds. On a bad URL it is released
        // locally and mPlayer stays null.
        mPlayer = player;
        mPrepared = false;
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mPrepared = true;
                mp.start();
                notifyEvent(EVENT_PLAYING);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stop();
                notifyEvent(EVENT_COMPLETED);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // The flag is read before stop resets it. An error before onPrepared gives
                // EVENT_PREPARE_FAILED (1); an error after it gives EVENT_PLAY_FAILED (3).
                boolean prepared = mPrepared;
                stop();
                notifyEvent(prepared ? EVENT_PLAY_FAILED : EVENT_PREPARE_FAILED);
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        try {
            player.prepareAsync();
        } catch (IllegalStateException e) {
            stop();
            notifyEvent(EVENT_PREPARE_FAILED);
        }
    }

    public void stop() {
        MediaPlayer player = mPlayer;
        // The field is cleared here, so a second stop call finds mPlayer null and does nothing.
        mPlayer = null;
        mPrepared = false;
        if (player != null) {
            try {
                // MediaPlayer.stop throws IllegalStateException in some states, for example before
                // preparation ends; it is logged and release still runs.
                player.stop();
            } catch (IllegalStateException e) {
                TLog.e("MusicPlayer", "stop " + e);
            }
            player.release();
        }
    }
}

/*
 * A plain stand-in, written for this project, for the APlayer video renderer. It renders nothing: open() checks
 * that the URL answers (HTTP, file: or a path) and takes its length at a nominal 1 Mbit/s as the duration;
 * play/pause/seek run a clock against it; states, buffering, first frame, seek and completion reach the
 * listeners on the main thread as from a player. States: 0 ready, 1 opening, 3 paused, 4 playing, 6 closing.
 * Completion codes: "0x0" end of stream, "0x1" closed by the app.
 */
package com.aplayer.aplayerandroid;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class APlayerAndroid {
    private static final String TAG = "APlayerAndroid";
    private static final int READY = 0, OPENING = 1, PAUSED = 3, PLAYING = 4, CLOSING = 6;
    private static final long BYTES_PER_SECOND = 125000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<Integer, String> config = new HashMap<>();
    private boolean log;
    private int state = READY;
    private int duration;
    private long position;
    private long playStartedAt;
    private boolean firstFrameShown;

    private OnOpenSuccessListener openSuccessListener;
    private OnPlayStateChangeListener playStateChangeListener;
    private OnOpenCompleteListener openCompleteListener;
    private OnPlayCompleteListener playCompleteListener;
    private OnBufferListener bufferListener;
    private OnFirstFrameRenderListener firstFrameRenderListener;
    private OnSeekCompleteListener seekCompleteListener;
    private OnSurfaceDestroyListener surfaceDestroyListener;
    private OnShowSubtitleListener showSubtitleListener;

    private final Runnable end = new Runnable() {
        @Override
        public void run() {
            position = duration;
            setState(CLOSING);
            setState(READY);
            if (playCompleteListener != null) {
                playCompleteListener.onPlayComplete("0x0");
            }
        }
    };

    public void openLog(boolean on) {
        log = on;
    }

    public void setView(SurfaceView view) {
        // Only surface destruction is forwarded to the app; unlike APlayer, which draws video into
        // the surface it is given, this stub never uses the surface.
        view.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (surfaceDestroyListener != null) {
                    surfaceDestroyListener.onSurfaceDestroy();
                }
            }
        });
    }

    public int open(final String url) {
        if (state != READY) {
            return -1;
        }
        position = 0;
        duration = 0;
        firstFrameShown = false;
        setState(OPENING);
        new Thread("APlayer-open") {
            @Override
            public void run() {
                final long length = length(url);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        opened(length);
                    }
                });
            }
        }.start();
        return 0;
    }

    private long length(String url) {
        try {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                try {
                    int code = conn.getResponseCode();
                    String length = conn.getHeaderField("Content-Length");
                    return code / 100 == 2 && length != null ? Long.parseLong(length) : -1;
                } finally {
                    conn.disconnect();
                }
            }
            return new File(url.startsWith("file:") ? Uri.parse(url).getPath() : url).length();
        } catch (Exception e) {
            if (log) {
                Log.d(TAG, "open " + url + ": " + e);
            }
            return -1;
        }
    }

    private void opened(long length) {
        if (state != OPENING) {
            return;
        }
        if (length <= 0) {
            setState(READY);
            if (openCompleteListener != null) {
                openCompleteListener.onOpenComplete(false);
            }
            return;
        }
        // Unlike a real player, which reads the duration from the media, the byte count sets it
        // here: 250000 bytes give 2000 ms, and anything under 125000 bytes gets the 1000 ms floor.
        duration = (int) Math.max(1000, length * 1000 / BYTES_PER_SECOND);
        setState(PAUSED);
        if (openSuccessListener != null) {
            openSuccessListener.onOpenSuccess();
        }
        if (openCompleteListener != null) {
            openCompleteListener.onOpenComplete(true);
        }
        if (bufferListener != null) {
            bufferListener.onBuffer(100);
        }
    }

    public int play() {
        if (state != PAUSED) {
            return -1;
        }
        playStartedAt = SystemClock.uptimeMillis();
        setState(PLAYING);
        handler.postDelayed(end, duration - position);
        if (!firstFrameShown) {
            firstFrameShown = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (firstFrameRenderListener != null) {
                        firstFrameRenderListener.onFirstFrameRender();
                    }
                }
            });
        }
        return 0;
    }

    public int pause() {
        if (state != PLAYING) {
            return -1;
        }
        position = getPosition();
        handler.removeCallbacks(end);
        setState(PAUSED);
        return 0;
    }

    public int getPosition() {
        return (int) (state == PLAYING ? Math.min(duration, position + SystemClock.uptimeMillis() - playStartedAt) : position);
    }

    public int getDuration() {
        return duration;
    }

    public int setPosition(int msec) {
        if (state != PAUSED && state != PLAYING) {
            return -1;
        }
        position = Math.max(0, Math.min(duration, msec));
        if (state == PLAYING) {
            playStartedAt = SystemClock.uptimeMillis();
            handler.removeCallbacks(end);
            handler.postDelayed(end, duration - position);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (seekCompleteListener != null) {
                    seekCompleteListener.onSeekComplete();
                }
            }
        });
        return 0;
    }

    public int getState() {
        return state;
    }

    /** Nothing is decoded, so there is no picture size to report. */
    public int getVideoWidth() {
        return 0;
    }

    public int getVideoHeight() {
        return 0;
    }

    public int close() {
        handler.removeCallbacks(end);
        if (state == READY) {
            return 0;
        }
        position = getPosition();
        setState(CLOSING);
        setState(READY);
        if (playCompleteListener != null) {
            playCompleteListener.onPlayComplete("0x1");
        }
        return 0;
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        state = READY;
    }

    /**
     * 31: buffered percent. The stream carries no audio tracks (402/403) and no embedded subtitles (501, 505,
     * 506); 503 takes an external subtitle file and 504 shows or hides subtitles. Other ids keep what was set.
     */
    public String getConfig(int id) {
        if (id == 31) {
            // Buffering here is either 0 or 100 and nothing in between, matching the single
            // onBuffer(100) sent on open; a player streaming real media reports progress as data
            // arrives.
            return state == READY || state == OPENING ? "0" : "100";
        }
        String value = config.get(id);
        return value == null ? "" : value;
    }

    /** 503 (a subtitle file) answers 0 when the file can be read, else -1; 506 (an embedded subtitle) changes nothing, as the stand-in reports none; others are kept. */
    public int setConfig(int id, String value) {
        if (id == 503) {
            if (value == null || !new File(value).canRead()) {
                return -1;
            }
        } else if (id == 506) {
            return 0;
        }
        config.put(id, value);
        return 0;
    }

    private void setState(int newState) {
        int pre = state;
        state = newState;
        if (log) {
            Log.d(TAG, "state " + pre + " -> " + newState);
        }
        if (playStateChangeListener != null) {
            playStateChangeListener.onPlayStateChange(newState, pre);
        }
    }

    public void setOnOpenSuccessListener(OnOpenSuccessListener l) {
        openSuccessListener = l;
    }

    public void setOnPlayStateChangeListener(OnPlayStateChangeListener l) {
        playStateChangeListener = l;
    }

    public void setOnOpenCompleteListener(OnOpenCompleteListener l) {
        openCompleteListener = l;
    }

    public void setOnPlayCompleteListener(OnPlayCompleteListener l) {
        playCompleteListener = l;
    }

    public void setOnBufferListener(OnBufferListener l) {
        bufferListener = l;
    }

    public void setOnFirstFrameRenderListener(OnFirstFrameRenderListener l) {
        firstFrameRenderListener = l;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener l) {
        seekCompleteListener = l;
    }

    public void setOnSurfaceDestroyListener(OnSurfaceDestroyListener l) {
        surfaceDestroyListener = l;
    }

    /**
     * This listener is stored but never called in this stub, so no subtitle text arrives even
     * after 503 sets a file, whereas APlayer reports subtitle text while it plays.
     */
    public void setOnShowSubtitleListener(OnShowSubtitleListener l) {
        showSubtitleListener = l;
    }

    public interface OnOpenSuccessListener {
        void onOpenSuccess();
    }

    public interface OnPlayStateChangeListener {
        void onPlayStateChange(int currentState, int preState);
    }

    public interface OnOpenCompleteListener {
        void onOpenComplete(boolean isOpenSuccess);
    }

    public interface OnPlayCompleteListener {
        void onPlayComplete(String playRet);
    }

    public interface OnBufferListener {
        void onBuffer(int progress);
    }

    public interface OnFirstFrameRenderListener {
        void onFirstFrameRender();
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete();
    }

    public interface OnSurfaceDestroyListener {
        void onSurfaceDestroy();
    }

    public interface OnShowSubtitleListener {
        void onShowSubtitle(String subtitle);
    }
}

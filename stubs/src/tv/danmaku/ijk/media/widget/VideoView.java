/*
 * Stand-in for ijkplayer's VideoView (a native video renderer that is not served here).
 * It decodes and draws nothing: it keeps the source, the playing state and the position (which runs
 * with the clock while playing), and calls the listeners. A source is read on a background thread:
 * a readable one is prepared (an m3u8's duration is the total of its #EXTINF), an unreadable one
 * (missing file, HTTP error, a scheme other than file/http/rtmp) gives onError(-10000). An rtmp live
 * stream is prepared without connecting (nothing is decoded), with no duration.
 */
package tv.danmaku.ijk.media.widget;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class VideoView extends View implements IMediaPlayer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private IMediaPlayer.OnPreparedListener onPrepared;
    private IMediaPlayer.OnSeekCompleteListener onSeekComplete;
    private IMediaPlayer.OnCompletionListener onCompletion;
    private IMediaPlayer.OnErrorListener onError;
    private Uri uri;
    private int generation;
    private volatile boolean prepared, playing;
    private volatile int duration, position, seekWhenPrepared;
    private volatile long playingSince;

    private final Runnable completion = new Runnable() {
        @Override
        public void run() {
            if (playing && getCurrentPosition() >= duration) {
                position = duration;
                playing = false;
                if (onCompletion != null) onCompletion.onCompletion(VideoView.this);
            }
        }
    };

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideoPath(String path) {
        setVideoURI(path == null ? null : Uri.parse(path));
    }

    public void setVideoURI(final Uri uri) {
        stopPlayback();
        this.uri = uri;
        if (uri == null) return;
        final int gen = generation;
        new Thread() {
            @Override
            public void run() {
                final int total = read(uri);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (gen != generation) return;
                        if (total < 0) {
                            if (onError != null) onError.onError(VideoView.this, -10000, 0);
                            return;
                        }
                        duration = total;
                        prepared = true;
                        playingSince = SystemClock.uptimeMillis();
                        if (onPrepared != null) onPrepared.onPrepared(VideoView.this);
                        if (seekWhenPrepared != 0) seekTo(seekWhenPrepared);
                        if (playing) schedule();
                    }
                });
            }
        }.start();
    }

    /** Duration in ms (0 when not an m3u8 or a live stream), or -1 when the source can't be read. */
    private static int read(Uri uri) {
        String scheme = uri.getScheme();
        HttpURLConnection conn = null;
        try {
            InputStream in;
            if (scheme == null || "file".equals(scheme)) {
                in = new FileInputStream(new File(uri.getPath()));
            } else if ("http".equals(scheme) || "https".equals(scheme)) {
                conn = (HttpURLConnection) new URL(uri.toString()).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return -1;
                in = conn.getInputStream();
            } else if ("rtmp".equals(scheme)) {
                return 0;
            } else {
                return -1;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "utf-8"));
            double seconds = 0;
            String line = reader.readLine();
            if (line != null && line.trim().startsWith("#EXTM3U")) {
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("#EXTINF:")) {
                        seconds += Double.parseDouble(line.substring(8).split(",")[0].trim());
                    }
                }
            }
            reader.close();
            return (int) Math.round(seconds * 1000);
        } catch (Exception e) {
            return -1;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
        onPrepared = l;
    }

    public void setOnSeekCompleteListener(IMediaPlayer.OnSeekCompleteListener l) {
        onSeekComplete = l;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener l) {
        onCompletion = l;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener l) {
        onError = l;
    }

    public void setOnBufferingUpdateListener(IMediaPlayer.OnBufferingUpdateListener l) {
    }

    /** Before the source is prepared, playback starts once it is; after the end, from the start. */
    @Override
    public void start() {
        if (playing) return;
        if (duration > 0 && position >= duration) position = 0;
        playingSince = SystemClock.uptimeMillis();
        playing = true;
        if (prepared) schedule();
    }

    public void pause() {
        position = getCurrentPosition();
        playing = false;
        handler.removeCallbacks(completion);
    }

    public boolean isPlaying() {
        return prepared && playing;
    }

    public int getDuration() {
        return prepared ? duration : 0;
    }

    public int getCurrentPosition() {
        if (!isPlaying()) return position;
        long now = position + SystemClock.uptimeMillis() - playingSince;
        return (int) (duration > 0 ? Math.min(now, duration) : now);
    }

    public void seekTo(long msec) {
        if (!prepared) {
            seekWhenPrepared = (int) msec;
            return;
        }
        seekWhenPrepared = 0;
        position = (int) Math.max(0, duration > 0 ? Math.min(msec, duration) : msec);
        playingSince = SystemClock.uptimeMillis();
        if (playing) schedule();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (onSeekComplete != null) onSeekComplete.onSeekComplete(VideoView.this);
            }
        });
    }

    public void stopPlayback() {
        generation++;
        handler.removeCallbacks(completion);
        prepared = playing = false;
        duration = position = seekWhenPrepared = 0;
    }

    /** Completion when the position reaches the duration (a source without one runs on). */
    private void schedule() {
        handler.removeCallbacks(completion);
        if (duration > 0) {
            handler.postDelayed(completion, Math.max(0, duration - getCurrentPosition()));
        }
    }
}

/*
 * Wraps one shared MediaPlayer for previewing a track within its trim range. play() stops the
 * current track, loads the new one synchronously and seeks to trim-in, but does not start
 * playback. start() begins playback and schedules the progress runnable on the main looper; the
 * runnable reports the position and, past trim-out, either stops or seeks back to trim-in when
 * looping. The MusicInfo play flag is the shared state: start sets it, stop clears it, and the
 * progress loop ends once it is false. release() frees the MediaPlayer, and a later play() creates
 * a new one.
 */
package screen.recorder.sdk.edit.music;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import screen.recorder.sdk.utils.dataInfo.MusicInfo;

/** Plays one MusicInfo between its trim points (microseconds), reporting the position every 100 ms. */
public class MusicPlayer {
    public interface PlayerListener {
        void onPlayStart();

        void onPlayProgress(int curPos);

        void onPlayStop();
    }

    /**
     * A single shared player; getInstance does not use its context argument.
     */
    private static MusicPlayer instance;
    /**
     * Bound to the main looper, so progress callbacks run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer mediaPlayer;
    private MusicInfo music;
    private boolean loop;
    private PlayerListener listener;

    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer == null || music == null || !music.isPlay()) {
                return;
            }
            // MediaPlayer reports milliseconds; the value is multiplied as a long to get
            // microseconds, matching the trim points.
            long position = mediaPlayer.getCurrentPosition() * 1000L;
            // A trim-out that is not after trim-in sets no end limit, and polling then continues
            // while the play flag stays true.
            if (music.getTrimOut() > music.getTrimIn() && position >= music.getTrimOut()) {
                if (!loop) {
                    stop();
                    return;
                }
                position = music.getTrimIn();
                seekTo(position);
            }
            if (listener != null) {
                // The listener receives the microsecond position narrowed to an int.
                listener.onPlayProgress((int) position);
            }
            // Reschedules itself every 100 ms until stop removes it or the guard above returns.
            handler.postDelayed(this, 100);
        }
    };

    public static synchronized MusicPlayer getInstance(Context context) {
        if (instance == null) {
            instance = new MusicPlayer();
        }
        return instance;
    }

    public void setPlayerListener(PlayerListener listener) {
        this.listener = listener;
    }

    /** Prepares the track at its trim-in point; loop restarts it there when it reaches the trim-out point. */
    public void play(MusicInfo music, boolean loop) {
        // Stops the previous track first, so its play flag is cleared and the listener is notified
        // before the fields are replaced.
        stop();
        this.music = music;
        this.loop = loop;
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        try {
            // reset returns a used player to the idle state, which setDataSource requires.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(music.getFilePath());
            mediaPlayer.prepare();
            // seekTo needs this.music to be set, so it runs after the field is assigned.
            seekTo(music.getTrimIn());
        } catch (Exception e) {
            // After a failed load, music is cleared, so start and seekTo do nothing until a later
            // play succeeds.
            this.music = null;
        }
    }

    public void start() {
        if (mediaPlayer == null || music == null) {
            return;
        }
        mediaPlayer.start();
        music.setPlay(true);
        if (listener != null) {
            listener.onPlayStart();
        }
        // Removing the runnable first keeps a single progress loop when start is called twice.
        handler.removeCallbacks(progress);
        handler.post(progress);
    }

    public void seekTo(long us) {
        if (mediaPlayer != null && music != null) {
            // Converts microseconds to milliseconds by truncation; for example, 1,500,999 µs seeks
            // to 1500 ms.
            mediaPlayer.seekTo((int) (us / 1000));
        }
    }

    public void stop() {
        // The progress callback is removed even when nothing is playing.
        handler.removeCallbacks(progress);
        if (music == null || !music.isPlay()) {
            return;
        }
        music.setPlay(false);
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            // Pauses rather than stops, so the same prepared player can be started again with
            // start().
            mediaPlayer.pause();
        }
        if (listener != null) {
            listener.onPlayStop();
        }
    }

    /**
     * After this, start and seekTo do nothing until play creates a new MediaPlayer.
     */
    public void release() {
        stop();
        music = null;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}

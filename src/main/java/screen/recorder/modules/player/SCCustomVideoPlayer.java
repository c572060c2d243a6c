/*
 * FrameLayout that builds all its child views in code and plays one URL through a VideoView. A
 * small state machine drives it: NORMAL to PLAYING and back and forth with PAUSE, and on to
 * AUTO_COMPLETE or ERROR. The state controls thumbnail visibility, button text and a 300 ms
 * progress poll. PlayerManager records the one current player, and startVideo releases any other
 * one. Playback position is saved through TimeFormatter on pause and release and restored in
 * onPrepared. Full screen moves this view into the activity content view and back to its recorded
 * slot.
 */
package screen.recorder.modules.player;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

/**
 * Video player view: thumbnail, play/pause, seek bar, time and a full-screen switch, reporting
 * each user action to the listener set through {@link PlayerLauncher#setJcUserAction}.
 */
public class SCCustomVideoPlayer extends FrameLayout implements View.OnClickListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        SeekBar.OnSeekBarChangeListener {

    /**
     * Screen modes, compared against and passed to listeners as plain ints.
     */
    public static final int SCREEN_LAYOUT_NORMAL = 0;
    public static final int SCREEN_WINDOW_FULLSCREEN = 2;

    /**
     * States are only compared, so the gaps between values carry no meaning here.
     */
    static final int STATE_NORMAL = 0;
    static final int STATE_PLAYING = 2;
    static final int STATE_PAUSE = 5;
    static final int STATE_AUTO_COMPLETE = 6;
    static final int STATE_ERROR = 7;

    public ImageView thumbImageView;
    protected VideoView videoView;
    protected TextView startButton;
    protected TextView fullscreenButton;
    protected TextView titleView;
    protected TextView timeView;
    protected SeekBar seekBar;
    protected LinearLayout bottomBar;

    public String url;
    public int screen = SCREEN_LAYOUT_NORMAL;
    public int currentState = STATE_NORMAL;
    /** ActivityInfo orientation used full screen; 4 is SCREEN_ORIENTATION_SENSOR. */
    protected int fullscreenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
    /** Set when {@link PlayerLauncher#startFullscreen} created this player in full screen. */
    boolean launchedFullscreen;

    /**
     * The parent, child index and layout params recorded by enterFullscreen, so quitFullscreen can
     * put the view back into the same slot.
     */
    private ViewGroup normalParent;
    private int normalIndex;
    private ViewGroup.LayoutParams normalParams;

    /**
     * Runs on the view's handler and reposts itself only while PLAYING. Any other state stops the
     * loop after one more check.
     */
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (currentState == STATE_PLAYING) {
                updateProgress();
                postDelayed(this, 300);
            }
        }
    };

    public SCCustomVideoPlayer(Context context) {
        super(context);
        init(context);
    }

    public SCCustomVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setBackgroundColor(Color.BLACK);
        videoView = new VideoView(context);
        // Order matters in a FrameLayout, where later children draw on top. The stack is video,
        // then thumbnail covering it, then title, then the bottom bar.
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        thumbImageView = new ImageView(context);
        thumbImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(thumbImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));

        bottomBar = new LinearLayout(context);
        bottomBar.setGravity(Gravity.CENTER_VERTICAL);
        bottomBar.setBackgroundColor(0x99000000);
        startButton = newButton(context, "Play");
        seekBar = new SeekBar(context);
        timeView = new TextView(context);
        timeView.setTextColor(Color.WHITE);
        fullscreenButton = newButton(context, "Full");
        bottomBar.addView(startButton);
        bottomBar.addView(seekBar, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        bottomBar.addView(timeView);
        bottomBar.addView(fullscreenButton);
        addView(bottomBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        startButton.setOnClickListener(this);
        fullscreenButton.setOnClickListener(this);
        thumbImageView.setOnClickListener(this);
        // Taps that hit no child reach the frame itself, which toggles the bottom bar.
        setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
    }

    private TextView newButton(Context context, String text) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        // Padding is given in raw pixels, not dp.
        button.setPadding(24, 16, 24, 16);
        return button;
    }

    /**
     * Prepares the player for a video without starting it: objects[0] is the full-screen
     * orientation, objects[1] the title.
     */
    public void setUp(String url, int screen, Object... objects) {
        // The old video is released while the old URL is still set, so its position is saved under
        // that URL before the URL is replaced.
        if (currentState == STATE_PLAYING || currentState == STATE_PAUSE) {
            release();
        }
        this.url = url;
        this.screen = screen;
        // Without an Integer first object, the previous fullscreenOrientation is kept.
        if (objects != null && objects.length > 0 && objects[0] instanceof Integer) {
            fullscreenOrientation = (Integer) objects[0];
        }
        titleView.setText(objects != null && objects.length > 1 && objects[1] != null ? String.valueOf(objects[1]) : "");
        setState(STATE_NORMAL);
        seekBar.setProgress(0);
        timeView.setText(TimeFormatter.formatDuration(0));
    }

    public void startVideo() {
        SCCustomVideoPlayer current = PlayerManager.getCurrentPlayer();
        // Only one player plays at a time: any other current player is stopped and its position
        // saved before this one takes over.
        if (current != null && current != this) {
            current.release();
        }
        PlayerManager.setCurrentPlayer(this);
        videoView.setVideoPath(url);
        // Playback starts from 0. A saved position is applied later in onPrepared, once the
        // duration is known.
        videoView.start();
        setState(STATE_PLAYING);
    }

    /** Stops playback and keeps the position so the next start resumes there. */
    public void release() {
        // The poll is stopped first, so it cannot read the VideoView after playback stops.
        removeCallbacks(progressTask);
        if (currentState == STATE_PLAYING || currentState == STATE_PAUSE) {
            // A position is saved only when a video was actually started. In NORMAL, ERROR or
            // AUTO_COMPLETE nothing is written.
            TimeFormatter.saveProgress(getContext(), url, videoView.getCurrentPosition());
        }
        videoView.stopPlayback();
        // Only a player moved into full screen from a layout is returned here. A player built full
        // screen is removed by its caller after release.
        if (screen == SCREEN_WINDOW_FULLSCREEN && !launchedFullscreen) {
            quitFullscreen();
        }
        setState(STATE_NORMAL);
        // Another player may already be current, and it is left in place.
        if (PlayerManager.getCurrentPlayer() == this) {
            PlayerManager.setCurrentPlayer(null);
        }
    }

    private void setState(int state) {
        currentState = state;
        // The thumbnail covers the video in every state except PLAYING and PAUSE.
        thumbImageView.setVisibility(state == STATE_PLAYING || state == STATE_PAUSE ? GONE : VISIBLE);
        startButton.setText(state == STATE_PLAYING ? "Pause" : state == STATE_ERROR ? "Retry" : "Play");
        if (state == STATE_PLAYING) {
            // Removing before posting keeps a single copy of the task running. Without it, each
            // PAUSE to PLAYING switch would add another loop and speed up updates.
            removeCallbacks(progressTask);
            post(progressTask);
        }
    }

    private void updateProgress() {
        int duration = videoView.getDuration();
        int position = videoView.getCurrentPosition();
        // Before the video is prepared, the duration can be 0 or negative, so the bar keeps its
        // value and the time shows 0 as the total.
        if (duration > 0) {
            // Computed in long because position times 100 overflows an int past about 21.4 million
            // ms. For example, a position of 30000 in a 120000 ms video gives 25.
            seekBar.setProgress((int) (position * 100L / duration));
        }
        timeView.setText(TimeFormatter.formatDuration(position) + "/" + TimeFormatter.formatDuration(Math.max(duration, 0)));
    }

    @Override
    public void onClick(View v) {
        if (v == startButton) {
            // A tap while playing pauses and saves the position. A tap while paused resumes
            // without reloading.
            if (currentState == STATE_PLAYING) {
                onEvent(3);
                videoView.pause();
                TimeFormatter.saveProgress(getContext(), url, videoView.getCurrentPosition());
                setState(STATE_PAUSE);
            } else if (currentState == STATE_PAUSE) {
                onEvent(4);
                videoView.start();
                setState(STATE_PLAYING);
            } else {
                // Any other state restarts from the path: 1 after an error, 2 after completion,
                // otherwise 0. For example, ERROR sends 1 and then startVideo runs again.
                onEvent(currentState == STATE_ERROR ? 1 : currentState == STATE_AUTO_COMPLETE ? 2 : 0);
                startVideo();
            }
        } else if (v == thumbImageView) {
            // Tapping the thumbnail always starts the video, even if it is not in NORMAL.
            onEvent(101);
            startVideo();
        } else if (v == fullscreenButton) {
            if (screen == SCREEN_WINDOW_FULLSCREEN) {
                onEvent(8);
                quitFullscreen();
            } else {
                onEvent(7);
                enterFullscreen();
            }
        } else if (v == this) {
            onEvent(102);
            bottomBar.setVisibility(bottomBar.getVisibility() == VISIBLE ? INVISIBLE : VISIBLE);
        }
    }

    /** Moves this view over the whole activity content and applies the video's orientation. */
    void enterFullscreen() {
        Activity activity = scanForActivity(getContext());
        // Needs both a hosting activity and a parent to return to. Otherwise nothing changes.
        if (activity == null || !(getParent() instanceof ViewGroup)) {
            return;
        }
        normalParent = (ViewGroup) getParent();
        normalIndex = normalParent.indexOfChild(this);
        normalParams = getLayoutParams();
        // The view must leave its parent before it can be added to the content view.
        normalParent.removeView(this);
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        screen = SCREEN_WINDOW_FULLSCREEN;
        activity.setRequestedOrientation(fullscreenOrientation);
    }

    /** Puts the view back where it was, or removes a player that was opened full screen. */
    void quitFullscreen() {
        // The activity is looked up before the view is detached, although getContext does not
        // depend on the parent.
        Activity activity = scanForActivity(getContext());
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        // With no recorded slot, as for a player built full screen, the view is only removed.
        // Clearing the slot stops a second call from adding the view again.
        if (normalParent != null) {
            normalParent.addView(this, normalIndex, normalParams);
            normalParent = null;
        }
        screen = SCREEN_LAYOUT_NORMAL;
        if (activity != null) {
            // The activity always goes back to portrait, whatever orientation it had before full
            // screen.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    void onEvent(int type) {
        // User actions report only the type, URL and screen mode, with no extra objects.
        PlayerLauncher.onEvent(type, url, screen);
    }

    static Activity scanForActivity(Context context) {
        // Unwraps ContextWrapper layers until an Activity is found. It returns null for a context
        // with no activity under it, such as the application context.
        if (context instanceof Activity) {
            return (Activity) context;
        }
        if (context instanceof ContextWrapper) {
            return scanForActivity(((ContextWrapper) context).getBaseContext());
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        int saved = TimeFormatter.getSavedProgress(getContext(), url);
        // Resumes only when the saved position lies strictly between 0 and the duration. A
        // position at or past the end would otherwise start at the finish.
        if (saved > 0 && saved < mp.getDuration()) {
            videoView.seekTo(saved);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        onEvent(6);
        TimeFormatter.onVideoRemoved(getContext(), url);
        // Leaving PLAYING ends the progress poll, so the bar is set to full here.
        setState(STATE_AUTO_COMPLETE);
        seekBar.setProgress(100);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        setState(STATE_ERROR);
        // Returning true marks the error as handled, so VideoView shows no dialog of its own and
        // does not call onCompletion.
        return true;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The event is sent before the seek, with the bar's percent turned into milliseconds.
        onEvent(5);
        int duration = videoView.getDuration();
        if (duration > 0) {
            // The bar uses the default range of 0 to 100. For example, progress 25 in a 120000 ms
            // video seeks to 30000. Long math keeps the product from overflowing.
            videoView.seekTo((int) ((long) seekBar.getProgress() * duration / 100));
        }
    }
}

package screen.recorder.modules.player;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The player class opened full screen by {@link PlayerLauncher#startFullscreen}.
 */
public class VideoPlayerActivity extends SCCustomVideoPlayer {
    public VideoPlayerActivity(Context context) {
        super(context);
    }

    public VideoPlayerActivity(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

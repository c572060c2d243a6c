/*
 * Static front for the players. It holds one listener for user actions, which each player forwards
 * to through onEvent. Back handling, release and startFullscreen all act on the player
 * PlayerManager holds as current. startFullscreen builds a player by reflection, adds it over the
 * activity content, sets it up and starts it.
 */
package screen.recorder.modules.player;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.ViewGroup;

/**
 * Static entry to the players: the action listener, back handling, release and full-screen play.
 */
public class PlayerLauncher {
    /**
     * Static, so it lasts for the process. Setting null silences the events.
     */
    private static PlayerEventListener userAction;

    public static void setJcUserAction(PlayerEventListener listener) {
        userAction = listener;
    }

    static void onEvent(int type, String url, int screen, Object... objects) {
        if (userAction != null) {
            // A player's own onEvent passes no objects, so the array arrives empty.
            userAction.onPlayerEvent(type, url, screen, objects);
        }
    }

    /** Leaves full screen if the current player is in it; returns whether back was used. */
    public static boolean consumeBackPress() {
        SCCustomVideoPlayer player = PlayerManager.getCurrentPlayer();
        // Only a current player in full screen uses back. Otherwise the caller handles it as
        // usual.
        if (player == null || player.screen != SCCustomVideoPlayer.SCREEN_WINDOW_FULLSCREEN) {
            return false;
        }
        if (player.launchedFullscreen) {
            // A player opened by startFullscreen has no earlier place to return to. It is released
            // and then removed from the content view.
            player.release();
            player.quitFullscreen();
        } else {
            // A player moved into full screen from a layout reports quit event 8 and goes back to
            // its saved slot, and it keeps playing.
            player.onEvent(8);
            player.quitFullscreen();
        }
        return true;
    }

    public static boolean backPress() {
        // Same as consumeBackPress.
        return consumeBackPress();
    }

    public static void releaseAll() {
        // Only the current player is released. Other players that are only set up keep their
        // state.
        SCCustomVideoPlayer player = PlayerManager.getCurrentPlayer();
        if (player != null) {
            player.release();
        }
    }

    public static void releaseAllPlayers() {
        releaseAll();
    }

    public static void release() {
        releaseAll();
    }

    /** Opens a player of the given class over the activity and starts the video at once. */
    public static void startFullscreen(Context context, Class<?> playerClass, String url, Object... objects) {
        Activity activity = SCCustomVideoPlayer.scanForActivity(context);
        if (activity == null) {
            return;
        }
        try {
            // The class needs a public constructor taking a Context. Any failure in this block,
            // from reflection to start, is printed, and no player is shown.
            SCCustomVideoPlayer player = (SCCustomVideoPlayer) playerClass.getConstructor(Context.class).newInstance(activity);
            // Set before anything else, so release and quitFullscreen treat this player as one to
            // remove rather than return to a layout.
            player.launchedFullscreen = true;
            ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
            content.addView(player, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // setUp reads objects[0] into fullscreenOrientation, so it must run before the
            // orientation is requested on the next line.
            player.setUp(url, SCCustomVideoPlayer.SCREEN_WINDOW_FULLSCREEN, objects);
            activity.setRequestedOrientation(player.fullscreenOrientation);
            player.startVideo();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

package screen.recorder.modules.player;

/**
 * Holds the player that last started playing; only one plays at a time.
 */
public class PlayerManager {
    private static SCCustomVideoPlayer currentPlayer;

    public static SCCustomVideoPlayer getCurrentPlayer() {
        return currentPlayer;
    }

    static void setCurrentPlayer(SCCustomVideoPlayer player) {
        currentPlayer = player;
    }
}

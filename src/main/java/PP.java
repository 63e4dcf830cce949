/*
 * MIDlet entry point that creates one shared GameState on first start and forwards lifecycle and
 * media events to it.
 */
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class PP extends MIDlet implements PlayerListener {
    private static GameState gameState = null;

    protected boolean notStarted = true;

    public PP() {
        System.gc();
    }

    protected final void startApp() {
        if (gameState == null) {
            gameState = new GameState(this);
        }
        // Also runs on resume after pauseApp, reusing the same GameState.
        gameState.paused = false;
        notStarted = false;
        gameState.clearBusy();
    }

    protected final void pauseApp() {
        if (null != gameState) {
            // When ignorePause is set, a platform pause is ignored and the game keeps running.
            if (gameState.ignorePause) {
                return;
            }
            gameState.paused = true;
            gameState.pauseGame();
        }
        System.gc();
    }

    protected final void destroyApp(boolean unconditional) {
        gameState = null;
        notifyDestroyed();
    }

    /**
     * Any event from a player that has this listener, whatever its type, calls playMusic(0, true);
     * failures are swallowed.
     */
    public final void playerUpdate(Player player, String event, Object data) {
        try {
            GameState.playMusic(0, true);
        } catch (Throwable e) {
        }
    }
}

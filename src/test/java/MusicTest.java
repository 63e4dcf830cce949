import static org.junit.Assert.*;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

/**
 * The theme starts after the splash and loops past its end, stops and starts with the Sound
 * option, and restarts on a player event. The sound device is the null stand-in in stubs/sound.
 */
public class MusicTest {
    static Player theme() throws Exception {
        return (Player) Handset.field(GameState.class, "bgMusic");
    }

    @Test
    public void job19ThemeLoopsAndRestarts() throws Exception {
        Handset.start();
        Handset.waitFor("the title", 10000, () -> GameState.state == 2);
        assertEquals(Player.STARTED, theme().getState());
        // The theme is still started after this pause, so it has looped and not ended.
        Thread.sleep(2500);
        assertEquals(Player.STARTED, theme().getState());
        Handset.menu("the language menu", 3);
        // Picks the language, then options (the third main-menu entry); the first option there
        // turns sound off, and the next SELECT turns it back on.
        Handset.keys("SELECT", "DOWN", "DOWN", "SELECT", "SELECT");
        assertEquals(6, GameState.state);
        assertTrue(theme().getState() != Player.STARTED);
        Handset.keys("SELECT");
        assertEquals(Player.STARTED, theme().getState());
        theme().stop();
        ((PP) Handset.field(GameState.class, "midlet")).playerUpdate(theme(), PlayerListener.STOPPED, null);
        assertEquals(Player.STARTED, theme().getState());
    }
}

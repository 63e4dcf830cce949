/*
 * Takes a fresh game from first start to exit, one test per step in name order. The steps are the
 * splash and fade, choosing a language, menu wrapping, options and their saving, help and about
 * text, and the exit prompt. The saved settings are read straight from record 1 of the record
 * store pINK.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A first run from an empty record store: start, language, menus, options, help, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    static int selection() throws Exception {
        // menuSelection is a private byte field, read by reflection.
        return ((Byte) Handset.field(GameState.class, "menuSelection")).intValue();
    }

    static byte[] record() throws Exception {
        // Opened with create set to false, so the store must already exist. If it does not, the
        // call throws instead of creating one.
        RecordStore store = RecordStore.openRecordStore("pINK", false);
        return store.getRecord(1);
    }

    @Test
    public void job01StartShowsSplashTitleFadeThenLanguageMenu() throws Exception {
        Handset.start();
        Handset.waitFor("the title", 10000, () -> GameState.state == 2);
        Handset.waitFor("the fade", 20000, () -> GameState.state == 16);
        // By the fade, the font and the first frames of both racers must already be loaded.
        assertTrue(GameData.fontLoaded);
        assertNotNull(RacerGame.racerOne.frames[0]);
        assertNotNull(RacerGame.racerTwo.frames[0]);
        Handset.menu("the language menu", 3);
    }

    @Test
    public void job02ChosenLanguageLoadsItsTableAndIsSaved() throws Exception {
        // Three DOWNs from the first entry select the fourth language, which gives German text.
        // Its index 3 is saved as the first byte of the record.
        Handset.keys("DOWN", "DOWN", "DOWN", "SELECT");
        Handset.menu("the main menu", 4);
        assertEquals("Neues Spiel", GameData.strings[35]);
        assertEquals(3, record()[0]);
    }

    @Test
    public void job03MenusWrapBothWays() throws Exception {
        // The main menu wraps both ways. UP from entry 0 reaches entry 5, the last, and DOWN from
        // there returns to 0.
        Handset.keys("UP");
        assertEquals(5, selection());
        Handset.keys("DOWN");
        assertEquals(0, selection());
        Handset.keys("DOWN", "DOWN");
        assertEquals(2, selection());
    }

    @Test
    public void job13OptionsToggleAndSave() throws Exception {
        // From entry 2, SELECT opens options (state 6). The next SELECT turns music off, and DOWN
        // plus SELECT turns hints off.
        Handset.keys("SELECT");
        assertEquals(6, GameState.state);
        Handset.keys("SELECT");
        assertFalse(GameState.musicOn);
        Handset.keys("DOWN", "SELECT");
        assertFalse(GameState.hintsOn);
        byte[] saved = record();
        // Both options are saved at once as zero bytes, at offsets 2 and 4 of the record.
        assertEquals(0, saved[2]);
        assertEquals(0, saved[4]);
        // The options entry after these leads back to the language menu (state 3), where DOWN
        // selects French.
        Handset.keys("DOWN", "SELECT");
        assertEquals(3, GameState.state);
        Handset.keys("DOWN", "SELECT");
        assertEquals("Nouvelle partie", GameData.strings[35]);
    }

    @Test
    public void job14HelpAndAboutWrapAndScroll() throws Exception {
        Handset.keys("DOWN", "DOWN", "DOWN", "SELECT", "DOWN", "SELECT");
        assertEquals(9, GameState.state);
        String[] lines = (String[]) Handset.field(GameState.class, "textLines");
        assertTrue(lines.length > 5);
        for (int i = 0; i < lines.length; i++) {
            // Each help line must fit in 172 pixels, unless it is a single word with no space to
            // break at.
            assertTrue(lines[i], GameData.getTextWidth(lines[i]) <= 172 || lines[i].indexOf(' ') < 0);
        }
        Handset.keys("DOWN");
        // One DOWN scrolls the text by one line.
        assertEquals(1, ((Short) Handset.field(GameState.class, "textScrollPos")).intValue());
        Handset.keys("SELECT", "UP", "SELECT");
        assertEquals(4, GameState.state);
        Handset.keys("UP", "UP", "SELECT");
        assertEquals(11, GameState.state);
        lines = (String[]) Handset.field(GameState.class, "textLines");
        // The second line of the about screen shows the MIDlet-Version from the descriptor.
        assertEquals("1.0.0", lines[1].trim());
        Handset.keys("SELECT");
        assertEquals(4, GameState.state);
    }

    @Test
    public void job16ExitAsksThenDestroysTheSuite() throws Exception {
        // The exit entry asks first (state 12). Choosing the second answer returns to the main
        // menu.
        Handset.keys("UP", "SELECT");
        assertEquals(12, GameState.state);
        Handset.keys("DOWN", "SELECT");
        assertEquals(4, GameState.state);
        Handset.keys("UP", "SELECT", "SELECT");
        // Confirming sets state 0 and destroys the suite, which clears PP's gameState field.
        assertEquals(0, GameState.state);
        Handset.waitFor("the suite destroyed", 5000, () -> Handset.field(PP.class, "gameState") == null);
    }
}

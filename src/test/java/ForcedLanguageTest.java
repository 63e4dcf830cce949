/*
 * Writes an application descriptor that forces Spanish, starts the suite from it, and checks three
 * things: the language menu is skipped, the Spanish strings are loaded, and the options menu has
 * three entries.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

/** The UNITYFORCELANGUAGE application property picks the language and hides the Language option. */
public class ForcedLanguageTest {
    @Test
    public void job02ForcedLanguageSkipsTheLanguageMenu() throws Exception {
        File jad = File.createTempFile("forced", ".jad");
        jad.deleteOnExit();
        FileWriter writer = new FileWriter(jad);
        writer.write("MIDlet-1: Racer, , PP\nMIDlet-Name: Racer\nMIDlet-Vendor: Racer developers\n"
                + "MIDlet-Version: 1.0.0\nMIDlet-Jar-URL: racer.jar\nUNITYFORCELANGUAGE: es\n");
        writer.close();
        // Handset.start reads the descriptor path from the jad property, so this file replaces
        // target/racer.jad for the run.
        System.setProperty("jad", jad.getPath());
        Handset.start();
        // The game goes straight to the main menu (state 4), not the language menu (state 3).
        Handset.menu("the main menu", 4);
        assertEquals("Nueva partida", GameData.strings[35]);
        Handset.keys("DOWN", "DOWN", "SELECT");
        assertEquals(6, GameState.state);
        // The options menu built for a forced language holds three entries.
        assertEquals(3, ((byte[]) Handset.field(GameState.class, "activeMenu")).length);
    }
}

import static org.junit.Assert.*;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;

import org.junit.Test;

/**
 * The theme the game loads for its player. This machine has no sound device, so the phone's
 * player itself cannot be opened here: the test checks the tune the player is given.
 */
public class MusicTest {
    @Test
    public void job19ThemeIsAPlayableMidiTune() throws Exception {
        Sequence theme = MidiSystem.getSequence(PP.class.getResourceAsStream("/theme.mid"));
        assertEquals(1, theme.getTracks().length);
        assertTrue(theme.getTracks()[0].size() > 10);
        assertTrue(theme.getTickLength() > 0);
    }
}

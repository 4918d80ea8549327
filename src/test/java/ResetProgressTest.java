/*
 * Earns progress by finishing stage 0, then resets it through Options and a confirmation prompt,
 * checking both the clearCounter field and the saved record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import org.junit.Test;

// Options' "Reset progress" asks first, then clears the progress and writes the cleared record
// to store 1 (clearCounter, then the 16 counters).
public class ResetProgressTest {
    @Test
    public void resetClearsSavedProgress() throws Exception {
        Phone.start("memory");
        Phone.toMainMenu(false);
        Phone.choose(570360149);
        assertTrue(Phone.waitState(101, 20000));
        Phone.playStage(60000);
        // Finishing stage 0 loads the next stage into play, so this pause happens in stage 1.
        assertTrue(Phone.waitState(101, 20000));
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitState(30, 5000));
        Phone.choose(570360665);
        Phone.choose(570360731);
        assertTrue(Phone.waitState(18, 5000));
        // One stage was cleared, so there is progress to reset.
        assertEquals(1, ((Integer) Phone.get("clearCounter")).intValue());

        Phone.choose(570360691);
        assertTrue(Phone.waitState(23, 3000));
        Phone.choose(570360672);
        assertTrue(Phone.waitState(31, 3000));
        Phone.choose(570360731);
        // Confirming returns to the Options screen (23), not the main menu.
        assertTrue(Phone.waitState(23, 3000));
        assertEquals(0, ((Integer) Phone.get("clearCounter")).intValue());
        // The first two ints are clearCounter and counters[0], so both zeros show the cleared
        // progress was written.
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(GameData.readRecord(1, 1)));
        assertEquals(0, saved.readInt());
        assertEquals(0, saved.readInt());
    }
}

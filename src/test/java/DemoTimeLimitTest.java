/*
 * Starts the phone with the demo descriptor's extra keys, shortening the time limit, then enters a
 * level from the main menu and checks that play ends on the expired screen with the time-up
 * message.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// A demo time limit (here 3 s instead of demo.jad's 120 s) ends play on the expired screen (35).
public class DemoTimeLimitTest {
    @Test
    public void timeLimitEndsPlay() throws Exception {
        String[] jad = LicenceTest.descriptor("demo.jad", 8765);
        for (int i = 0; i < jad.length; i++) {
            // Only a line matching this exact text changes; every other descriptor line passes
            // through unchanged.
            jad[i] = jad[i].replace("Glu-Demo-Time-Limit: 120000", "Glu-Demo-Time-Limit: 3000");
        }
        Phone.start("memory", jad);
        Phone.toMainMenu(false);
        Phone.choose(570360149);
        assertTrue(Phone.waitState(32, 5000));
        Phone.press(Phone.FIRE);
        assertTrue("level not playing, state " + Phone.state(), Phone.waitState(101, 30000));
        assertTrue("no expired screen, state " + Phone.state(), Phone.waitState(35, 15000));
        // A used time above 3000 ms shows the screen appeared only after the limit had run out.
        assertTrue(((Integer) Phone.get("demoTimeUsed")).intValue() > 3000);
        assertEquals("The demo time is up.|Buy the full game?", Phone.get("returnScreen"));
    }
}

import static org.junit.Assert.assertTrue;

import org.junit.Test;

// In play, a frame gap longer than Glu-Idle-Threshold pauses the game into the pause menu, and so
// does a phone pause (hideNotify) once the game is shown again.
public class IdlePauseTest {
    @Test
    public void idleGapAndPhonePauseOpenThePauseMenu() throws Exception {
        Phone.start("memory", "Glu-Idle-Threshold: 400");
        Phone.toMainMenu(false);
        Phone.choose(570360149);
        assertTrue(Phone.waitState(101, 20000));
        Thread.sleep(500);
        // Holding the lock the frame loop takes stalls one frame for 800 ms.
        synchronized (Phone.get("midlet")) {
            Thread.sleep(800);
        }
        assertTrue(Phone.waitState(30, 5000));
        Phone.choose(570360706);
        assertTrue(Phone.waitState(101, 5000));

        Phone.canvas("hideNotify");
        Thread.sleep(300);
        Phone.canvas("showNotify");
        assertTrue(Phone.waitState(30, 5000));
    }
}

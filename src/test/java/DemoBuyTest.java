import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.Test;

// The demo's menu item leads to the upgrade prompt (33); its select leaves through 38 and hands
// Glu-Demo-URL to the phone's platformRequest (GameLoop.openUrl) as the MIDlet ends.
public class DemoBuyTest {
    @Test
    public void upgradePromptOpensBuyUrl() throws Exception {
        Phone.start("memory", LicenceTest.descriptor("demo.jad", 8765));
        List<String> requested = Phone.platformRequests();
        Phone.toMainMenu(false);
        Phone.choose(-3);
        assertTrue(Phone.waitState(33, 5000));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitState(40, 5000));
        for (int i = 0; i < 100 && requested.isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertEquals("[http://127.0.0.1:8765/buy]", requested.toString());
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.Test;

// More games with Glu-Wap-Type push: Yes on the confirmation (31) leaves through 38 and hands
// Glu-Upsell-URL to the phone's platformRequest as the MIDlet ends.
public class UpsellTest {
    @Test
    public void moreGamesOpensUpsellUrl() throws Exception {
        Phone.start("memory", "Glu-Upsell-Enabled: true", "Glu-Upsell-URL: http://127.0.0.1:8765/more",
                "Glu-Wap-Type: push");
        List<String> requested = Phone.platformRequests();
        Phone.toMainMenu(false);
        Phone.choose(570360712);
        assertTrue(Phone.waitState(31, 5000));
        Phone.choose(570360731);
        assertTrue(Phone.waitState(40, 5000));
        for (int i = 0; i < 100 && requested.isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertEquals("[http://127.0.0.1:8765/more]", requested.toString());
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

// The subscription (demo and MRC both on). The licence check asks the refusing stand-in and the
// game does not start; the test then takes startApp's steps after a passed check itself. When the
// demo time is up, select leads to the options (45), the number entry (46), the short-number
// error (47) and, with 10 digits refused by the stand-in, the failure screen (49).
public class SubscriptionTest {
    @Test
    public void subscriptionScreens() throws Exception {
        int port = LicenceServer.start(0).getAddress().getPort();
        List<String> jad = new ArrayList<>();
        for (String file : new String[] {"mrc.jad", "demo.jad"}) {
            for (String line : LicenceTest.descriptor(file, port)) {
                jad.add(line.replace("Glu-Demo-Time-Limit: 120000", "Glu-Demo-Time-Limit: 3000"));
            }
        }
        Phone.start("memory", jad.toArray(new String[0]));
        for (int i = 0; i < 200 && LicenceServer.requests.isEmpty(); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(2000);
        assertEquals("Validating Demo...", LicenceTest.licenceMessage());
        assertEquals("/licence?type=demo&uid=5550100&cid=1&gid=1001&ver=128", LicenceServer.requests.get(0));
        assertNull("the game started", Phone.get("actionSource"));
        GameLoop canvas = GameData.createGameLoop();
        GameData.display.setCurrent(canvas);
        GameData.startGame();

        Phone.toMainMenu(false);
        Phone.choose(570360149);
        assertTrue(Phone.waitState(32, 5000));
        Phone.press(Phone.FIRE);
        assertTrue("no expired screen, state " + Phone.state(), Phone.waitState(35, 45000));
        Phone.press(Phone.FIRE);
        assertEquals(45, Phone.state());
        assertEquals("Choose how to buy the full game.", text());
        Phone.press(Phone.DOWN);
        assertEquals(false, Phone.get("displayEnabled"));
        Phone.press(Phone.UP);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(35, Phone.state());
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(46, Phone.state());
        assertEquals("Type your 10-digit phone number, right softkey to erase.", text());
        Phone.press('5');
        Phone.press('7');
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("5", Phone.get("codeInput"));
        Phone.press(Phone.FIRE);
        assertEquals(47, Phone.state());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(46, Phone.state());
        for (char c : "550123456".toCharArray()) {
            Phone.press(c);
        }
        Phone.press(Phone.FIRE);
        assertEquals(49, Phone.state());
        assertEquals("/subscribe?type=mrc&gid=1001&phNo=5550123456&placeHolder=null", LicenceServer.requests.get(1));
    }

    /** The text painted on 45 and 46, its lines joined by spaces. */
    private static String text() throws Exception {
        char[] chars = (char[]) Phone.get("textChars");
        char[] starts = (char[]) Phone.get("lineStarts");
        char[] lengths = (char[]) Phone.get("lineLengths");
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < starts.length; i++) {
            b.append(i > 0 ? " " : "").append(chars, starts[i], lengths[i]);
        }
        return b.toString();
    }
}

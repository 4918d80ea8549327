import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

// The subscription (demo and MRC both on) sits behind the licence check. With the refusing
// stand-in the check ("Validating Demo...", type=demo, ver=128) refuses and the game does not
// start, so screens 45-49 cannot be reached. What can run is the request itself: the number
// goes through buildUrl and fetchUrl to the stand-in, whose '1' fetchUrl reads as a refusal,
// the answer that leads the entry screen (46) to the failure screen (49).
public class SubscriptionTest {
    @Test
    public void refusedCheckAndRefusedSubscription() throws Exception {
        int port = LicenceServer.start(0).getAddress().getPort();
        List<String> jad = new ArrayList<>(Arrays.asList(LicenceTest.descriptor("mrc.jad", port)));
        jad.addAll(Arrays.asList(LicenceTest.descriptor("demo.jad", port)));
        Phone.start("memory", jad.toArray(new String[0]));
        for (int i = 0; i < 200 && LicenceServer.requests.isEmpty(); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(2000);
        assertEquals("Validating Demo...", LicenceTest.licenceMessage());
        assertEquals("[/licence?type=demo&uid=5550100&cid=1&gid=1001&ver=128]", LicenceServer.requests.toString());
        assertNull("the game started", Phone.get("actionSource"));

        // The request of the entry screen, with the base URL the descriptor gives (Glu-AP-URL).
        Phone.set("baseUrl", "http://127.0.0.1:" + port + "/subscribe?");
        Method build = GameData.class.getDeclaredMethod("buildUrl", String.class);
        Method fetch = GameData.class.getDeclaredMethod("fetchUrl", String.class);
        build.setAccessible(true);
        fetch.setAccessible(true);
        String url = (String) build.invoke(null, "5550123456");
        assertFalse((Boolean) fetch.invoke(null, url));
        assertEquals(2, LicenceServer.requests.size());
        assertTrue(LicenceServer.requests.get(1), LicenceServer.requests.get(1).matches(
                "/subscribe\\?type=(non_)?mrc&gid=1001&phNo=5550123456&placeHolder=null"));
    }
}

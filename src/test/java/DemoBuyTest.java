import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

// The demo's menu item leads to the upgrade prompt (33); its select leaves through 38 and hands
// Glu-Demo-URL to the phone's platformRequest (GameLoop.openUrl) as the MIDlet ends.
public class DemoBuyTest {
    @Test
    public void upgradePromptOpensBuyUrl() throws Exception {
        Phone.start("memory", LicenceTest.descriptor("demo.jad", 8765));
        while (MIDletBridge.getMicroEmulator() == null) {
            Thread.sleep(20);
        }
        // Records what reaches platformRequest, then hands every call on to the emulator.
        final MicroEmulator real = MIDletBridge.getMicroEmulator();
        final List<String> requested = new CopyOnWriteArrayList<>();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class<?>[]{MicroEmulator.class}, (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest")) {
                        requested.add((String) args[0]);
                    }
                    return method.invoke(real, args);
                }));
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

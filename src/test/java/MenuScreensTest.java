import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Help, About, Back through the back stack, a phone pause in the menu, and Exit with its confirmation.
public class MenuScreensTest {
    private static String screenText() throws Exception {
        Object[] items = (Object[]) Phone.get("items");
        return items == null ? "" : String.valueOf(items[0]);
    }

    @Test
    public void menuScreensOpenAndReturn() throws Exception {
        Phone.start("memory");
        Phone.toMainMenu(false);

        Phone.choose(570360683);
        assertTrue(Phone.waitState(25, 3000));
        // The help text names the pause soft key through its %0s.
        assertTrue(screenText(), screenText().contains("right softkey"));
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitState(18, 3000));

        Phone.choose(570360697);
        assertTrue(Phone.waitState(26, 3000));
        assertTrue(screenText(), screenText().contains("1.0.0"));
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitState(18, 3000));
        assertEquals(0, ((Integer) Phone.get("stackTop")).intValue());

        // hideNotify pauses the loop and blanks the screen; showNotify resumes it.
        Phone.canvas("hideNotify");
        Thread.sleep(300);
        assertTrue((Boolean) Phone.get("idle"));
        Phone.canvas("showNotify");
        Thread.sleep(300);
        assertFalse((Boolean) Phone.get("idle"));
        int before = ((Integer) Phone.get("selectedItem")).intValue();
        Phone.press(Phone.DOWN);
        assertEquals(before + 1, ((Integer) Phone.get("selectedItem")).intValue());

        Phone.choose(570360688);
        assertTrue(Phone.waitState(31, 3000));
        Phone.choose(570360731);
        assertTrue(Phone.waitState(40, 3000));
        Thread.sleep(300);
        assertNull(Phone.get("gameThread"));
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import org.junit.Test;

// Touch through GameLoop's pointer methods: a tap on the main menu's second line (Options) opens
// it; in play, a tap closes the opening message and a drag past the 25 px threshold below the player walks it down.
public class TouchTest {
    private static void pointer(String name, int x, int y) throws Exception {
        Method m = Class.forName("GameLoop").getDeclaredMethod(name, int.class, int.class);
        m.setAccessible(true);
        m.invoke(Phone.get("actionSource"), x, y);
    }

    @Test
    public void tapOpensMenuLineAndDragMovesPlayer() throws Exception {
        Phone.start("memory");
        Phone.toMainMenu(false);
        Object font = Phone.get("listFont");
        int row = ((Integer) font.getClass().getMethod("getHeight").invoke(font)).intValue();
        Phone.tap(40, ((Integer) Phone.get("boxY")).intValue() + row * 3 / 2);
        assertTrue(Phone.waitState(23, 3000));
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitState(18, 3000));

        Phone.choose(570360149);
        assertTrue(Phone.waitState(101, 20000));
        Thread.sleep(300);
        // A tap reads on past stage 0's opening message.
        Phone.tap(120, 160);
        assertEquals(0, Phone.get("messageType"));
        Object player = ((Object[]) Phone.get("layers"))[((Integer) Phone.get("touchScriptId")).intValue()];
        short[] attributes = (short[]) player.getClass().getField("attributes").get(player);
        int y = attributes[12];
        int originX = ((Integer) Phone.get("dragOriginX")).intValue();
        int originY = ((Integer) Phone.get("dragOriginY")).intValue();
        pointer("pointerPressed", originX, originY);
        Thread.sleep(100);
        pointer("pointerDragged", originX, originY + 40);
        Thread.sleep(700);
        pointer("pointerReleased", originX, originY + 40);
        assertTrue("player at " + attributes[12], attributes[12] > y);
    }
}

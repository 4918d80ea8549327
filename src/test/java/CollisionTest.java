import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Collision in play: a solid map tile stops the player, and walking over a coin sends the overlap
// event whose script counts the coin and removes it.
public class CollisionTest {
    private static Object object(int type) throws Exception {
        for (Object layer : (Object[]) Phone.get("layers")) {
            if (layer != null && layer.getClass().getField("type").getInt(layer) == type) {
                return layer;
            }
        }
        return null;
    }

    @Test
    public void wallsStopAndCoinsAreCollected() throws Exception {
        Phone.start("memory");
        Phone.toMainMenu(false);
        Phone.choose(570360149);
        assertTrue(Phone.waitState(101, 20000));
        Thread.sleep(300);
        short[] player = ((Layer) object(21)).attributes;
        // The player starts in the top-left corner tile (1, 1); tile (0, 1) is wall.
        Phone.keyDown(Phone.LEFT);
        Thread.sleep(600);
        Phone.keyUp(Phone.LEFT);
        assertEquals(1, player[11] / 16);
        assertEquals(24, player[12]);

        int objects = ((Integer) Phone.get("objectCount")).intValue();
        short[] coin = ((Layer) object(3)).attributes;
        assertEquals(24, coin[12]);
        Phone.keyDown(Phone.RIGHT);
        long end = System.currentTimeMillis() + 5000;
        while (player[11] < coin[11] + 16 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        Phone.keyUp(Phone.RIGHT);
        Thread.sleep(300);
        assertEquals(objects - 1, ((Integer) Phone.get("objectCount")).intValue());
        assertEquals(1, ((short[]) Phone.get("globals"))[0]);
    }
}

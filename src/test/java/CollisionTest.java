import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Collision in play: a solid map tile stops the player, walking over a coin sends the overlap
// event whose script counts the coin and removes it, and a mover that links to a line stops on it.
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

        // A mover (id 6) crosses a line object (id 5) from (0, 100) to (100, 100) at half way; both
        // may link, and the first link holds, so the mover stops on the line.
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitState(30, 5000));
        synchronized (Phone.get("midlet")) {
            Layer[] layers = (Layer[]) Phone.get("layers");
            int mover = free(layers, 0);
            int line = free(layers, mover + 1);
            layers[mover] = linkable(6, 1 << 5, 0);
            layers[line] = linkable(5, 1 << 6, 0x8002);
            short[] attrs = layers[line].attrs;
            attrs[0] = 7;
            attrs[GameData.LAYER_COLHOT_Y] = 100;
            attrs[GameData.LAYER_LINE_X] = 100;
            int active = ((Integer) Phone.get("activeCount")).intValue();
            ((short[]) Phone.get("activeList"))[active] = (short) line;
            Phone.set("activeCount", active + 1);
            assertTrue(GameData.reflectOffSegment(layers[mover], mover, 1 << 5, 50, 90, 50, 110));
            assertEquals(50, GameData.resultX);
            assertEquals(100, GameData.resultY);
            assertEquals((short) 0x8000, layers[mover].attrs[38]);
        }
    }

    private static int free(Layer[] layers, int from) {
        while (layers[from] != null) {
            from++;
        }
        return from;
    }

    /** An object with the collision id, which may link to the ids in mask from any side. */
    private static Layer linkable(int id, int mask, int flags) {
        Layer layer = new Layer(0);
        layer.flags = flags | 0x20000000;
        layer.attrs[GameData.LAYER_ID] = (short) id;
        layer.attrs[39] = (short) mask;
        layer.attrs[40] = -1;
        return layer;
    }
}

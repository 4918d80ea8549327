import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import org.junit.BeforeClass;
import org.junit.Test;

// The object script interpreter (GameData.runScript over a Layer's tables): variables and
// arithmetic, if/else chains, handlers for one kind, state push and pop, and the events that
// entering a state sends.
public class ScriptRulesTest {
    private static Method runScript;

    @BeforeClass
    public static void startLevel() throws Exception {
        Phone.start("memory");
        Phone.toMainMenu(false);
        Phone.choose(570360149);
        Phone.waitState(101, 20000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(30, 5000);
        runScript = Class.forName("GameData").getDeclaredMethod("runScript", int.class, Layer.class);
        runScript.setAccessible(true);
    }

    /** A layer whose state 0 handles event 0 with the given ops; state 1 handles nothing. */
    private static Layer layer(byte[] opcodes, short[] offsets, byte[] operands) {
        Layer layer = new Layer(0);
        layer.stateRanges = new short[]{0, 1, 1};
        layer.eventIds = new byte[]{0};
        layer.handlerRanges = new short[]{0, (short) opcodes.length};
        layer.conditionOffsets = new short[]{-1};
        layer.opcodes = opcodes;
        layer.operandOffsets = offsets;
        layer.operands = operands;
        layer.reset();
        layer.sendEvent(0);
        return layer;
    }

    private static void run(Layer layer) throws Exception {
        synchronized (Phone.get("midlet")) {
            runScript.invoke(null, 0, layer);
        }
    }

    @Test
    public void variablesArithmeticAndConditions() throws Exception {
        Layer layer = layer(new byte[]{9, 51, 47, 9, 48, 9},
                new short[]{0, 3, 9, 14, 17, 18},
                new byte[]{
                        20, 0, 5,                  // 9: vars[20] = 5
                        20, (byte) 0x80, 20, 2, 0, 3,  // 51: vars[20] = vars[20] * 3
                        -2, 20, 0, 0, 15,          // 47: if vars[20] == 15, else skip 2 ops
                        21, 0, 1,                  // 9: vars[21] = 1
                        1,                         // 48: an earlier test passed: skip 1 op
                        22, 0, 1});                // 9: vars[22] = 1 (skipped)
        run(layer);
        assertEquals(15, layer.vars[20]);
        assertEquals(1, layer.vars[21]);
        assertEquals(0, layer.vars[22]);

        Layer other = layer(new byte[]{9, 47, 9}, new short[]{0, 3, 8},
                new byte[]{20, 0, 4, -1, 20, 2, 0, 9, 21, 0, 1});   // vars[20] = 4; if vars[20] > 9 ...
        run(other);
        assertEquals(0, other.vars[21]);
    }

    @Test
    public void aHandlerWhoseKindFailsLeavesTheEventToItsAlternative() throws Exception {
        // Two handlers of event 0: the first for kind 1 only, the second for kind 0 (this layer).
        Layer layer = layer(new byte[]{9, 9}, new short[]{0, 3}, new byte[]{21, 0, 1, 22, 0, 1});
        layer.stateRanges = new short[]{0, 2, 2};
        layer.eventIds = new byte[]{0, 0};
        layer.handlerRanges = new short[]{0, 1, 2};
        layer.conditionOffsets = new short[]{0, 4};
        layer.conditionMasks = new byte[]{2, 0, 0, 0, 1, 0, 0, 0};
        run(layer);
        assertEquals(0, layer.vars[21]);
        assertEquals(1, layer.vars[22]);
        assertEquals(0, layer.pendingEvents[0]);
    }

    @Test
    public void pushAndPopEnterStates() throws Exception {
        Layer layer = layer(new byte[]{6}, new short[]{0}, new byte[]{1});   // push state 1
        run(layer);
        assertEquals(1, layer.stackTop);
        assertEquals(1, layer.stateStack[1]);
        // Entering state 1 posts event 0 again; state 1 has no handler, so state 0's runs once more
        // and pushes again.
        assertEquals(0x40, layer.flags & 0x40);
        run(layer);
        assertEquals(2, layer.stackTop);

        Layer popper = layer(new byte[]{7}, new short[]{0}, new byte[]{3});  // pop at the base: replace
        run(popper);
        assertEquals(0, popper.stackTop);
        assertEquals(3, popper.stateStack[0]);
    }

    @Test
    public void spawnIsQueuedAndRunAfterTheTick() throws Exception {
        int objects = ((Integer) Phone.get("objectCount")).intValue();
        // 0: spawn an object of type 3 at (+16, +0), facing 2, level data 0, 0, 0.
        Layer layer = layer(new byte[]{0}, new short[]{0}, new byte[]{3, 0, 16, 0, 0, 2, 0, 0, 0, 0, 0, 0});
        layer.attributes[11] = 40;
        layer.attributes[12] = 56;
        Method tick = Class.forName("GameData").getDeclaredMethod("applyFrameTime", int.class);
        tick.setAccessible(true);
        synchronized (Phone.get("midlet")) {
            runScript.invoke(null, 0, layer);
            short[] queued = (short[]) Phone.get("commandBuffer");
            assertEquals(8, ((Integer) Phone.get("comBufPos")).intValue());
            assertEquals(3, queued[1]);
            tick.invoke(null, 0);
        }
        assertEquals(objects + 1, ((Integer) Phone.get("objectCount")).intValue());
        assertEquals(0, ((Integer) Phone.get("comBufPos")).intValue());
    }
}

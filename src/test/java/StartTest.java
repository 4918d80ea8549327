import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

// The start: boot screens, sound prompt, splash and intro, then the main menu with its items;
// without a sound manager in the descriptor the game runs with no player.
public class StartTest {
    @Test
    public void bootReachesMainMenu() throws Exception {
        Phone.start("memory");
        assertTrue(Phone.waitState(31, 20000));
        Phone.toMainMenu(false);
        assertEquals(18, Phone.state());
        int[] items = Phone.menuItems();
        int[] shown = (int[]) Phone.get("itemIndices");
        int[] ids = new int[shown.length];
        for (int i = 0; i < shown.length; i++) {
            ids[i] = items[shown[i]];
        }
        // New game, Options, Help, About, Exit: no progress yet, so no Continue.
        assertEquals("[570360149, 570360691, 570360683, 570360697, 570360688]", Arrays.toString(ids));
        assertNull(Phone.get("AudioBase.current"));
    }
}

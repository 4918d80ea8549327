import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Method;
import org.junit.Test;

// The resource readers: texts of the selected locale bank, entries read out of order from one bank
// (the shared stream reopens the bank to go back), ids that name no text, and int lists.
public class ResourceRulesTest {
    private static Object call(String name, int id) throws Exception {
        Method m = GameData.class.getDeclaredMethod(name, int.class);
        m.setAccessible(true);
        synchronized (Phone.get("midlet")) {
            return m.invoke(null, id);
        }
    }

    @Test
    public void textsAndListsAreRead() throws Exception {
        Phone.start("memory");
        Phone.toMainMenu(false);
        assertEquals("New game", call("readString", 570360149));
        // Two texts not read before, the later entry of the bank first.
        assertEquals("Final stage", call("readString", 570360098));
        assertEquals("Bonus 1", call("readString", 570360083));
        assertNull(call("readString", 0));
        assertNull(call("readString", 570360000));
        assertEquals(3, ((int[]) call("readIntArray", 622330675)).length);
        assertArrayEquals(new int[]{33555334}, (int[]) call("readIntArray", 33555334));
    }
}

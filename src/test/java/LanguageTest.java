import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Glu-Locale: multi shows the language menu (state 4) with the locales' labels; choosing one
// selects its text bank, whose texts the next screens show.
public class LanguageTest {
    @Test
    public void languageMenuSelectsTheTexts() throws Exception {
        Phone.start("memory", "Glu-Locale: multi");
        assertTrue(Phone.waitState(4, 20000));
        assertEquals(-1, ((Integer) Phone.get("selectedArchive")).intValue());
        Object[] items = (Object[]) Phone.get("items");
        assertEquals("English", items[0]);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitState(31, 20000));
        assertEquals(0, ((Integer) Phone.get("selectedArchive")).intValue());
        assertEquals("Sound", ((String[]) Phone.get("commandLabels"))[1]);
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import org.junit.Test;

// The progress record (store 1): clearCounter then the 16 counters as ints, padded to 1024 bytes;
// loadCounters reads it back, and a record too short to hold them is deleted and the progress
// starts empty.
public class RecordRulesTest {
    @Test
    public void progressRecordLayoutAndBadRecord() throws Exception {
        Phone.start("memory");
        Phone.toMainMenu(false);
        int[] counters = (int[]) Phone.get("counters");
        synchronized (Phone.get("midlet")) {
            Phone.set("clearCounter", 3);
            counters[0] = 2;
            counters[15] = 1;
            GameData.saveCounters();
            byte[] record = GameData.readRecord(1, 1);
            assertEquals(1024, record.length);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            assertEquals(3, in.readInt());
            assertEquals(2, in.readInt());

            Phone.set("clearCounter", 0);
            counters[0] = 0;
            counters[15] = 0;
            GameData.loadCounters();
            assertEquals(3, ((Integer) Phone.get("clearCounter")).intValue());
            assertEquals(2, counters[0]);
            assertEquals(1, counters[15]);

            GameData.writeRecord(1, 1, new byte[]{0, 0, 0, 7});
            GameData.loadCounters();
            assertEquals(0, ((Integer) Phone.get("clearCounter")).intValue());
            assertEquals(0, counters[0]);
            assertFalse(GameData.hasRecordStore(1));
        }
    }
}

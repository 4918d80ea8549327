import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

// demo.jad's play limit (2) counts down in store 2 over three starts; the third start finds it
// used up and shows the expired screen (35), whose select hands the buy URL to the phone.
public class DemoPlayLimitTest {
    @Test
    public void playLimitExpiresAcrossRestarts() throws Exception {
        File home = Files.createTempDirectory("demo").toFile();
        String[] jad = LicenceTest.descriptor("demo.jad", 8765);
        String[] play = {"menu", "choose 570360149", "wait 32", "press -5", "sleep 500", "print demoPlaysLeft"};
        String out = Phone.run(home, jad, play);
        assertTrue(out, out.contains("wait 32 true\n") && out.contains("demoPlaysLeft=1\n"));
        out = Phone.run(home, jad, play);
        assertTrue(out, out.contains("wait 32 true\n") && out.contains("demoPlaysLeft=0\n"));
        out = Phone.run(home, jad, "menu", "choose 570360149", "wait 35", "print returnScreen", "press -5", "sleep 1500",
                "print screenState");
        assertTrue(out, out.contains("wait 35 true\n"));
        assertTrue(out, out.contains("returnScreen=The demo plays are used up.|Buy the full game?\n"));
        // Headless answers platformRequest with this message.
        assertTrue(out, out.contains("handle the following URL: http://127.0.0.1:8765/buy\n"));
        assertTrue(out, out.contains("screenState=40\n"));
    }
}

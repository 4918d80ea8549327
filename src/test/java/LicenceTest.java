import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.microedition.midlet.MIDlet;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

// The licence check with mrc.jad and the refusing stand-in: every start shows "Validating
// License...", asks the stand-in, keeps the counters in store 3 and never starts the game, nor
// does a resume. Each start is a second JVM with the stores as files under one home.
public class LicenceTest {

    /** The keys of a descriptor at the repo root that game.jad lacks, with the stand-in's port. */
    static String[] descriptor(String file, int port) throws Exception {
        List<String> base = Files.readAllLines(new File("game.jad").toPath());
        List<String> lines = new ArrayList<>();
        BufferedReader r = new BufferedReader(new FileReader(file));
        for (String line; (line = r.readLine()) != null; ) {
            if (!line.trim().isEmpty() && !base.contains(line)) {
                lines.add(line.replace("127.0.0.1:8765", "127.0.0.1:" + port));
            }
        }
        r.close();
        return lines.toArray(new String[0]);
    }

    /** The message on the licence screen, or null when another screen is current. */
    static String licenceMessage() throws Exception {
        // Display.getDisplay would make a second Display if it ran before the MIDlet's first one.
        Object midlet = Phone.get("midlet");
        DisplayAccess display = midlet == null ? null : MIDletBridge.getMIDletAccess((MIDlet) midlet).getDisplayAccess();
        Object current = display == null ? null : display.getCurrent();
        if (!(current instanceof LicenseCanvas)) {
            return null;
        }
        Field f = LicenseCanvas.class.getDeclaredField("message");
        f.setAccessible(true);
        return (String) f.get(current);
    }

    /** The second JVM: starts the MIDlet, lets the check answer, prints what it left. */
    public static void main(String[] args) throws Exception {
        Phone.start("file", args);
        String message = null;
        for (int i = 0; i < 200 && message == null; i++) {
            Thread.sleep(50);
            message = licenceMessage();
        }
        Thread.sleep(3000);
        System.out.println("message=" + message);
        System.out.println("game=" + (Phone.get("actionSource") != null));
        System.out.println("still=" + (licenceMessage() != null));
        // The phone pausing and resuming the MIDlet is a start too: the check runs again.
        MIDletAccess access = MIDletBridge.getMIDletAccess((MIDlet) Phone.get("midlet"));
        access.pauseApp();
        access.startApp();
        Thread.sleep(1000);
        System.out.println("resumed=" + (Phone.get("actionSource") != null) + "," + Phone.state());
        byte[] store = GameData.readStore(3, 1);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store));
        System.out.println("store3=" + in.readInt() + "," + in.readInt() + "," + in.readInt());
        System.exit(0);
    }

    @Test
    public void refusedOnEveryRun() throws Exception {
        int port = LicenceServer.start(0).getAddress().getPort();
        File home = Files.createTempDirectory("licence").toFile();
        String[] jad = descriptor("mrc.jad", port);
        for (int run = 1; run <= 2; run++) {
            String out = Phone.run(home, "LicenceTest", jad);
            assertTrue(out, out.contains("message=Validating License...\n"));
            assertTrue(out, out.contains("game=false\n"));
            assertTrue(out, out.contains("still=true\n"));
            assertTrue(out, out.contains("resumed=false,2\n"));
            // licensed 0, checkCount past Glu-Mrc-Check-Frequency (10) so the next start asks
            // again, graceCount 0.
            assertTrue(out, out.contains("store3=0,11,0\n"));
            // The start and the resume each ask.
            assertEquals(2 * run, LicenceServer.requests.size());
            assertEquals("/licence?uid=5550100&cid=1&gid=1001&ver=1.0.0", LicenceServer.requests.get(2 * run - 1));
        }
    }

    // With no server at all mrc.jad allows no grace run (Glu-Mrc-Grace-Runs-Allowed: 0).
    @Test
    public void refusedWithoutServer() throws Exception {
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = closed.getLocalPort();
        closed.close();
        String out = Phone.run(Files.createTempDirectory("licence").toFile(), "LicenceTest", descriptor("mrc.jad", port));
        assertTrue(out, out.contains("message=Validating License...\n"));
        assertTrue(out, out.contains("game=false\n"));
        assertTrue(out, out.contains("resumed=false,2\n"));
        // licensed 1 (so the next start asks again), checkCount 0, graceCount 2 (start and resume).
        assertTrue(out, out.contains("store3=1,0,2\n"));
    }
}

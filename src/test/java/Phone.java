import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * Runs the game's MIDlet in the emulator (org.microemu.app.Headless, 240x320) in this JVM and
 * drives it through its canvas. GameData is all static, so one JVM runs one game: each test class
 * gets its own JVM, and a restart is a second JVM (see run).
 */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private Phone() {
    }

    /** Starts the MIDlet with game.jad plus the given descriptor lines; rms is "memory" or "file". */
    public static void start(String rms, String... jadLines) throws Exception {
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        BufferedReader base = new BufferedReader(new java.io.FileReader("game.jad"));
        for (String line; (line = base.readLine()) != null; ) {
            w.write(line + "\n");
        }
        base.close();
        for (String line : jadLines) {
            w.write(line + "\n");
        }
        w.close();
        final String[] args = {"--rms", rms, "--resizableDevice", "240", "320", "--appclassloader", "system",
                "GameMIDletFAMGUY", "--propertiesjad", jad.getPath()};
        Thread t = new Thread(() -> org.microemu.app.Headless.main(args));
        t.setDaemon(true);
        t.start();
    }

    /** Records the URLs that reach the phone's platformRequest, handing every call on to the emulator. */
    public static List<String> platformRequests() throws Exception {
        while (MIDletBridge.getMicroEmulator() == null) {
            Thread.sleep(20);
        }
        final MicroEmulator real = MIDletBridge.getMicroEmulator();
        final List<String> requested = new CopyOnWriteArrayList<>();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class<?>[]{MicroEmulator.class}, (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest")) {
                        requested.add((String) args[0]);
                    }
                    return method.invoke(real, args);
                }));
        return requested;
    }

    /** A static field of GameData, or of another class when written Class.field. */
    public static Object get(String field) throws Exception {
        int dot = field.lastIndexOf('.');
        Class<?> owner = Class.forName(dot < 0 ? "GameData" : field.substring(0, dot));
        Field f = owner.getDeclaredField(field.substring(dot + 1));
        f.setAccessible(true);
        return f.get(null);
    }

    public static void set(String field, Object value) throws Exception {
        Field f = Class.forName("GameData").getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    public static int state() throws Exception {
        return ((Integer) get("screenState")).intValue();
    }

    /** Waits up to ms for the screen state; true when reached. */
    public static boolean waitState(int state, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (Class.forName("GameData").getDeclaredField("screenState") != null && state() == state) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    private static void canvasCall(String name, Class<?>[] types, Object... args) throws Exception {
        Object canvas = get("actionSource");
        Method m = Class.forName("GameLoop").getDeclaredMethod(name, types);
        m.setAccessible(true);
        m.invoke(canvas, args);
    }

    /** Calls a no-argument method of the canvas, such as hideNotify. */
    public static void canvas(String name) throws Exception {
        canvasCall(name, new Class<?>[0]);
    }

    public static void keyDown(int code) throws Exception {
        canvasCall("keyPressed", new Class<?>[]{int.class}, code);
    }

    public static void keyUp(int code) throws Exception {
        canvasCall("keyReleased", new Class<?>[]{int.class}, code);
    }

    /** Presses and releases a key, leaving the loop a few frames for each. */
    public static void press(int code) throws Exception {
        keyDown(code);
        Thread.sleep(200);
        keyUp(code);
        Thread.sleep(200);
    }

    public static void tap(int x, int y) throws Exception {
        canvasCall("pointerPressed", new Class<?>[]{int.class, int.class}, x, y);
        Thread.sleep(200);
        canvasCall("pointerReleased", new Class<?>[]{int.class, int.class}, x, y);
        Thread.sleep(200);
    }

    /** The item ids of the menu on screen (listeners[0]) and the chosen index (listeners[1][3]). */
    public static int[] menuItems() throws Exception {
        Object[] menu = (Object[]) get("listeners");
        return menu == null ? null : (int[]) menu[0];
    }

    /** Moves the selection down until the item id is selected, then selects it. */
    public static void choose(int itemId) throws Exception {
        for (int i = 0; i < 20; i++) {
            Object[] menu = (Object[]) get("listeners");
            int[] ids = (int[]) menu[0];
            int[] itemIndices = (int[]) get("itemIndices");
            int selected = ((Integer) get("selectedItem")).intValue();
            if (ids[itemIndices[selected]] == itemId) {
                press(FIRE);
                return;
            }
            press(DOWN);
        }
        throw new AssertionError("menu item " + itemId + " not found");
    }

    /** From the start of the MIDlet to the main menu: answers the sound prompt and skips the intro. */
    public static void toMainMenu(boolean sound) throws Exception {
        if (!waitState(31, 20000)) {
            throw new AssertionError("no sound prompt, state " + state());
        }
        choose(sound ? 570360731 : 570360699);
        long end = System.currentTimeMillis() + 30000;
        while (state() != 18 && System.currentTimeMillis() < end) {
            if (state() == 9 || state() == 14) {
                tap(120, 160);
            }
            Thread.sleep(100);
        }
        if (state() != 18) {
            throw new AssertionError("no main menu, state " + state());
        }
        Thread.sleep(300);
    }

    /** Object i's attributes, or null for an empty slot. */
    private static short[] attributes(Object layer) throws Exception {
        return layer == null ? null : (short[]) layer.getClass().getField("attributes").get(layer);
    }

    private static int type(Object layer) throws Exception {
        return layer.getClass().getField("type").getInt(layer);
    }

    /** The collision bits of tile (col, row) of map layer 0: runs of {start, length, offset} over codes. */
    private static int solid(int col, int row) throws Exception {
        short[] runs = ((short[][]) get("cellCodes"))[0];
        byte[] bytes = ((byte[][]) get("cellBytes"))[0];
        int pos = row * ((Integer) get("mapWidth")).intValue() + col;
        for (int j = 0; j < runs.length; j += 3) {
            if (pos >= runs[j] && pos < runs[j] + runs[j + 1]) {
                return ((byte[]) get("tileCollision"))[bytes[runs[j + 2] + pos - runs[j]] & 255];
            }
        }
        return -1;
    }

    /**
     * Walks the player (type 21) with the direction keys to every coin (type 3), then to the exit
     * (type 2 or 5), by a shortest path over the map's floor tiles, until play (state 101) ends.
     */
    public static void playStage(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        int w = ((Integer) get("mapWidth")).intValue();
        int h = ((Integer) get("mapHeight")).intValue();
        while (state() == 101 && System.currentTimeMillis() < end) {
            Object[] layers = (Object[]) get("layers");
            short[] player = null;
            short[] target = null;
            boolean coins = false;
            for (Object l : layers) {
                if (l != null && type(l) == 21) {
                    player = attributes(l);
                }
                if (l != null && type(l) == 3) {
                    coins = true;
                    target = attributes(l);
                }
            }
            if (!coins) {
                for (Object l : layers) {
                    if (l != null && (type(l) == 2 || type(l) == 5)) {
                        target = attributes(l);
                    }
                }
            }
            int from = player[12] / 16 * w + player[11] / 16;
            int to = target[12] / 16 * w + target[11] / 16;
            int[] previous = new int[w * h];
            java.util.Arrays.fill(previous, -1);
            java.util.ArrayDeque<Integer> queue = new java.util.ArrayDeque<>();
            queue.add(to);
            previous[to] = to;
            while (!queue.isEmpty() && previous[from] < 0) {
                int c = queue.poll();
                int[] next = {c - 1, c + 1, c - w, c + w};
                for (int n : next) {
                    if (n >= 0 && n < w * h && previous[n] < 0 && Math.abs(n % w - c % w) <= 1 && solid(n % w, n / w) != 15) {
                        previous[n] = c;
                        queue.add(n);
                    }
                }
            }
            int step = previous[from];
            int key = step == from - 1 ? LEFT : step == from + 1 ? RIGHT : step == from - w ? UP : DOWN;
            keyDown(key);
            long stepEnd = System.currentTimeMillis() + 800;
            while (state() == 101 && System.currentTimeMillis() < stepEnd && player[12] / 16 * w + player[11] / 16 == from) {
                Thread.sleep(10);
            }
            keyUp(key);
            Thread.sleep(60);
        }
    }

    /**
     * Runs a second JVM with Phone.main and the given commands (one per line, see main), with
     * record stores kept as files under home, and returns what it printed.
     */
    public static String run(File home, String[] jadLines, String... commands) throws Exception {
        return run(home, "Phone", jadLines, commands);
    }

    /** The same with another main class, such as a test's own. */
    public static String run(File home, String mainClass, String[] jadLines, String... commands) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("-Djava.awt.headless=true");
        cmd.add("-Duser.home=" + home.getPath());
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(mainClass);
        for (String line : jadLines) {
            cmd.add(line);
        }
        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.redirectErrorStream(true);
        Process p = pb.start();
        StringBuilder script = new StringBuilder();
        for (String c : commands) {
            script.append(c).append('\n');
        }
        p.getOutputStream().write(script.toString().getBytes("UTF-8"));
        p.getOutputStream().close();
        StringBuilder out = new StringBuilder();
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
        for (String line; (line = r.readLine()) != null; ) {
            out.append(line).append('\n');
        }
        p.waitFor();
        return out.toString();
    }

    /**
     * A game in this JVM, with record stores as files. Arguments are descriptor lines; standard
     * input holds commands: menu (answer no to sound, reach the main menu), choose ID, press CODE,
     * wait STATE, print FIELD, play (finish the stage), sleep MS.
     */
    public static void main(String[] args) throws Exception {
        start("file", args);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split(" ");
            if (w[0].equals("menu")) {
                toMainMenu(false);
            } else if (w[0].equals("choose")) {
                choose(Integer.parseInt(w[1]));
            } else if (w[0].equals("press")) {
                press(Integer.parseInt(w[1]));
            } else if (w[0].equals("wait")) {
                System.out.println("wait " + w[1] + " " + waitState(Integer.parseInt(w[1]), 30000));
            } else if (w[0].equals("print")) {
                Object v = get(w[1]);
                System.out.println(w[1] + "=" + (v instanceof int[] ? java.util.Arrays.toString((int[]) v) : v));
            } else if (w[0].equals("play")) {
                playStage(60000);
            } else if (w[0].equals("sleep")) {
                Thread.sleep(Long.parseLong(w[1]));
            }
        }
        System.exit(0);
    }
}

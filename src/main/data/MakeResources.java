/*
 * MakeResources: writes every resource file the game reads into one folder, in the layouts that
 * GameData's readers consume (files named "/" + hex number; banks with an entry table, or whole
 * files). Run from the repository root:
 *
 *     java src/main/data/MakeResources.java src/main/resources
 *
 * It writes:
 *   18       bank 24: index table (one locale), tile-set lists, intro list, map list, empty lists
 *   19       bank 25: the English texts (entries 269..930)
 *   2        bank 2: stage table (two story stages and one bonus stage)
 *   7        bank 7: level id tables (sprite pairs, message preloads)
 *   1        bank 1: object layers (player, coins, guard, exit)
 *   3        bank 3: the two maps
 *   390      object scripts, one section per object type (types 1 and 7..20 are empty)
 *   3a5      shared sprite tables (shapes with colours); 3a6 sprite group 0 (shapes only)
 *   381 394  font glyph strip (PNG) and glyph table
 *   386 396 352 35c 35e 39e 33c 393   softkey icons, logo, menu header, selection bar, arrows
 *   399 38d 358 364 354 34b 36c 3a3   message box border pieces
 *   400-402  intro pictures; 410-415 tile images (16x16: floor, wall, second floor per stage)
 *   100-102  silent MIDI files
 * Images are flat-colour placeholders, but for the font's glyph strip. All multi-byte numbers are big-endian.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

public class MakeResources {
    static File dir;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();
        texts();
        lists();
        stages();
        maps();
        objectScripts();
        spriteTables();
        images();
        font();
        sounds();
    }

    // ---------------------------------------------------------------- containers

    interface Body {
        void write(DataOutputStream d) throws IOException;
    }

    static byte[] bytes(Body body) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        body.write(d);
        d.flush();
        return b.toByteArray();
    }

    static void save(int fileNumber, byte[] data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(new File(dir, Integer.toHexString(fileNumber)))) {
            f.write(data);
        }
    }

    // Bank file: u16 flags (0x8000 ids are a run from a base, 0x4000 offsets are s32), u16 count,
    // [u16 base] or per entry a u16 id, per entry its absolute offset, s32 end offset, then data.
    static void bank(int bank, TreeMap<Integer, byte[]> entries, boolean run) throws IOException {
        int count = entries.size();
        int total = 0;
        for (byte[] e : entries.values()) total += e.length;
        int header = 4 + (run ? 2 : 2 * count) + 2 * count + 4;
        boolean wide = header + 2 * count + total > 0xFFFF;
        if (wide) header += 2 * count;
        int flags = (run ? 0x8000 : 0) | (wide ? 0x4000 : 0);
        int headerSize = header;
        save(bank, bytes(d -> {
            d.writeShort(flags);
            d.writeShort(count);
            if (run) d.writeShort(entries.firstKey());
            int offset = headerSize;
            for (Map.Entry<Integer, byte[]> e : entries.entrySet()) {
                if (!run) d.writeShort(e.getKey());
                if (wide) d.writeInt(offset); else d.writeShort(offset);
                offset += e.getValue().length;
            }
            d.writeInt(offset);
            for (byte[] e : entries.values()) d.write(e);
        }));
    }

    // readIntArray's type-5 form: u16 count, count x s32.
    static byte[] intList(int... ids) throws IOException {
        return bytes(d -> {
            d.writeShort(ids.length);
            for (int id : ids) d.writeInt(id);
        });
    }

    // ---------------------------------------------------------------- texts (bank 25)

    static final String[][] TEXTS = {
        // loading and softkeys
        {"570360077", "Loading"},
        {"570360675", "Select"},
        {"570360738", "Change"},
        {"570360645", "Back"},
        {"570360662", "Pause"},
        {"570360688", "Exit"},
        {"570360667", "Please wait"},
        // sound prompt and yes/no
        {"570360690", "Sound|Turn the sound on?"},
        {"570360731", "Yes"},
        {"570360699", "No"},
        // main menu
        {"570360148", "Continue"},
        {"570360149", "New game"},
        {"570360151", "Choose level"},
        {"570360150", "Bonus games"},
        {"570360159", "Stage list"},
        {"570360643", "Extras"},
        {"570360712", "More games"},
        {"570360691", "Options"},
        {"570360683", "Help"},
        {"570360697", "About"},
        {"570360674", "Exit the game?|Are you sure?"},
        {"570360659", "Start over?|Progress on this run is lost."},
        // options
        {"570360693", "Sound"},
        {"570360681", "Vibrate"},
        {"570360698", "On"},
        {"570360673", "Off"},
        {"570360672", "Reset progress"},
        {"570360639", "Reset progress?|All levels will be locked again."},
        // help and about
        {"570360714", "Use the arrow keys to move.\nPick up the yellow coins, keep away from the"
                + " red guard and walk into the green exit.\nPress the %0s to pause."},
        // about: %1s = MIDlet-Version, %2s..%4s = the three lines below (%0s, the title the
        // code passes, and %5s, its build tag, are left out)
        {"570360737", "%2s\nVersion %1s\n%3s\n%4s"},
        {"570360669", "A small maze game."},
        {"570360649", "Made with plain shapes."},
        {"570360637", "Thanks for playing."},
        // pause menu and its help texts
        {"570360721", "Paused"},
        {"570360706", "Resume"},
        {"570360694", "Restart level"},
        {"570360161", "Skip level"},
        {"570360665", "Quit"},
        {"570360709", "Quit the level?|Progress in this level is lost."},
        {"570360641", "Arrow keys move. Coins are yellow, the guard is red, the exit is green."},
        {"570360652", "Arrow keys move. Reach the green exit."},
        {"570360689", "Arrow keys move. Reach the green exit."},
        {"570360644", "Arrow keys move. Reach the green exit."},
        {"570360727", "Arrow keys move. Reach the green exit."},
        {"570360646", "Arrow keys move. Reach the green exit."},
        {"570360718", "Arrow keys move. Reach the green exit."},
        {"570360686", "Arrow keys move. Reach the green exit."},
        // level end and results
        {"570360152", "The end"},
        {"570360154", "You reached the last exit. Well done!"},
        {"570360153", "Level complete"},
        {"570360156", "You finished the final stage!"},
        {"570360155", "You cleared the level."},
        {"570360157", "Best result for this level!"},
        {"570360158", "You earned a star."},
        // level names: 570360160 gets its number appended
        {"570360160", "Level "},
        {"570360084", "Garden"}, {"570360086", "Cellar"}, {"570360090", "Castle"},
        {"570360092", "Forest"}, {"570360093", "Harbour"}, {"570360094", "Tower"},
        {"570360096", "Caves"}, {"570360083", "Bonus 1"}, {"570360085", "Bonus 2"},
        {"570360087", "Bonus 3"}, {"570360088", "Bonus 4"}, {"570360089", "Bonus 5"},
        {"570360091", "Bonus 6"}, {"570360095", "Bonus 7"}, {"570360097", "Bonus 8"},
        {"570360098", "Final stage"},
        // in-level messages (570360099 + n) and their alternates
        {"570360099", "Find the green exit."},
        {"570360100", "Pick up every coin."},
        {"570360101", "Watch out for the guard."},
        {"570360162", "Find the green exit."},
        {"570360163", "Pick up every coin."},
        // demo and subscription texts
        {"570360176", "Demo"},
        {"570360177", "Demo: %0s plays left, %1s seconds each.|Press select to play."},
        {"570360179", "No demo plays left.|Get the full game?"},
        {"570360180", "The demo time is over.|Get the full game?"},
        {"570360181", "Liked the demo?|Get the full game to play every level."},
        {"570360182", "Not in the demo."},
        {"570360185", "The garden levels are in the full game."},
        {"570360186", "The cellar levels are in the full game."},
        {"570360187", "The castle levels are in the full game."},
        {"570360188", "The forest levels are in the full game."},
        {"570360189", "The harbour levels are in the full game."},
        {"570360190", "The tower levels are in the full game."},
        {"570360191", "The cave levels are in the full game."},
        {"570360677", "More games|This opens the web browser."},
        {"570360682", "Find more games|in the web browser of your phone."},
    };

    static void texts() throws IOException {
        // One fixed run over entries 269..930 (ids 0x21FF010D..0x21FF03A2); unused entries are
        // empty strings.
        TreeMap<Integer, byte[]> entries = new TreeMap<>();
        for (int e = 269; e <= 930; e++) entries.put(e, new byte[0]);
        for (String[] t : TEXTS) {
            int id = Integer.parseInt(t[0]);
            int entry = id & 0x7FFF;
            if ((id & 0xFFFF0000) != 0x21FF0000 || entry < 269 || entry > 930) throw new IllegalStateException(t[0]);
            entries.put(entry, t[1].getBytes("UTF-8"));
        }
        bank(25, entries, true);
    }

    // ---------------------------------------------------------------- lists and index (bank 24)

    static final int IMG = 0x02000000; // standalone image file ids: IMG | file number

    static void lists() throws IOException {
        TreeMap<Integer, byte[]> e = new TreeMap<>();
        e.put(446, intList(tileSet(0x410, 0x412, 0x411)));          // tile set 0 (stage 0)
        e.put(447, intList(tileSet(0x413, 0x415, 0x414)));          // tile set 1 (stage 1)
        e.put(817, intList());                                      // preload at state 5
        e.put(818, intList());                                      // preload in loadAssets
        e.put(819, intList(IMG | 0x400, IMG | 0x401, IMG | 0x402)); // intro pictures
        e.put(820, intList(0x23030001, 0x23030002));                // maps: bank 3 entries 1, 2
        e.put(821, intList());                                      // chain sprites (stage type 1)
        // index table 538444598: s32 n, n x s32, u8 m, m x {UTF key, UTF label, s32 bank}
        e.put(822, bytes(d -> {
            d.writeInt(0);
            d.writeByte(1);
            d.writeUTF("en");
            d.writeUTF("English");
            d.writeInt(25);
        }));
        bank(24, e, false);
    }

    // Tile set of 15 images: 0 floor, 1 second floor, 14 wall; 2..13 repeat the floor (unused).
    // See map(): a map code's image bytes are 1, 2 and 15.
    static int[] tileSet(int floor, int floor2, int wall) {
        int[] ids = new int[15];
        for (int i = 0; i < 15; i++) ids[i] = IMG | floor;
        ids[1] = IMG | floor2;
        ids[14] = IMG | wall;
        return ids;
    }

    // ---------------------------------------------------------------- stages and levels

    // Object types = script sections (see objectScripts). The player's type is 21, one of the types
    // opcode 31 gives touch controls: on stage type 0 a vertical drag presses up or down.
    static final int T_CONTROL = 0, T_PLAYER = 21, T_EXIT = 2, T_COIN = 3, T_GUARD = 4, T_LAST_EXIT = 5,
            T_CONTROL_MESSAGE = 6;

    static void stages() throws IOException {
        // Stage table 587334502 (bank 2 entry 870): s16 count, count x 7 bytes
        // {type, level data X, map index, tile set, unused, object capacity, controller type}.
        TreeMap<Integer, byte[]> st = new TreeMap<>();
        st.put(870, bytes(d -> {
            d.writeShort(3);
            d.write(new byte[] {0, 0, 0, 0, 0, 24, T_CONTROL_MESSAGE});
            d.write(new byte[] {0, 1, 1, 1, 0, 24, T_CONTROL});
            // A bonus stage (type 7) on the first stage's level data: the bonus list plays it.
            d.write(new byte[] {7, 0, 0, 0, 0, 24, T_CONTROL});
        }));
        bank(2, st, false);

        // Level id tables 587661728 + X (bank 7 entry 416 + X): sprite (group, part) pairs,
        // level values, message text preloads, sample preloads, effect ids.
        TreeMap<Integer, byte[]> ids = new TreeMap<>();
        for (int x = 0; x < 2; x++) {
            int message = x;
            ids.put(416 + x, bytes(d -> {
                d.writeShort(1);
                d.writeShort(0);
                d.writeShort(0);
                d.writeShort(0);
                d.writeShort(1);
                d.writeShort(message);
                d.writeShort(0);
                d.writeShort(0);
            }));
        }
        bank(7, ids, false);

        // Object layers 587268482 + X (bank 1 entry 386 + X): s8 layer count, per layer s16 count
        // and count x {s16 type (bit 15 set: facing value 1, else 2), s16 x, s16 y}. The map's
        // unit scale is 16, so x and y are pixels (object centres).
        TreeMap<Integer, byte[]> objects = new TreeMap<>();
        objects.put(386, objectLayer(new int[][] {
            {T_PLAYER | 0x8000, cell(1), cell(1)},
            {T_COIN, cell(5), cell(1)}, {T_COIN, cell(9), cell(5)}, {T_COIN, cell(2), cell(12)},
            {T_GUARD | 0x8000, cell(5), cell(9)},
            {T_EXIT, cell(14), cell(18)},
        }));
        objects.put(387, objectLayer(new int[][] {
            {T_PLAYER | 0x8000, cell(1), cell(18)},
            {T_COIN, cell(7), cell(18)}, {T_COIN, cell(12), cell(3)}, {T_COIN, cell(3), cell(7)},
            {T_GUARD | 0x8000, cell(3), cell(11)}, {T_GUARD, cell(12), cell(15)},
            {T_LAST_EXIT, cell(13), cell(1)},
        }));
        bank(1, objects, false);
    }

    static int cell(int n) {
        return n * 16 + 8;
    }

    static byte[] objectLayer(int[][] list) throws IOException {
        return bytes(d -> {
            d.writeByte(1);
            d.writeShort(list.length);
            for (int[] o : list) {
                d.writeShort(o[0]);
                d.writeShort(o[1]);
                d.writeShort(o[2]);
            }
        });
    }

    // ---------------------------------------------------------------- maps (bank 3)

    // '#' wall (solid on every side), '.' floor, ',' second floor. 16 x 20 tiles each.
    static final String[][] MAPS = {{
        "################",
        "#..............#",
        "#.####.####.##.#",
        "#.#,,,.#,,,..#.#",
        "#.#,,,.#,,,..#.#",
        "#...........##.#",
        "#.#####.##.....#",
        "#.....#..#.###.#",
        "###.#.#..#...#.#",
        "#...#..........#",
        "#.###.####.#####",
        "#.#,,,,,,#.....#",
        "#...,,,,,#.###.#",
        "#.#,,,,,,#...#.#",
        "#.#####.####.#.#",
        "#.......#....#.#",
        "#.#####.#.####.#",
        "#.....#......#.#",
        "#.###...####...#",
        "################",
    }, {
        "################",
        "#.......#......#",
        "#.#####.#.####.#",
        "#.#,,,#...#,,,.#",
        "#.#,,,#.#.#,,,.#",
        "#.....#.#......#",
        "#####.#.######.#",
        "#..............#",
        "#.####.######..#",
        "#.#,,,.#,,,,,#.#",
        "#.#,,,.#,,,,,#.#",
        "#..............#",
        "###.####.#####.#",
        "#......#.#.....#",
        "#.####.#.#.###.#",
        "#.#....#...#...#",
        "#.#.####.###.#.#",
        "#...#,,,.....#.#",
        "#..............#",
        "################",
    }};

    static void maps() throws IOException {
        TreeMap<Integer, byte[]> e = new TreeMap<>();
        for (int m = 0; m < MAPS.length; m++) e.put(1 + m, map(MAPS[m]));
        bank(3, e, false);
    }

    // s8 layers, u8 unit scale, u16 width, u16 height, u16 code count, codes x {s8 base image + 1,
    // s8 overlay image + 1, s8 collision bits}, then per layer s16 runs, s16 data length and runs x
    // {s16 first cell, s16 length, length x u8 code}. Collision bits: a move down needs bits 1|2,
    // up 4|8, right 1|4, left 2|8, so 15 is solid from every side and 1 or 2 is never solid.
    // The three bytes of a code are equal (floor 1, second floor 2, wall 15, with the tile set
    // built to match), so the map reads the same whichever byte is taken as image, overlay or
    // collision.
    static byte[] map(String[] rows) throws IOException {
        int w = rows[0].length(), h = rows.length;
        return bytes(d -> {
            d.writeByte(1);
            d.writeByte(16);
            d.writeShort(w);
            d.writeShort(h);
            d.writeShort(3);
            d.write(new byte[] {1, 1, 1});    // code 0: floor
            d.write(new byte[] {15, 15, 15}); // code 1: wall
            d.write(new byte[] {2, 2, 2});    // code 2: second floor
            d.writeShort(h);                 // one run per row
            d.writeShort(w * h);
            for (int r = 0; r < h; r++) {
                if (rows[r].length() != w) throw new IllegalStateException("map row " + r);
                d.writeShort(r * w);
                d.writeShort(w);
                for (char c : rows[r].toCharArray()) d.writeByte(c == '#' ? 1 : c == ',' ? 2 : 0);
            }
        });
    }

    // ---------------------------------------------------------------- object scripts (/390)

    static void objectScripts() throws IOException {
        Section[] sections = new Section[T_PLAYER + 1];
        sections[T_CONTROL] = controller(false);
        sections[T_PLAYER] = player();
        sections[T_EXIT] = exit(52);
        sections[T_COIN] = coin();
        sections[T_GUARD] = guard();
        sections[T_LAST_EXIT] = exit(53);
        sections[T_CONTROL_MESSAGE] = controller(true);
        ByteArrayOutputStream pool = new ByteArrayOutputStream();
        byte[][] bodies = new byte[sections.length][];
        // A section of size 0 is skipped by the reader.
        for (int i = 0; i < sections.length; i++) bodies[i] = sections[i] == null ? new byte[0] : sections[i].bytes(pool);
        byte[] operands = pool.toByteArray();
        save(0x390, bytes(d -> {
            d.writeShort(bodies.length);
            for (byte[] b : bodies) d.writeShort(b.length);
            for (byte[] b : bodies) d.write(b);
            d.writeShort(operands.length);
            d.write(operands);
        }));
    }

    // Drawing: opcode 16 (group 0, slot 0) gives the object the sprite of group 0 and starts its
    // animation 0; opcode 17 (k, loop 1, 0) switches to animation k of that group (see
    // spriteTables: 0 player, 1 coin, 2 open exit, 3 guard, 4 closed exit).
    // Events (see Layer.java): 0 state entry / creation, 46..49 left/right/up/down pressed,
    // 50 all directions released, 51 horizontal released, 52 vertical released, 56 move done,
    // 58 blocked, 63 + id touched (overlap test), 98 + id overlapped by that id. 200 is this
    // file's own "try to move" event, sent with opcode 11 (to self) or 12 (to a type).
    static final int E_START = 0, E_LEFT = 46, E_RIGHT = 47, E_UP = 48, E_DOWN = 49, E_RELEASED = 50,
            E_H_RELEASED = 51, E_V_RELEASED = 52, E_MOVED = 56, E_BLOCKED = 58, E_MOVE = 200;
    // Collision ids (opcode 40): player 0, coin 1, exit 2, guard 3.
    static final int ID_PLAYER = 0, ID_COIN = 1, ID_EXIT = 2, ID_GUARD = 3;
    // Free attributes (52..63) used by the scripts, and globals (code -1 = globals[0]).
    static final int DIR_X = 52, DIR_Y = 53, MOVING = 54, START_X = 56, START_Y = 57;
    static final int COINS_TAKEN = -1, COINS_TOTAL = -2;

    /** The controller (stage byte 6): sets the draw order key to y (attribute 12) before the
     *  other objects are created, and passes the direction keys on to the player type, in case
     *  the key events reach it. Stage 0's controller also shows message 0 (570360099) at its
     *  start (opcode 54: text 0, position 0 = bottom, type 1 + 1 = the wide box). */
    static Section controller(boolean message) {
        Section s = new Section(0).state().on(E_START, message ? new Op[] {op(34, 12), op(54, 0, 0, 1)}
                : new Op[] {op(34, 12)});
        for (int e : new int[] {E_LEFT, E_RIGHT, E_UP, E_DOWN, E_RELEASED, E_H_RELEASED, E_V_RELEASED})
            s.on(e, op(12, e, T_PLAYER));
        return s;
    }

    /** The player: takes the keys and drags (opcode 31) and the camera (28); one tile per step while a
     *  direction key is held (horizontal first); walls stop it; touching the guard puts it back
     *  at its start. */
    static Section player() {
        int speed = 24;
        return new Section(2).state()
            .on(E_START, op(16, 0, 0), op(15, 1), op(36).v(-6).v(-6).v(12).v(12), op(37, 1, 0),
                op(40, ID_PLAYER), op(41, ID_COIN, 3), op(41, ID_EXIT, 3), op(41, ID_GUARD, 3),
                op(28, 1, 0), op(31, 1), op(9, START_X).var(11), op(9, START_Y).var(12))
            .on(E_LEFT, op(9, DIR_X).v(-1), op(11, E_MOVE))
            .on(E_RIGHT, op(9, DIR_X).v(1), op(11, E_MOVE))
            .on(E_UP, op(9, DIR_Y).v(-1), op(11, E_MOVE))
            .on(E_DOWN, op(9, DIR_Y).v(1), op(11, E_MOVE))
            .on(E_H_RELEASED, op(9, DIR_X).v(0))
            .on(E_V_RELEASED, op(9, DIR_Y).v(0))
            .on(E_RELEASED, op(9, DIR_X).v(0), op(9, DIR_Y).v(0))
            .on(63 + ID_GUARD, op(22, 0), op(23, 0), op(9, MOVING).v(0), op(9, 11).var(START_X),
                op(9, 12).var(START_Y), op(9, 14).v(0), op(9, 15).v(0))
            // a step has ended (or was blocked): snap to the tile centre, then step again
            .on(E_MOVED, snap(11)[0], snap(11)[1], snap(11)[2], snap(12)[0], snap(12)[1], snap(12)[2],
                op(9, MOVING).v(0), op(11, E_MOVE))
            .on(E_MOVE,
                op(47, -12, MOVING, 0).v(0),  // only when no step is running
                op(47, -2, DIR_X, 0).v(-1), op(26).v(-16).v(0).b(speed), op(9, MOVING).v(1),
                op(47, 2, DIR_X, 0).v(1), op(26).v(16).v(0).b(speed), op(9, MOVING).v(1),
                op(47, 2, DIR_Y, 0).v(-1), op(26).v(0).v(-16).b(speed), op(9, MOVING).v(1),
                op(47, 2, DIR_Y, 0).v(1), op(26).v(0).v(16).b(speed), op(9, MOVING).v(1));
    }

    // attribute a = a / 16 * 16 + 8 (opcode 51: target, left, operation, right)
    static Op[] snap(int a) {
        return new Op[] {op(51, a).var(a).b(3).v(16), op(51, a).var(a).b(2).v(16), op(51, a).var(a).b(0).v(8)};
    }

    /** A coin: counts itself at the start; when the player overlaps it, it counts the pick-up,
     *  tells the exits to check, and removes itself. */
    static Section coin() {
        return new Section(1).state()
            .on(E_START, op(16, 0, 0), op(17, 1, 1, 0), op(15, 1), op(36).v(-4).v(-4).v(8).v(8), op(40, ID_COIN),
                op(51, COINS_TOTAL).var(COINS_TOTAL).b(0).v(1))
            .on(98 + ID_PLAYER, op(51, COINS_TAKEN).var(COINS_TAKEN).b(0).v(1), op(58).v(0),
                op(12, E_MOVE, T_EXIT), op(12, E_MOVE, T_LAST_EXIT), op(2));
    }

    /** An exit: closed (grey) until every coin of the level is taken, then open (green); the
     *  player walking into the open exit ends the level: opcode 52 goes on to stage 1, opcode 53
     *  ends the game (result screen). */
    static Section exit(int endOpcode) {
        Op end = endOpcode == 52 ? op(52, 1) : op(53);
        return new Section(1)
            .state()
            .on(E_START, op(16, 0, 0), op(17, 4, 1, 0), op(15, 1), op(36).v(-7).v(-7).v(14).v(14), op(40, ID_EXIT),
                op(11, E_MOVE))
            .on(98 + ID_PLAYER)
            .on(E_MOVE, op(47, -1, COINS_TAKEN, 4).var(COINS_TOTAL), op(5, 1))
            .state()
            .on(E_START, op(17, 2, 1, 0))
            .on(98 + ID_PLAYER, end, op(5, 2))
            .state();
    }

    /** A guard: walks left and right one tile at a time and turns round at walls. */
    static Section guard() {
        int speed = 12;
        return new Section(2).state()
            .on(E_START, op(16, 0, 0), op(17, 3, 1, 0), op(15, 1), op(36).v(-6).v(-6).v(12).v(12), op(37, 1, 0),
                op(40, ID_GUARD), op(9, DIR_X).v(1), op(11, E_MOVE))
            .on(E_BLOCKED, op(51, DIR_X).v(0).b(1).var(DIR_X))
            .on(E_MOVED, op(11, E_MOVE))
            .on(E_MOVE,
                op(47, -1, DIR_X, 0).v(1), op(26).v(16).v(0).b(speed),
                op(47, 1, DIR_X, 0).v(-1), op(26).v(-16).v(0).b(speed));
    }

    /** One script op: opcode and operand bytes (b = 1 byte, v = 2 bytes, var = 2-byte variable
     *  reference 0x80 n, n < 0 = globals[-n - 1]). */
    static final class Op {
        final int code;
        final ByteArrayOutputStream args = new ByteArrayOutputStream();

        Op(int code) {
            this.code = code;
        }

        Op b(int x) {
            if (x < -128 || x > 255) throw new IllegalArgumentException("byte " + x);
            args.write(x);
            return this;
        }

        Op v(int x) {
            if (x < -32768 || x > 65535 || ((x >> 8) & 0xFF) == 0x80) throw new IllegalArgumentException("value " + x);
            args.write(x >> 8);
            args.write(x);
            return this;
        }

        Op var(int n) {
            args.write(0x80);
            args.write(n);
            return this;
        }
    }

    static Op op(int code, int... bytes) {
        Op o = new Op(code);
        for (int x : bytes) o.b(x);
        return o;
    }

    /** A script section: s8 kind, s8 state count, events per state, event ids, op counts per
     *  handler (no condition masks), opcodes, s16 operand offsets into the shared pool. */
    static final class Section {
        final int kind;
        final List<List<Object[]>> states = new ArrayList<>();

        Section(int kind) {
            this.kind = kind;
        }

        Section state() {
            states.add(new ArrayList<>());
            return this;
        }

        Section on(int event, Op... ops) {
            states.get(states.size() - 1).add(new Object[] {event, ops});
            return this;
        }

        byte[] bytes(ByteArrayOutputStream pool) throws IOException {
            List<Object[]> handlers = new ArrayList<>();
            for (List<Object[]> st : states) handlers.addAll(st);
            List<Op> ops = new ArrayList<>();
            for (Object[] h : handlers) for (Op o : (Op[]) h[1]) ops.add(o);
            return MakeResources.bytes(d -> {
                d.writeByte(kind);
                d.writeByte(states.size());
                for (List<Object[]> st : states) d.writeByte(st.size());
                for (Object[] h : handlers) d.writeByte((Integer) h[0]);
                for (Object[] h : handlers) {
                    int n = ((Op[]) h[1]).length;
                    if (n > 127) throw new IllegalStateException("handler too long");
                    d.writeByte(n);
                }
                for (Op o : ops) d.writeByte(o.code);
                for (Op o : ops) {
                    d.writeShort(pool.size());
                    o.args.writeTo(pool);
                }
            });
        }
    }

    // ---------------------------------------------------------------- sprite tables

    // Shapes 2334 + i: {colour, width, height}.
    static final int[][] SHAPES = {
        {0x2F6FE8, 12, 12}, // 0 player body
        {0xFFFFFF, 3, 3},   // 1 eye (white)
        {0xF0C020, 8, 8},   // 2 coin
        {0xFFF0A0, 2, 2},   // 3 coin shine
        {0x20A040, 14, 14}, // 4 exit frame
        {0x0C4A1C, 8, 10},  // 5 exit opening
        {0xD02828, 12, 12}, // 6 guard body
        {0xFFE040, 3, 3},   // 7 guard eye
        {0xF0C020, 4, 8},   // 8 coin, edge on
        {0x1A3A80, 12, 2},  // 9 player feet
        {0x707880, 14, 14}, // 10 closed exit frame
        {0x30343C, 2, 12},  // 11 closed exit bar
    };

    static void spriteTables() throws IOException {
        // Shared tables 50332581 (/3a5): 15 palette patches, 15 image bank sizes, 1156 image cells,
        // 2334 handles, 112 shapes, 10 alternate-part groups. No images are used: every handle
        // is empty and every drawn part is a shape.
        save(0x3a5, bytes(d -> {
            for (int i = 0; i < 15; i++) d.writeShort(0);
            d.writeShort(1083);
            for (int i = 1; i < 15; i++) d.writeShort(0);
            for (int i = 0; i < 1156; i++) {
                d.writeShort(0);
                d.writeByte(-1);
            }
            for (int i = 0; i < 2334; i++) {
                d.writeShort(0);
                d.writeByte(0);
                d.writeByte(0);
            }
            for (int i = 0; i < 112; i++) {
                int[] s = i < SHAPES.length ? SHAPES[i] : new int[] {-1, 1, 1};
                d.writeInt(s[0]);
                d.writeShort(s[1]);
                d.writeShort(s[2]);
                d.writeByte(0);
            }
            for (int i = 0; i < 10; i++) d.writeShort(0);
        }));

        // Sprite group 0 (/3a6). Parts: lists of {shape, dx, dy}, drawn last first, offsets from
        // the object's centre. Frames: lists of {part, dx, dy}. Animations: lists of {frame,
        // time in 10 ms}. Then one group part with an empty 2334-bit image mask.
        int[][][] parts = {
            {{2335, -4, -4}, {2335, 1, -4}, {2343, -6, 4}, {2334, -6, -6}}, // 0 player
            {{2337, -3, -3}, {2336, -4, -4}},                               // 1 coin
            {{2339, -4, -4}, {2338, -7, -7}},                               // 2 exit
            {{2341, -4, -3}, {2341, 1, -3}, {2340, -6, -6}},                // 3 guard
            {{2342, -2, -4}},                                               // 4 coin, edge on
            {{2345, -4, -6}, {2345, 2, -6}, {2344, -7, -7}},                // 5 closed exit
        };
        int[][][] frames = {{{0, 0, 0}}, {{1, 0, 0}}, {{2, 0, 0}}, {{3, 0, 0}}, {{4, 0, 0}}, {{5, 0, 0}}};
        int[][][] anims = {
            {{0, 10}},           // 0 player
            {{1, 40}, {4, 15}},  // 1 coin, turning
            {{2, 10}},           // 2 exit
            {{3, 10}},           // 3 guard
            {{5, 10}},           // 4 closed exit
        };
        save(0x3a6, bytes(d -> {
            for (int[][][] table : new int[][][][] {parts, frames, anims}) {
                d.writeShort(table.length);
                for (int[][] list : table) {
                    d.writeByte(list.length);
                    for (int[] p : list) {
                        d.writeShort(p[0]);
                        d.writeShort(p[1]);
                        if (p.length > 2) d.writeShort(p[2]);
                    }
                }
            }
            d.writeByte(1);
            d.writeShort(2334);
            d.writeShort(0);
            d.write(new byte[(2334 + 7) / 8]);
            d.writeByte(-1);
        }));
    }

    // ---------------------------------------------------------------- images

    // A blank placeholder: one flat colour at the size the game draws it.
    static void png(int fileNumber, int w, int h, int rgb) throws IOException {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = im.createGraphics();
        g.setColor(c(rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(im, "png", b);
        save(fileNumber, b.toByteArray());
    }

    static Color c(int rgb) {
        return new Color(rgb);
    }

    static void images() throws IOException {
        // Softkey strip (33555334): three 18x16 icons (select, back, exit); its height is the
        // softkey bar height.
        png(0x386, 54, 16, 0x202838);
        // Logo (33555350) and menu header (33555282, drawn at the top of every menu).
        png(0x396, 160, 64, 0x18285A);
        png(0x352, 240, 200, 0x2A4C9A);
        // Selection bar (33555292): drawn centred behind the chosen menu line (font height 13).
        png(0x35c, 220, 19, 0x3050A0);
        // Scroll arrows (33555294 up, 33555358 down) and level browser arrows (33555260 left,
        // 33555347 right).
        png(0x35e, 11, 6, 0xFFFFFF);
        png(0x39e, 11, 6, 0xFFFFFF);
        png(0x33c, 6, 11, 0xFFFFFF);
        png(0x393, 6, 11, 0xFFFFFF);
        // Message box border pieces (loadSprites): 4x4 each; the border width is the height of
        // the first.
        for (int n : new int[] {0x399, 0x38d, 0x358, 0x364, 0x354, 0x34b, 0x36c, 0x3a3}) {
            png(n, 4, 4, 0x7090E0);
        }
        // Intro pictures (list 622330675): the first is shown alone; the last two are merged into
        // one screen (the second-last at the top left, the last centred at the bottom).
        png(0x400, 200, 150, 0x18285A);
        png(0x401, 240, 320, 0x0A1430);
        png(0x402, 160, 80, 0xD8C8A0);
        // Tile images, 16x16: per stage a floor, a wall and a second floor.
        png(0x410, 16, 16, 0xD8C8A0);
        png(0x411, 16, 16, 0x8A5A30);
        png(0x412, 16, 16, 0x78B858);
        png(0x413, 16, 16, 0xA8B4C8);
        png(0x414, 16, 16, 0x404860);
        png(0x415, 16, 16, 0xC8C0E0);
    }

    // ---------------------------------------------------------------- font (/381 image, /394 table)

    static void font() throws IOException {
        // Glyph strip for chars 32..126: white glyphs with a 1-px dark shadow, 13 px high. Table:
        // u8 height, u8 spacing, u16 n, n x {u16 char, u16 x, u8 width}.
        Font f = new Font(Font.SANS_SERIF, Font.BOLD, 11);
        int height = 13, baseline = 9;
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics fm = probe.createGraphics().getFontMetrics(f);
        int n = 126 - 32 + 1;
        int[] xs = new int[n], widths = new int[n];
        int x = 0;
        for (int i = 0; i < n; i++) {
            xs[i] = x;
            widths[i] = fm.charWidth((char) (32 + i));
            x += widths[i];
        }
        int stripWidth = x;
        BufferedImage im = new BufferedImage(stripWidth, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = im.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(f);
        for (int pass = 0; pass < 2; pass++) {
            g.setColor(pass == 0 ? c(0x101018) : Color.WHITE);
            for (int i = 0; i < n; i++) {
                g.setClip(xs[i], 0, widths[i], height);
                g.drawString(String.valueOf((char) (32 + i)), xs[i] + 1 - pass, baseline + 1 - pass);
            }
        }
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(im, "png", b);
        save(0x381, b.toByteArray());
        save(0x394, bytes(d -> {
            d.writeByte(height);
            d.writeByte(0);
            d.writeShort(n);
            for (int i = 0; i < n; i++) {
                d.writeShort(32 + i);
                d.writeShort(xs[i]);
                d.writeByte(widths[i]);
            }
        }));
    }

    // ---------------------------------------------------------------- sounds

    static void sounds() throws IOException {
        // Standard MIDI file, format 0, one track: tempo, half a second of rest, end of track.
        byte[] track = {0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20, 0x60, (byte) 0xFF, 0x2F, 0};
        byte[] midi = bytes(d -> {
            d.writeBytes("MThd");
            d.writeInt(6);
            d.writeShort(0);
            d.writeShort(1);
            d.writeShort(96);
            d.writeBytes("MTrk");
            d.writeInt(track.length);
            d.write(track);
        });
        for (int n = 0x100; n <= 0x102; n++) save(n, midi);
    }
}

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameData {

    public static final boolean[] flags = new boolean[3];

    private static String pendingText = null;

    private static String pauseSoftkeyText = null;

    public static boolean paused2 = false;

    private static boolean bFocusGained = true;

    private static boolean paused3 = false;

    public static int screenHeight;

    public static int screenWidth;

    private static int centerX;

    private static Graphics activeGraphics = null;

    public static Thread loaderThread;

    public static String titleText;

    public static String demoInfoText;

    private static String baseUrl;

    private static String savedText;

    private static String statusText;

    private static String phoneNumber = "";

    private static boolean displayEnabled = true;

    private static String command;

    public static int gameId;

    private static boolean cheatsEnabled;

    private static boolean soundOff = false;

    private static int retryCount = 0;

    private static int objectCount;

    private static short[] objectIds;

    private static Actor[] objects;

    private static short[] objectXs;

    private static short[] objectYs;

    private static short[] objectStates;

    public static short[] globals;

    public static final byte[] levelSpeeds = {6, 14, 26, 31, 39, 42, 47, 52};

    public static byte[] mapBytes;

    public static short[][] mapRowsA;

    public static byte[][] tileData;

    public static short[][] mapColsA;

    public static byte[][] mapColBytes;

    public static short[][] mapExtraA;

    public static byte[] auxData;

    public static short[][] mapExtraC;

    public static byte[][] mapExtraBytes;

    private static SpriteFrame[] mainSprites;

    private static SpriteFrame[] alternateSprites;

    public static int viewWidth;

    public static int viewHeight;

    private static int bufferWidth;

    private static int bufferHeight;

    private static int bufferCols;

    private static int bufferRows;

    private static int leftKeyCode;

    private static int rightKeyCode;

    private static int softkeyHeight;

    private static int recordCount;

    public static int currentStage;

    private static int gameMode;

    private static int[][] typeIndices;

    public static int[] typeCounts;

    private static byte[] recordData;

    private static int[] loadedSounds;

    private static SpriteFrame[] animSets;

    private static boolean stageLoaded;

    private static String[] labels;

    private static short[] frameDelays;

    private static byte[][] animTables;

    private static short[] cellIndexes;

    private static SpriteFrame[] cellSprites;

    private static byte[] cellTypes;

    private static short[] tileImageIds;

    private static byte[] tileTypes;

    private static byte[] tileAttributes;

    static int[] itemIds;

    static short[] itemXs;

    static short[] itemYs;

    static byte[] itemTypes;

    private static short[] groupCounts;

    private static short[][] groupShortsA;

    static short[][] groupShortsB;

    static byte[][] groupTypes;

    static short[][] groupShortsC;

    static short[][] groupShortsD;

    private static boolean[] stageCached;

    private static short[] stageValues;

    static byte[][] stageBytes;

    static short[][][] cellTiles;

    static int[][][] cellFlags;

    private static short[] layerValues;

    static byte[][] layerBytes;

    static short[][][] layerTiles;

    static int[][][] layerFlags;

    private static short[] extraCounts;

    private static short[][] extraIds;

    static short[][][] animFrames;

    static int[][][] animDurations;

    private static byte[] stageModes;

    private static boolean[][] interactables;

    private static byte[][][] stageTriggerData;

    static byte[][] tileTriggers;

    private static Object[] listeners;

    private static String[] commandLabels;

    private static int screenState;

    private static int[] menuStackIds;

    private static int menuDepth;

    private static SpriteFrame[] introFrames;

    private static int loadProgress;

    private static int loadSteps;

    private static int messageType;

    private static int boxY;

    private static int boxX;

    private static int boxHeight;

    private static int boxWidth;

    private static String currentLabel;

    private static int messageScrollStart;

    private static String bannerText;

    private static int blinkIndex;

    private static int blinkTimer;

    private static int activeLevel;

    private static boolean levelReady;

    private static int pointerX;

    private static int pointerY;

    private static boolean pressed;

    private static boolean released;

    private static boolean dragging;

    private static Hashtable actionTable;

    private static Vector activeActions;

    public static int keyBufferCount;

    private static int inputTimer;

    private static boolean doubleTapped;

    private static boolean inputLocked;

    private static boolean inputConsumed;

    private static byte swipeDirX;

    private static byte swipeDirY;

    private static int tapTimer;

    private static int tapState;

    private static int lastCommand;

    private static int[] keyBuffer;

    private static int inputStep;

    private static byte messageMode;

    private static Font2 font;

    private static ScriptTrigger labelSprite;

    public static String dialogKey;

    private static boolean messageActive;

    private static int scrollLines;

    private static int scrollLimit;

    private static int scrollOffset;

    private static boolean dirty;

    public static void loadAssets() {
        // -- BEGIN LOADING
        try {
            Thread.sleep(20L);
        } 
        catch (InterruptedException ex) {

        }

        int[] resources = readIntArray(622330674);
        int[] introParts = readIntArray(622330675);

        loadSteps = 35;
        loadProgress = 0;

        readResources(resources);

        readString(570360667);

        viewWidth = screenWidth;
        viewHeight = screenHeight;
        // The off-screen buffer is one 16-pixel tile wider than the view, or two when the width is
        // not a multiple of 16. For example, 240 gives 256 (16 columns) and 250 gives 272 (17
        // columns), so a partly scrolled tile always has room.
        bufferWidth = viewWidth / 16 * 16 + 16;
        if (viewWidth % 16 != 0) {
            bufferWidth += 16;
        }
        // Heights follow the same rule. For example, 320 gives 336 and 330 gives 352.
        bufferHeight = viewHeight / 16 * 16 + 16;
        if (viewHeight % 16 != 0) {
            bufferHeight += 16;
        }
        bufferCols = bufferWidth / 16;
        bufferRows = bufferHeight / 16;
        allocateTiles(1);

        // -- LOAD SHARED TABLES
        if (!hasLoadedFlags()) {
            try {
                DataInputStream tmpDataInputStream4 = openResource(50332581);
                evictCached(50332581);

                // The read order below must match the resource layout exactly. Each anim table is
                // a short length followed by that many bytes, then 15 frame delays come after all
                // the tables.
                animTables = new byte[15][];
                for (int i = 0; i < 15; i++) {
                    animTables[i] = new byte[tmpDataInputStream4.readShort()];
                    tmpDataInputStream4.read(animTables[i]);
                }

                frameDelays = new short[15];
                for (int i = 0; i < 15; i++) {
                    frameDelays[i] = tmpDataInputStream4.readShort();
                }

                cellIndexes = new short[1156];
                cellTypes = new byte[1156];
                cellSprites = new SpriteFrame[1156];
                // Cell entries are interleaved as a short then a byte per cell, not as two
                // separate blocks.
                for (int i = 0; i < 1156; i++) {
                    cellIndexes[i] = tmpDataInputStream4.readShort();
                    cellTypes[i] = tmpDataInputStream4.readByte();
                }

                tileImageIds = new short[2334];
                tileTypes = new byte[2334];
                tileAttributes = new byte[2334];
                // Each tile entry is a short image id, a type byte and an attribute byte, read in
                // that order.
                for (int i = 0; i < 2334; i++) {
                    tileImageIds[i] = tmpDataInputStream4.readShort();
                    tileTypes[i] = tmpDataInputStream4.readByte();
                    tileAttributes[i] = tmpDataInputStream4.readByte();
                }

                itemIds = new int[112];
                itemXs = new short[112];
                itemYs = new short[112];
                itemTypes = new byte[112];
                // Each item entry is 11 bytes in the stream: int, short, short, byte.
                for (int i = 0; i < 112; i++) {
                    itemIds[i] = tmpDataInputStream4.readInt();
                    itemXs[i] = tmpDataInputStream4.readShort();
                    itemYs[i] = tmpDataInputStream4.readShort();
                    itemTypes[i] = tmpDataInputStream4.readByte();
                }

                groupCounts = new short[10];
                groupShortsA = new short[10][];
                groupShortsB = new short[10][];
                groupTypes = new byte[10][];
                groupShortsC = new short[10][];
                groupShortsD = new short[10][];

                // Each group starts with its entry count. An empty group gets zero-length arrays,
                // and every entry then carries five fields in fixed order.
                for (short i = 0; i < 10; i++) {
                    short tmpByte = tmpDataInputStream4.readShort();
                    groupCounts[i] = tmpByte;
                    groupShortsA[i] = new short[tmpByte];
                    groupShortsB[i] = new short[tmpByte];
                    groupTypes[i] = new byte[tmpByte];
                    groupShortsC[i] = new short[tmpByte];
                    groupShortsD[i] = new short[tmpByte];
                    for (int j = 0; j < tmpByte; j++) {
                        groupShortsA[i][j] = tmpDataInputStream4.readShort();
                        groupShortsB[i][j] = tmpDataInputStream4.readShort();
                        groupTypes[i][j] = tmpDataInputStream4.readByte();
                        groupShortsC[i][j] = tmpDataInputStream4.readShort();
                        groupShortsD[i][j] = tmpDataInputStream4.readShort();
                    }
                }

                // per-stage caches, filled on demand
                stageCached = new boolean[25];
                stageValues = new short[25];
                stageBytes = new byte[25][];
                cellTiles = new short[25][][];
                cellFlags = new int[25][][];
                layerValues = new short[25];
                layerBytes = new byte[25][];
                layerTiles = new short[25][][];
                layerFlags = new int[25][][];
                extraCounts = new short[25];
                extraIds = new short[25][];
                animFrames = new short[25][][];
                animDurations = new int[25][][];
                stageModes = new byte[25];
                interactables = new boolean[25][];
                stageTriggerData = new byte[25][][];
                tileTriggers = new byte[25][];

                tmpDataInputStream4.close();
            } 
            catch (Exception ex) {
            }

        } // END LOADING SHARED TABLES

        // -- LOAD CURRENT STAGE
        try {
            currentStage = 0;

            DataInputStream tmpDataInputStream2 = openResource(587334502);

            recordCount = tmpDataInputStream2.readShort();

            // Records are a fixed 7 bytes each, so 10 records read 70 bytes. Record i starts at
            // byte i * 7.
            int size = recordCount * 7;
            recordData = new byte[size];
            tmpDataInputStream2.read(recordData, 0, size);

            // each record is 7 bytes; the first byte is its type
            for (int i = 0; i < recordCount; i++) {
                byte tmpByte = recordData[i * 7];
                // Records whose type is above 15, or whose type bucket is already full, stay in
                // recordData but are not indexed.
                if (tmpByte <= 15 && typeCounts[tmpByte] < typeIndices[tmpByte].length) {
                    typeCounts[tmpByte]++;
                    typeIndices[tmpByte][typeCounts[tmpByte] - 1] = i;
                }
            }
        } 
        catch (Exception ex) {
        } // END LOADING CURRENT STAGE

        // Buffers and anim sets are dropped and a collection requested before the intro images and
        // the screen-sized image are allocated.
        releaseBuffers();
        animSets = null;
        System.gc();

        // -- COMPOSE INTRO IMAGES
        stageLoaded = true;

        introFrames = new SpriteFrame[introParts.length];

        for (int i = 0; i < introParts.length; i++) {
            introFrames[i] = new SpriteFrame(
                    loadResourceBytes(introParts[i]));
            loadProgress++;
        }

        // At least two intro parts are needed. The first n - 2 are kept as they are and the final
        // slot holds the merged image, so the result is one shorter than introParts.
        SpriteFrame[] tmpIntroFrames = new SpriteFrame[introParts.length - 1];
        if (introParts.length > 2) {
            for (int i = 0; i < introParts.length - 2; i++) {
                tmpIntroFrames[i] = introFrames[i];
            }
        }

        // the last two parts are merged into one screen-sized image
        Image tmpIntro = Image.createImage(screenWidth, screenHeight);
        Graphics g = tmpIntro.getGraphics();
        g.drawImage(introFrames[introParts.length - 2].image, 0, 0, 0);
        // Shift binds looser than minus, so the x is (screenWidth - width) / 2. With 240 and 100
        // that gives 70. The part is centred and sits on the bottom edge.
        g.drawImage(introFrames[introParts.length - 1].image,
                screenWidth - introFrames[introParts.length - 1].getWidth()
                >> 1, screenHeight
                - introFrames[introParts.length - 1].getHeight(), 0);

        tmpIntroFrames[introParts.length - 2] = new SpriteFrame(tmpIntro);

        introFrames = null;
        introFrames = tmpIntroFrames;

        stageLoaded = false;
    } // END COMPOSING INTRO IMAGES

    /**
     * Source 0 builds one text per id in p[0], chosen by the hint mode in p[1][2]. Source 1 builds
     * the two softkey texts from p[5] and returns null when p[5] is null.
     */
    private static Object[] buildLabels(int dest, int source, Object[] p) {
        switch (source) {
            case 0: {
                int hintMode = ((int[]) p[1])[2];
                int[] ids = (int[]) p[0];
                String[] t = new String[ids.length];
                for (int i = 0; i < t.length; i++) {
                    String usedText = null;
                    // Mode -1 takes the text straight from labels by position. Mode -5 builds the
                    // first two lines as sound and music on/off toggles from the current AudioBase
                    // state.
                    if (hintMode == -1) {
                        usedText = labels[i];
                    } else if (hintMode == -5) {
                        // on/off option lines
                        if (i == 0) {
                            usedText = readString(570360693)
                                    + " " + (AudioBase.sfxEnabled ? readString(570360698) : readString(570360673));
                        } else if (i == 1) {
                            usedText = readString(570360681)
                                    + " " + (AudioBase.musicEnabled ? readString(570360698) : readString(570360673));
                        }
                    }
                    if (usedText == null) {
                        int id = ids[i];
                        // A negative id selects commandLabels[-id] instead of a string resource.
                        usedText = id >= 0 ? readString(id) : commandLabels[-id];
                        if (id == 570360160) {
                            // This id gets its 1-based position appended, so the third entry ends
                            // in 3.
                            usedText += i + 1;
                        }
                    }
                    t[i] = usedText;
                }
                return t;
            }
            case 1: {
                Object softkeys = p[5];
                if (softkeys == null) {
                    return null;
                }
                int[] ids = (int[]) softkeys;
                int n0 = ids[0],
                 n1 = ids[1];
                String s0 =
                        n0 >= 0 ? readString(n0)
                        : commandLabels[-n0];
                String s1 =
                        n1 >= 0 ? readString(n1)
                        : commandLabels[-n1];
                return new String[]{s0, s1};
            }
            default:
                return null;
        }
    }

    private static Object[] buildMenu(int x, int y, int w, int h, int o) {
        return dispatchRecord(0, 1, new Object[]{new int[]{x, y, w, h, o}}, listeners);
    }

    private static void showPrompt(int commands, int parent) {
        // The third flag is set only when the top menu's low 16 bits equal 18 and flags[2] is
        // clear. menuDepth must be at least 1 here.
        int option = packFlags(new boolean[]{true, soundOff ? false : true,
                (menuStackIds[menuDepth - 1] & 0xffff) == 18 && !flags[2]
        });
        // The menu area starts below y = 220 plus one text line. With a height of 320, a softkey
        // height of 20 and a font height of 12, its height is 320 - 220 - 10 - 5 - 12 = 73.
        buildMenu(centerX,
                220 + font.getHeight(),
                screenWidth - 10,
                screenHeight - 220 - (softkeyHeight >> 1) - 5 - font.getHeight(), 16);
        // The -5 in the second array is what buildLabels reads as the hint mode, so the first two
        // entries show live sound and music state.
        listeners = dispatchRecord(0, 0, new Object[]{
                    new int[]{570360693, 570360681, 570360672},
                    new int[]{option, option, -5, parent
                    },
                    new int[]{570360691,
                        32767
                    }
                }, null);
    }

    public static void releaseAssets() {
        // Objects are removed one by one before their arrays are nulled, so removeObject still
        // sees valid entries.
        for (int i = 0; i < objectCount; i++) {
            removeObject(i);
        }
        objects = null;
        objectXs = null;
        objectYs = null;
        objectStates = null;
        objectIds = null;
        globals = null;
        objectCount = 0;

        System.gc();

        mapBytes = null;
        mapRowsA = null;
        tileData = null;
        mapColsA = null;
        mapColBytes = null;
        mapExtraA = null;
        auxData = null;
        mapExtraC = null;
        mapExtraBytes = null;

        System.gc();

        // free cached tile images
        for (int i = 0; i < 2334; i++) {
            setSlot(i, (SpriteFrame) null);
        }

        // Only stages marked cached are cleared. Unloaded stages keep null slots and their flag
        // stays false.
        for (int i = 0; i < 25; i++) {
            int tmpStage = i;
            if (stageCached[tmpStage]) {
                stageCached[tmpStage] = false;
                stageBytes[tmpStage] = null;
                cellTiles[tmpStage] = null;
                cellFlags[tmpStage] = null;
                layerBytes[tmpStage] = null;
                layerTiles[tmpStage] = null;
                layerFlags[tmpStage] = null;
                extraIds[tmpStage] = null;
                animFrames[tmpStage] = null;
                animDurations[tmpStage] = null;
                interactables[tmpStage] = null;
                stageTriggerData[tmpStage] = null;
                tileTriggers[tmpStage] = null;
            }
        }

        releaseBuffers();
        animSets = null;

        System.gc();

        if (mainSprites != null) {
            mainSprites = null;
        }
        if (alternateSprites != null) {
            alternateSprites = null;
        }

        if (loadedSounds != null) {
            // Pending playback is cleared and all sound stopped before any sound is unloaded.
            clearPending();
            AudioBase.stopAll();
            for (int i = 0; i < loadedSounds.length; i++) {
                AudioBase.unload(MenuData.sounds[loadedSounds[i]]);
            }
            loadedSounds = null;
        }
        // -1 means no level is active. Loading a level is needed before levelReady can be true
        // again.
        activeLevel = -1;
        levelReady = false;

        System.gc();
    }

    private static void tickTimer() {
        if (messageType > 0) {
            boolean scrolling;
            // The message advances one page, scrollLines times the font height, per tick. With 4
            // lines of 12 pixels and a limit of 200, it closes once the offset reaches 152.
            if (scrollOffset >= scrollLimit - scrollLines * font.getHeight()) {
                scrolling = false;
            } else {
                scrollOffset += scrollLines * font.getHeight();
                scrolling = true;
            }
            if (!scrolling) {
                messageActive = false;
                messageMode = 0;
                messageType = 0;

                currentLabel = null;
                closeMessage();
                // The dialog entry is removed here so that resumeGame can register it again.
                // registerItem refuses a key that is already present.
                removeItem((Object) dialogKey);
                activateItem((Object) "In-game");
            }
        }
    }

    private static void resumeGame() {
        dirty = true;

        if (messageType > 0) {
            messageMode = (byte) messageType;
            setBox(boxX, boxY, boxWidth, boxHeight, 0);
            showMessage(currentLabel, null);
            // This is set after showMessage, so the saved scroll position is the one in force.
            scrollOffset = messageScrollStart;

            hideMenu("In-game");
            labelSprite = ScriptTrigger.create(35, 0,
                    screenWidth - 70, screenHeight);
            ScriptTrigger.setKindAndValue(labelSprite, 1, 53);
            registerItem(dialogKey, new Object[]{labelSprite});
            activateItem((Object) dialogKey);
        }
    }

    private static void advanceBlink(int iTime) {
        blinkTimer += iTime;
        if (blinkTimer > 100) {
            // The index cycles 0 to 7, stepping once the accumulated time passes 100. Time beyond
            // the threshold is discarded.
            blinkIndex = (blinkIndex + 1) % 8;
            blinkTimer = 0;
        }
    }

    // draws the banner text with a wave that lifts the letters around blinkIndex
    private static void drawText(Graphics g) {
        fillBackground(g, 0);
        int sentenceLength = font.stringWidth(bannerText);

        int x = screenWidth - sentenceLength >> 1;
        int y = 0;

        for (int i = 0; i < bannerText.length(); i++) {
            if (i == blinkIndex) {
                // The focused letter is raised 8 pixels and its neighbours 3. Because blinkIndex
                // never exceeds 7, only the first nine letters can lift.
                y = (screenHeight >> 1) - 8;
            } else if (i == blinkIndex + 1 || i == blinkIndex - 1) {
                y = (screenHeight >> 1) - 3;
            } else {
                y = screenHeight >> 1;
            }
            font.drawString(g, "" + bannerText.charAt(i), x, y, 6);
            x += font.charWidth(bannerText.charAt(i));
        }
    }

    private static String buildUrl(String phone) {
        String newurl;

        if (displayEnabled) {
            newurl = baseUrl + "type=" + "mrc" + "&gid="
                    + String.valueOf(gameId);
        } else {
            newurl = baseUrl + "type=" + "non_mrc" + "&gid="
                    + String.valueOf(gameId);
        }

        // The phone parameter is added only for a non-empty number. command must not be null here.
        if (!"".equals(phone)) {
            newurl = newurl + "&phNo=" + phone;
        }
        if (!command.equals("push")) {
            newurl = newurl + "&placeHolder=null";
        }

        return newurl;
    }

    private static boolean fetchUrl(String url) {
        HttpConnection c = null;
        InputStream is = null;
        int tryCount = 0;

        // At most three attempts are made. A non-200 code, an unexpected first byte or an
        // exception each counts as one attempt.
        while (true) {
            boolean returnval = false;

            try {
                System.out.println("url call:" + url);
                c = (HttpConnection) Connector.open(url);
                c.setRequestMethod("GET");
                c.setRequestProperty("User-Agent", "Profile/MIDP-1.0 "
                        + "Configuration/CLDC-1.0");
                c.setRequestProperty("Content-Type",
                        "application/octet-stream");
                c.setRequestProperty("Connection", "close");

                int rc = c.getResponseCode();

                if (rc != 200) {
                    System.out.println("responseCode: " + rc);
                    tryCount++;
                    if (tryCount > 2) {
                        returnval = false;
                        System.out.println("failing with "
                                + "connection error:"
                                + c.getResponseCode());
                        break;
                    } else {
                        // continue and return both pass through finally, so each attempt closes
                        // its own connection and stream.
                        continue;
                    }
                }

                is = ((InputConnection) c).openInputStream();

                byte[] inputByte = new byte[6];
                is.read(inputByte);

                // the first byte of the reply is '0' on success, '1' on refusal
                switch (inputByte[0]) {
                    // A '1' reply fails at once without retrying. Only the first of the six bytes
                    // read is checked.
                    case 49:
                        returnval = false;
                        break;
                    case 48:
                        returnval = true;
                        break;
                    default:
                        tryCount++;
                        if (tryCount > 2) {
                            returnval = false;
                            System.out.println("failing with response "
                                    + "error code:" + inputByte[0]);
                        } else {
                            continue;
                        }
                        break;
                }
                return returnval;
            } 
            catch (Exception e) {
                System.out.println("1. failing trycount " + tryCount
                        + " with exception:");
                e.printStackTrace();
                tryCount++;
                if (tryCount > 2) {
                    returnval = false;
                    break;
                }
            } 
            finally {
                try {
                    if (c != null) {
                        c.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                } 
                catch (Exception e) {
                    returnval = false;
                    // A failure while closing ends all retries with false.
                    break;
                }
            }
        }
        // Reached only through a break, so every failing path returns false.
        return false;
    }

    private static String formatPhone() {
        // Ten digits such as 0123456789 give "(012) 345 - 6789". A shorter number stops at the
        // first missing digit and returns the partial text.
        String phoneno = "(";

        try {
            for (int i = 0; i < 3; i++) {
                phoneno += phoneNumber.charAt(i);
            }
            phoneno += ") ";

            for (int i = 3; i < 6; i++) {
                phoneno += phoneNumber.charAt(i);
            }
            phoneno += " - ";

            for (int i = 6; i < 10; i++) {
                phoneno += phoneNumber.charAt(i);
            }

        } 
        catch (Exception e) {
            e.printStackTrace();
        }

        return phoneno;
    }

    public final static void handlePress(int x, int y) {
        // taps in the top corners act as the '*' and '#' keys
        if (cheatsEnabled) {
            // Corner taps are handled before the state 103 check, so they still work while other
            // touch input is ignored.
            if (x < 20 && y < 20) {
                handleKey(42, true);
            } else if (x > screenWidth - 20 && y < 20) {
                handleKey(35, true);
            }
        }

        if (screenState == 103) {
            return;
        }

        if (messageActive && messageMode != 0) {
            // During a message, the bottom 25 pixels act as softkeys. The left and right eighths
            // map to the left and right soft keys, and the middle to a full press and release of
            // key 56. With a width of 240 the edges are below 30 and above 210.
            if (y > screenHeight - 25) {
                if (x < screenWidth >> 3) {
                    handleKey(leftKeyCode, true);
                    return;
                } else if (x > screenWidth - (screenWidth >> 3)) {
                    handleKey(rightKeyCode, true);
                    return;
                } else {
                    handleKey(56, true);
                    handleKey(56, false);
                    return;
                }
            } else {
                handleKey(56, true);
                handleKey(56, false);
                return;
            }
        }

        pointerX = x;
        pointerY = y;
        dragging = true;

        pressed = true;
    }

    public final static void handleRelease(int x, int y) {
        if (screenState == 103) {
            return;
        }

        pointerX = x;
        pointerY = y;

        dragging = false;
        released = true;
    }

    public final static void handleDrag(int x, int y) {
        if (screenState == 103) {
            return;
        }

        pointerX = x;
        pointerY = y;
    }

    /**
     * An existing key is never replaced. A duplicate returns false and keeps the first entry.
     */
    private static boolean registerItem(Object pItemClass, Object[] pEntry) {
        boolean result;
        if (!(result = !actionTable.containsKey(pItemClass))) {
            return false;
        }

        actionTable.put(pItemClass, pEntry);
        return true;
    }

    public final static void removeItem(Object pItemClass) {
        // Deactivation looks the entry up by key, so it must run before the key is removed from
        // the table.
        deactivateItem(pItemClass);
        actionTable.remove(pItemClass);
    }

    private static void activateItem(Object pItemClass) {
        Object aMenu = actionTable.get(pItemClass);

        if (aMenu == null) {
            return;
        }

        // Each entry is active at most once, and an unknown key is ignored.
        if (!activeActions.contains(aMenu)) {
            activeActions.addElement(aMenu);
        }
    }

    private static void deactivateItem(Object pItemClass) {
        Object aMenu = actionTable.get(pItemClass);

        if (aMenu == null) {
            return;
        }

        if (activeActions.contains(aMenu)) {
            activeActions.removeElement(aMenu);
        }
    }

    public final static void handleCommand(ScriptTrigger trigger,
            int touchPhase, int commandIndex) {

        if (touchPhase == 0) {
            // While a message is shown, or for kind 4 triggers, every tap becomes this one command
            // and skips all other handling.
            if (messageMode > 0 && messageActive
                    || trigger.kind == 4) {
                markFlags(16810000);
                lastCommand = 16810000;
                return;
            }

            // a second tap within the time window counts as a double tap
            if (trigger.kind == 2
                    || trigger.kind == 3) {
                // A tapTimer of -1 means no tap is pending. The first tap starts the window, and a
                // second one while the timer is below 500 moves to state 2.
                if (tapTimer == -1) {
                    tapTimer = 0;
                    tapState = 1;
                } else if (tapState == 1 && tapTimer < 500) {
                    tapState = 2;

                    // Kind 3 fires on the second tap itself. Kind 2 waits for phase 1 below.
                    if (trigger.kind == 3) {
                        markFlags(commandIndex);
                        lastCommand = commandIndex;
                        doubleTapped = true;
                    }
                }
            }

            if (gameMode == 1) {
                markFlags(commandIndex);
                lastCommand = commandIndex;
                return;
            }

            if (gameMode == 3 || gameMode == 5) {
                markFlags(commandIndex);
                return;
            }

            if (gameMode == 6) {
                // The command index is offset by 49 before key mapping, so index 0 maps from 49.
                keyBuffer[keyBufferCount] = mapKeyCode(commandIndex + 49);
                keyBufferCount++;

                // The used trigger is moved outside the visible area so it cannot be hit again.
                ScriptTrigger.setPosition(trigger, -50, -50);
                return;
            }
        } else if (touchPhase == 1
                && trigger.kind == 2 && tapState == 2
                && tapTimer < 500) {
            // This completes a kind 2 double tap and returns tap tracking to idle.
            markFlags(commandIndex);
            lastCommand = commandIndex;
            tapTimer = -1;
            tapState = 0;
        }
    }

    public static void resetInput() {
        swipeDirX = 0;
        swipeDirY = 0;

        inputLocked = false;
        inputConsumed = false;
        doubleTapped = false;

        // -1 marks tap tracking as idle, which handleCommand checks for.
        tapTimer = -1;
        tapState = 0;
        inputTimer = 0;
        keyBufferCount = 0;
        retryCount = 0;
        inputStep = 0;
    }

}

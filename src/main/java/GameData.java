import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// This class loads configuration, restores persisted record-store counters, and manages the optional back buffer.
public final class GameData
{

///////////////////fields/////////////////////

  public static final boolean[] flags = new boolean[3];
  private static int sleepMillis = 0;
  private static boolean allowMirror = false;
  private static String statusText = null;
  private static long markTime = -9223372036854775807L;
  private static String pendingMessage = null;
  public static int selectedIndex = -1;
  public static boolean paused = false;
  public static boolean soundLooping = false;
  public static boolean paused2 = false;
  private static boolean altTextEnabled = false;
  private static int extraPercentA = 0;
  private static int pvcTimer = 0;
  private static int bvsTimer = 0;
  private static GameLoop actionSource;
  public static GameMIDletFAMGUY midlet;
  private static int idleThreshold = 0;
  public static Thread[] threads = new Thread[6];
  public static int currentThread;
  private static boolean active = true;
  private static boolean idle = true;
  private static boolean suspended = false;
  public static Display display;
  public static int screenHeight;
  public static int screenWidth;
  private static int halfBufferHeight;
  private static int centerX;
  private static boolean bufferActive;
  private static Image backBuffer = null;
  private static Graphics activeGraphics = null;
  private static String messageText = null;
  private static long lastFrameTime;
  private static long frameStartTime;
  private static long elapsedTime;
  public static int frameCount = 0;
  public static Thread mainThread;
  private static Thread workerThread;
  private static boolean startupDone = false;
  public static String demoUrl;
  public static String titleText;
  public static String demoInfoText;
  public static String demoPlayExpText;
  public static String demoTimeExpPrompt;
  private static int demoPlayLimit;
  private static int demoPlayCount;
  private static int demoTimeLimit;
  private static int demoElapsedTime;
  private static int demoMinLimit;
  private static int demoGameLimit;
  private static String apSubscribeText;
  private static String apUnlimitedText;
  private static String apUrl;
  private static String apPhoneNumberText;
  private static String apPhoneNumberError;
  private static String apPhoneNumberSucceed;
  private static String apPhoneNumberFail;
  private static String apUpgradeOptionsText;
  private static String inputText = "";
  private static boolean drawEnabled = true;
  private static String command;
  private static String commandArg;
  private static String upsellEnabledText;
  private static int minimumDelay;
  public static String carrierDeviceId;
  public static String mrcServer;
  public static String protocolVersion = "1.0";
  public static byte carrierId;
  public static int gameId;
  private static boolean cheatsEnabled;
  private static boolean soundOff = false;
  public static boolean ignoreNotify = true;
  private static int canvasVariance;
  private static String midletVersion;
  private static boolean firstPaint = true;
  private static int repaintCount = 0;
  private static int pendingKey = -1;
  private static boolean repaintPending = false;
  private static long resumeTime = -9223372036854775807L;
  private static int resumeSoundDelay = 0;
  private static long idleDeadline = Long.MAX_VALUE;
  private static int tickCount;
  private static int tickDelta;
  public static int tileSize;
  private static int frameIndex;
  private static short[] frameDelays;
  private static int frameTotal;
  private static SpriteAnimation[] animations;
  private static int animationCount;
  private static short[] frameOffsets;
  private static int frameX;
  private static int frameY;
  private static short[] frameWidths;
  private static int frameHeight;
  private static short[] frameHeights;
  public static short[] frameData;
  public static int frameDataLength;
  private static boolean framesLoaded;
  public static int viewX;
  public static int viewY;
  private static int clipX;
  private static int clipY;
  private static int clipWidth;
  private static int clipHeight;
  private static int scrollX;
  private static int scrollY;
  private static int scrollSpeed;
  private static int scrollTarget;
  private static int scrollMin;
  private static int scrollMax;
  public static int levelIndex;
  public static final byte[] levelOffsets = {6, 14, 26, 31, 39, 42, 47, 52};
  public static byte[] levelData;
  public static short[][] mapTiles;
  public static byte[][] mapFlags;
  public static short[][] objectPositions;
  public static byte[][] objectTypes;
  public static short[][] pathPoints;
  public static byte[] pathLengths;
  public static short[][] triggerAreas;
  public static byte[][] triggerActions;
  private static int mapWidth;
  private static int mapHeight;
  private static int mapColumns;
  private static int mapRows;
  private static int cameraX;
  private static int cameraY;
  private static int cameraSpeed;
  private static boolean cameraFollow = true;
  private static boolean cameraLocked;
  public static int playerX;
  public static int playerY;
  private static int playerDirection;
  private static int playerState;
  private static short[] playerFrames;
  private static int playerFrame;
  private static SpriteFrame[] spriteFrames;
  private static SpriteFrame[] effectFrames;
  private static int effectCount = 0;
  private static int effectCapacity = 16;
  public static int score = 0;
  public static int bonus = 0;
  private static int displayedScore = 0;
  private static int displayedBonus = 0;
  public static int lives;
  public static int level;
  private static int timerTicks;
  private static int timerSeconds;
  private static int timerMinutes;
  private static int comboCount;
  private static int comboTimer;
  public static int gameState;
  private static int[] objectX;
  private static int[] objectY;
  private static int[] objectSpeedX;
  private static int[] objectSpeedY;
  private static int[] objectStates;
  private static int[] objectTimers;
  private static byte[] objectKinds;
  private static Random random;
  private static boolean[] keyPressed;
  private static int[] keyCodes;
  private static int[] keyTimes;
  private static Stack screenStack;
  private static boolean clearOnRelease;
  private static int keyState;
  private static int keyPressedState;
  private static int keyReleasedState;
  private static int leftKeyCode;
  private static int rightKeyCode;
  private static int backKeyCode;
  private static boolean keysSwapped;
  private static Command leftCommand;
  private static Command rightCommand;
  private static char[] leftSoftkeyText;
  private static char[] rightSoftkeyText;
  private static int fontCharCount;
  private static char[] backText;
  private static char[] menuText;
  private static char[] yesText;
  private static char[] noText;
  private static char[] okText;
  private static SpriteFrame fontHolder;
  private static int softkeyHeight;
  private static int softkeyWidth;
  private static int rightKeyMargin;
  private static int leftKeyMargin;
  private static int leftPriority;
  private static int rightPriority;
  private static int[] keyRemap;
  private static char[] spaceChars;
  private static int textWidth;
  private static int textHeight;
  public static int lineHeight;
  private static int textX;
  private static int textY;
  public static int clearCounter;
  private static int saveSlot;
  private static byte[] demoLimitTable;
  private static int[][] recordTable;
  public static int[] bestScores;
  public static int[] counters;
  private static int[] statLabelIds;
  private static byte[] statTypes;
  private static int[] statValues;
  private static int[] statMin;
  private static int[] statMax;
  private static int[] statSteps;
  private static int[] statDefaults;
  private static int statCount;
  public static int menuIndex;
  private static int menuTop;
  private static int menuHeight;
  public static int menuX;
  public static int menuY;
  private static int menuWidth;
  private static int menuItemCount;
  private static int menuScroll;
  private static short[][] menuItems;
  private static byte[][] menuFlags;
  private static byte[] menuActions;
  private static byte[] menuIcons;
  private static byte[] menuTypes;
  private static SpriteFrame[] menuSprites;
  public static int cursorX;
  public static int cursorY;
  private static int cursorFrame;
  private static int[] bitMasks;
  private static int[] blinkTimes;
  private static int blinkIndex;
  private static boolean busy3;
  private static boolean textLoaded;
  private static int textLength;
  private static boolean textWrapped;
  private static int textLineCount;
  private static int textScroll;
  private static int[] lineStarts;
  private static int[] lineEnds;
  private static DataInputStream archiveStream;
  private static byte[] readBuffer;
  private static Hashtable imageCache;
  private static String[] resourceNames;
  private static String[] resourcePaths;
  private static int[] resourceIds;
  private static int[] resourceSizes;
  private static int resourceCount;
  private static int[] tipIds;
  private static short[] indexTable;
  private static byte[][] imageData;
  private static short[] imageIds;
  private static SpriteFrame[] spriteGroup;
  private static byte[] layerTypes;
  private static short[] layerOffsets;
  private static byte[] layerFlags;
  private static byte[] layerDepths;
  static int[] colors;
  static short[] tileIds;
  static short[] tileFlags;
  static byte[] tileTypes;
  private static short[] tileFrames;
  private static short[][] tileAnimations;
  static short[][] areaBounds;
  static byte[][] areaTypes;
  static short[][] areaLinks;
  static short[][] areaPoints;
  private static boolean[] areaVisible;
  private static short[] groupIds;
  static byte[][] groupTypes;
  static short[][][] groupShapes;
  static int[][][] groupColors;
  private static short[] pieceIds;
  static byte[][] pieceTypes;
  static short[][][] pieceShapes;
  static int[][][] pieceColors;
  private static short[] partIds;
  private static short[][] partLinks;
  static short[][][] partShapes;
  static int[][][] partColors;
  private static byte[] partTypes;
  private static boolean[][] partVisible;
  private static byte[][][] partFlags;
  static byte[][] partOrders;
  private static Object[] loadedObjects;
  private static String[] commandLabels;
  private static int loadProgress;
  private static int loadTotal;
  private static byte loadStage;
  private static int loadStep;
  private static Entity currentEntity;
  private static boolean entityActive;
  private static int entityIndex;
  private static int entityCount;
  private static String playerName;
  private static String opponentName;
  private static int[] scoreTable;
  private static int scoreCount;
  private static int stageX;
  private static int stageY;
  private static int stageWidth;
  private static int stageHeight;
  private static int stageTimer;
  private static int stageBonus;
  private static int stageState;
  private static int stageResult;
  private static SpriteFrame hudSprite;
  private static SpriteFrame iconSprite;
  private static SpriteFrame[] digitSprites;
  private static int hudX;
  private static int hudY;
  private static int hudWidth;
  private static int hudHeight;
  private static int iconX;
  private static int iconY;
  private static int iconFrame;
  private static int iconTimer;
  private static String hudText;
  private static int hudTextWidth;
  private static String hintText;
  private static int hintTimer;
  private static int hintIndex;
  public static byte selectedOption;
  private static int optionIndex;
  private static int optionTarget;
  private static boolean optionChanged;
  private static boolean optionLocked;
  private static int optionValue;
  public static boolean optionsVisible;
  private static char[] titleChars;
  private static char[] bodyChars;
  private static char[] footerChars;
  private static int scrollOffset;
  private static int bodyTop;
  private static int bodyHeight;
  private static int bodyLines;
  private static int bodyScroll;
  private static boolean bodyWrapped;
  private static boolean bodyCentered;
  private static boolean showTitle;
  private static boolean showFooter;
  private static boolean showArrows;
  private static boolean showScrollbar;
  private static Hashtable stringCache;
  private static Vector pendingEvents;
  public static int eventCount;
  private static int eventIndex;
  private static int eventSource;
  private static int eventTarget;
  private static int eventTimer;
  private static int eventDelay;
  private static boolean eventPending;
  private static boolean eventHandled;
  private static boolean eventBlocked;
  private static byte eventType;
  private static byte eventParam;
  private static int transitionSpeed;
  private static int transitionTarget;
  private static int transitionStep;
  private static int transitionFrom;
  private static int[] transitionValues;
  private static Node titleNode;
  private static Node menuNode;
  private static Node dialogNode;
  private static Node helpNode;
  private static Node scoreNode;
  private static Node[] nodes;
  private static boolean nodesReady;
  private static int[] nodeStates;
  private static int nodeIndex;
  private static byte nodeMode;
  private static byte nodeLayer;
  private static byte nodeStyle;
  private static int nodeX;
  private static int nodeY;
  private static Entity selectedEntity;
  private static SpriteFrame cursorSprite;
  private static Object[] entityData;
  private static int[] entityScores;
  private static int entityX;
  private static int entityY;
  private static int entityWidth;
  private static int entityHeight;
  private static char[] promptChars;
  private static char[] answerChars;
  private static Node popupNode;
  private static Node infoNode;
  private static Node alertNode;
  private static Node confirmNode;
  public static String verticalKeys;
  public static String horizontalKeys;
  private static int popupX;
  private static int popupY;
  private static int popupWidth;
  private static int popupHeight;
  private static int popupTimer;
  private static boolean popupVisible;
  private static int[] popupSize;
  private static int popupLines;
  private static char[][] popupText;
  private static int popupScroll;
  private static int popupMaxScroll;
  private static int popupStyle;
  private static boolean popupBlocking;
  private static int popupResult;
  private static boolean soundAllowed;
  private static boolean vibrationAllowed;
  private static SpriteFrame backgroundSprite;
  private static SpriteFrame titleSprite;
  private static SpriteFrame logoSprite;
  private static SpriteFrame buttonSprite;
  private static SpriteFrame arrowSprite;
  private static SpriteFrame frameSprite;
  private static SpriteFrame barSprite;
  private static SpriteFrame starSprite;
  private static SpriteFrame lockSprite;
  private static SpriteFrame checkSprite;
  private static SpriteFrame panelSprite;
  private static SpriteFrame iconsSprite;
  private static SpriteFrame splashSprite;
  private static SpriteFrame loadingSprite;
  private static int loadingSteps;
  private static int loadingFrame;
  private static int loadingTimer;
  private static boolean loadingDone;
  private static Random effectRandom;
  private static int shakeX;
  private static int shakeY;
  private static int shakeMinX;
  private static int shakeMaxX;
  private static int shakeStepX;
  private static int shakeMinY;
  private static int shakeMaxY;
  private static int shakeStepY;

  static {
    Font.getFont(0, 0, 8);
    new StringBuffer();
    new Hashtable<>();
    System.currentTimeMillis();
    // Both generators are seeded from the clock, so sequences differ between runs.
    random = new Random(System.currentTimeMillis());
    keyPressed = new boolean[5];
    keyCodes = new int[5];
    keyTimes = new int[5];
    screenStack = new Stack<>();
    clearOnRelease = false;
    rightKeyMargin = 0;
    leftKeyMargin = 0;
    keyRemap = null;
    spaceChars = new char[]{' '};
    textWidth = 0;
    saveSlot = 0;
    // loadConfig indexes this table with the demo game limit minus one, and demoMinLimit always
    // takes entry 0.
    demoLimitTable = new byte[]{7, 0, 8, 1, 9, 10, 11, 2, 12, 3, 4, 5, 13, 6, 14, 15};
    recordTable = new int[][]{{-1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1},
        {-1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1},
        {-1}, {-1}, {-1}};
    bestScores = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    // The length of counters fixes the saved record layout. Changing it makes existing records
    // fail to load and be reset.
    counters = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    statLabelIds = new int[]{570360084, 570360086, 570360090, 570360092, 570360093, 570360094, 570360096, 570360083,
        570360085, 570360087, 570360088, 570360089, 570360091, 570360095, 570360097, 570360098};
    // Entry i equals 1 << i, so the last entry, bit 31, is Integer.MIN_VALUE.
    bitMasks = new int[]{1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072,
        262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432, 67108864, 134217728, 268435456,
        536870912, 1073741824, Integer.MIN_VALUE};
    blinkTimes = new int[]{4, 0};
    blinkIndex = -1;
    readBuffer = new byte[128];
    tipIds = new int[]{570360099, 570360162, 570360100, 570360163, 570360104, 570360164, 570360105, 570360165,
        570360106, 570360166, 570360108, 570360167, 570360115, 570360168, 570360124, 570360169, 570360127,
        570360170, 570360129, 570360171, 570360131, 570360172, 570360134, 570360173, 570360138, 570360174,
        570360140, 570360175};
    commandLabels = new String[4];
    loadProgress = 0;
    loadTotal = 0;
    loadStage = -1;
    loadStep = 2;
    entityCount = 1;
    scoreTable = new int[10];
    scoreCount = 0;
    hintIndex = 0;
    selectedOption = -1;
    optionIndex = 0;
    optionTarget = -1;
    optionChanged = false;
    optionLocked = false;
    optionValue = -1;
    optionsVisible = false;
    titleChars = null;
    bodyChars = null;
    footerChars = null;
    scrollOffset = 0;
    stringCache = new Hashtable<>();
    // The initial capacity is 0, and the Vector grows by one element at a time.
    pendingEvents = new Vector<>(0, 1);
    eventCount = 0;
    eventIndex = 0;
    eventSource = -1;
    eventTarget = -1;
    eventPending = false;
    eventHandled = false;
    eventBlocked = false;
    eventType = 0;
    eventParam = 0;
    transitionSpeed = 25;
    transitionTarget = -1;
    transitionStep = 0;
    transitionFrom = -1;
    transitionValues = new int[5];
    nodesReady = false;
    nodeStates = new int[7];
    nodeIndex = 0;
    nodeMode = 1;
    nodeLayer = 2;
    nodeStyle = 0;
    nodeX = 0;
    nodeY = 0;
    verticalKeys = "ud";
    horizontalKeys = "LR";
    popupSize = new int[2];
    soundAllowed = true;
    vibrationAllowed = true;
    loadingSteps = 5;
    loadingFrame = 0;
    loadingTimer = 0;
    effectRandom = new Random(System.currentTimeMillis());
    shakeMinX = 6;
    shakeMaxX = 63;
    shakeStepX = 16;
    shakeMinY = 6;
    shakeMaxY = 63;
    shakeStepY = 16;
  }

  /**
   * This creates the canvas and sizes the screen fields and back buffer from it.
   */
  public static GameLoop createGameLoop() {
   actionSource = new GameLoop();
    // midlet must already be assigned, since the Display is looked up from it.
    display = Display.getDisplay(midlet);
   // canvasVariance must be set before setBufferSize, which adds it to the canvas height. A
   // non-numeric property throws NumberFormatException.
   canvasVariance = Integer.parseInt(getAppProperty2("Glu-Canvas-Variance", "0"));
    setBufferSize(((Displayable)actionSource).getWidth(), ((Displayable)actionSource).getHeight());
    return actionSource;
  }

  /**
   * With true this reads the MRC, demo, WAP and upsell settings. With false it reads locale, keys,
   * sound, softkeys and the remaining options, several of which depend on flags set by the true
   * call.
   */
  public static void loadConfig(boolean init) {
     if (init) {
       altTextEnabled = GameData.parseBoolean(GameData.getAppProperty2("Glu-Alt-Text", null));
       flags[1] = GameData.parseBoolean(GameData.getAppProperty2("Glu-Mrc-Enabled", null));
      if (flags[1]) {
        carrierDeviceId = GameData.getAppProperty2("CarrierDeviceId", null);
         // Byte.parseByte accepts only -128 to 127, and anything else throws.
         carrierId = Byte.parseByte(GameData.getAppProperty2("CarrierId", "0"));
         mrcServer = GameData.getAppProperty2("MRC-Server", null);
         // While MRC is enabled, Glu-Mrc-Game-Id must be present and numeric, because there is no
         // default and parseInt throws NumberFormatException on null or non-numeric text.
         gameId = Integer.parseInt(GameData.getAppProperty2("Glu-Mrc-Game-Id", null));
      }
       flags[2] = GameData.parseBoolean(GameData.getAppProperty2("Glu-Demo-Enabled", null));
      if (flags[2]) {
        demoMinLimit = demoLimitTable[0];
        try {
           // A limit of n reads demoLimitTable[n - 1], so the default 3 reads index 2, which holds
           // 8. Only 1 to 16 are in range. A non-numeric value, 0 or anything above 16 throws and
           // is caught below.
           demoGameLimit = demoLimitTable[Integer.parseInt(GameData.getAppProperty2("Glu-Demo-Game-Limit", "3")) - 1];
        }
        catch (Exception e) {
           // This falls back to the same entry as the default limit of 3.
           demoGameLimit = demoLimitTable[2];
        }
         GameData.demoUrl = GameData.getAppProperty2("Glu-Demo-URL", null);
        commandLabels[3] = GameData.getAppProperty2("Glu-Demo-Menu", readString(570360176));
         demoPlayLimit = Integer.parseInt(GameData.getAppProperty2("Glu-Demo-Play-Limit", "0"));
         demoTimeLimit = Integer.parseInt(GameData.getAppProperty2("Glu-Demo-Time-Limit", "0"));
         demoInfoText = GameData.getAppProperty2("Glu-Demo-Info-Text", readString(570360177));
         demoPlayExpText = GameData.getAppProperty2("Glu-Demo-Play-Exp", readString(570360179));
         demoTimeExpPrompt = GameData.getAppProperty2("Glu-Demo-Time-Exp-Prompt", readString(570360180));
         titleText = GameData.getAppProperty2("Glu-Demo-Upgrade-Prompt", readString(570360181));
         GameData.getAppProperty2("Glu-Demo-Unavailable-Text", readString(570360182));
      }
      // Only "2" is rewritten to "push". Any other value, including the default "non-push", is
      // kept as given.
      if ((command = GameData.getAppProperty2("Glu-Wap-Type", "non-push")).equals("2")) {
         command = "push";
      }
       upsellEnabledText = GameData.getAppProperty2("Glu-Upsell-Enabled", "false");
       // Only the exact lowercase "true" enables upsell here, unlike the parseBoolean checks used
       // for the other flags.
       flags[0] = upsellEnabledText.equals("true");
      if (flags[0]) {
         // When upsell is disabled, commandArg is not assigned and keeps its previous value.
         commandArg = GameData.getAppProperty2("Glu-Upsell-URL", null);
      }
   }
   else {
       midletVersion = GameData.getAppProperty2("MIDlet-Version", "1.0.0");
       GameData.selectArchive(GameData.getAppProperty2("Glu-Locale", null));
       // Unlike the offsets and sleep value below, these key codes are not wrapped in a try block.
       // A non-numeric property throws NumberFormatException out of loadConfig.
       leftKeyCode = Integer.parseInt(GameData.getAppProperty2("Glu-Left-Key-Code", String.valueOf(-6)));
       rightKeyCode = Integer.parseInt(GameData.getAppProperty2("Glu-Right-Key-Code", String.valueOf(-7)));
       backKeyCode = Integer.parseInt(GameData.getAppProperty2("Glu-Back-Key-Code", String.valueOf(-16)));
       resumeSoundDelay = Integer.parseInt(GameData.getAppProperty2("Glu-Resume-Snd-Delay", "0"));
       extraPercentA = Integer.parseInt(GameData.getAppProperty2("Glu-Nokia-G-Offset", "0"));

       pvcTimer = Integer.parseInt(GameData.getAppProperty2("PVC-Timer", "0"));
       bvsTimer = Integer.parseInt(GameData.getAppProperty2("BVS-Timer", "0"));

      String string2;
       // An empty property is treated the same as a missing one, and keyRemap keeps its previous
       // value.
       if ((string2 = midlet.getProperty("Glu-Key-Trans", null)) != null && !string2.equals("")) {
         try {
                   // space-separated list of key codes, taken as pairs
                   String s = string2;
                   Vector vector = new Vector();
                   int j;
                   int i;
                   // This splits on single spaces. Two spaces in a row give an empty token,
                   // parseInt then throws, and the whole list is discarded by the catch below. For
                   // example, "-6 -7 35 42" gives {-6, -7, 35, 42}.
                   for (j = 0; (i = s.indexOf(' ', j)) != -1; j = i + 1) {
                       vector.addElement(s.substring(j, i));
                   }
                   vector.addElement(s.substring(j));
                   String[] substrings = new String[vector.size()];
                   vector.copyInto(substrings);
                   // A list with an odd number of codes cannot form pairs and is ignored.
                   if ((substrings.length & 0x1) == 0) {
                         final int[] keys = new int[substrings.length];
                         for (int k = 0; k < keys.length; ++k) {
                             keys[k] = Integer.parseInt(substrings[k]);
                         }
                         keyRemap = keys;
                   }
         }
        catch (Exception ex) {}
      }
      try {
         sleepMillis = Integer.parseInt((String)midlet.getProperty("Glu-Sleep-Paint", "0"));
      }
      catch (Exception e2) {
         sleepMillis = 0;
      }
       clearOnRelease = GameData.parseBoolean(GameData.getAppProperty2("Glu-Key-Release", null));
      String property;
      // The match is case-sensitive. Any other value, including the default "none", leaves
      // selectedIndex at -1.
      if ((property = midlet.getProperty("Glu-Sound-Manager", "none")).equals("midp20")) {
         selectedIndex = 0;
      }
      else if (property.equals("sprint")) {
         selectedIndex = 1;
      }
      else if (property.equals("samsung")) {
         selectedIndex = 2;
      }
      else {
         selectedIndex = -1;
      }
       paused = GameData.parseBoolean(midlet.getProperty("Glu-Sound-Create-Player-Everytime", null));
       // This is inverted, so looping stays on unless the property asks for no looping.
       soundLooping = !GameData.parseBoolean(midlet.getProperty("Glu-Sound-No-Looping", null));
       paused2 = GameData.parseBoolean(midlet.getProperty("Glu-Manual-Looping", null));
      // Reversing the softkeys swaps the two command priorities used below.
      if (keysSwapped = GameData.parseBoolean(GameData.getAppProperty2("Glu-Softkey-Reverse", null))) {
         leftPriority = 2;
         rightPriority = 1;
      }
      else {
         leftPriority = 1;
         rightPriority = 2;
      }
       fontCharCount = (fontHolder = new SpriteFrame(readResource(33555334))).getCount();
       okText = "OK".toCharArray();
       leftCommand = new Command("+", 1, leftPriority);
       rightCommand = new Command("-", 1, rightPriority);
       // The default text depends on keysSwapped, so this must follow the softkey check above. It
       // is substituted for %negsk% in the AP phone number text below.
       pendingMessage = GameData.getAppProperty2("Glu-Pause-SK-Text", (!keysSwapped) ? "right softkey" : "left softkey");
      try {
         leftKeyMargin = Integer.parseInt(midlet.getProperty("Glu-Left-Key-X-Offset", "0"));
      }
      catch (Exception e3) {
         leftKeyMargin = 0;
      }
      try {
         rightKeyMargin = Integer.parseInt(midlet.getProperty("Glu-Right-Key-X-Offset", "0"));
      }
      catch (Exception e4) {
         rightKeyMargin = 0;
      }
       ignoreNotify = GameData.parseBoolean(GameData.getAppProperty2("Glu-Ignore-Notify", null));
       minimumDelay = Integer.parseInt(GameData.getAppProperty2("Glu-Minimum-Delay", String.valueOf(60)));
      // Both flags are set only by loadConfig(true), so that call must come first or these AP
      // properties are never read.
      if (flags[2] && flags[1]) {
         apSubscribeText = midlet.getProperty("Glu-AP-Subscribe", null);
         apUnlimitedText = midlet.getProperty("Glu-AP-Unlimited", null);
         apUrl = midlet.getProperty("Glu-AP-URL", null);
         if ((apPhoneNumberText = midlet.getProperty("Glu-AP-Phone-Number-Text", null)) != null) {
             apPhoneNumberText = replaceAll(apPhoneNumberText, "%negsk%", pendingMessage);
         }
         apPhoneNumberError = midlet.getProperty("Glu-AP-Phone-Number-Error", null);
         apPhoneNumberSucceed = midlet.getProperty("Glu-AP-Phone-Number-Succeed", null);
         apPhoneNumberFail = midlet.getProperty("Glu-AP-Phone-Number-Fail", null);
         apUpgradeOptionsText = midlet.getProperty("Glu-AP-Upgrade-Options-Text", null);
      }
       soundOff = GameData.parseBoolean(GameData.getAppProperty2("Glu-No-Vibration", null));
       // setBufferSize only allocates a back buffer while this is true. If createGameLoop runs
       // before loadConfig(false), no buffer is created by that call.
       bufferActive = GameData.parseBoolean(GameData.getAppProperty2("Glu-Use-Double-Buffer", null));
       cheatsEnabled = GameData.parseBoolean(GameData.getAppProperty2("Glu-Cheats-Enable", null));
       busy3 = GameData.parseBoolean(GameData.getAppProperty2("Glu-Test-Localisation", null));
       idleThreshold = Integer.parseInt(GameData.getAppProperty2("Glu-Idle-Threshold", "0"));
    }
  }

  /**
   * This restores clearCounter and counters from record store 1. It falls back to resetVisits when
   * there is no record or it cannot be read.
   */
  public static void loadCounters() {
    int loaded = 0;
    if (hasRecordStore(1)) {
      try {
        byte[] data = readRecord(1, 1);
        DataInputStream stream;
        // The record layout is one int for clearCounter followed by one int per counters entry,
        // the same order saveCounters writes. A record shorter than that ends in an EOFException,
        // which deletes the store. Counters read before the failure are left overwritten.
        clearCounter = (stream = new DataInputStream(new ByteArrayInputStream(data))).readInt();
        for (int i = 0; i < counters.length; i++) {
          counters[i] = stream.readInt();
        }
        loaded = 1;
      }
      catch (IOException e) {
        // A record that cannot be read is deleted so the next save starts from a fresh store.
        deleteRecordStore(1);
        e.printStackTrace();
      }
    }
    // This covers both a missing record store and a failed read.
    if (loaded == 0) {
      resetVisits();
    }
  }

  /**
   * This writes clearCounter and counters to record store 1 as a record padded to 1024 bytes.
   */
  public static void saveCounters() {
    // In demo mode the counters are never written to the record store.
    if (flags[2]) {
      return;
    }
    try {
      ByteArrayOutputStream stream = new ByteArrayOutputStream(1024);
      DataOutputStream out;
      (out = new DataOutputStream(stream)).writeInt(clearCounter);
      for (int i = 0; i < counters.length; i++) {
        out.writeInt(counters[i]);
      }
      // pad the record to a fixed size of 1024 bytes
      int padding = 1024 - stream.size();
      // DataOutputStream writes straight through to the byte stream, so stream.size() already
      // counts every int written. With 16 counters the data is 4 + 16 * 4 = 68 bytes, so 956 zero
      // bytes follow. If the data ever exceeded 1024 bytes, no padding would be added and the
      // record would simply be longer.
      while (padding-- > 0) {
        stream.write(0);
      }
      stream.close();
      writeRecord(1, 1, stream.toByteArray());
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * This records the screen size, with canvasVariance added to the height, and manages the back
   * buffer while double buffering is on.
   */
  public static void setBufferSize(int width, int height) {
    // For example, height 300 with a variance of 20 gives a 320-pixel buffer height and
    // halfBufferHeight 160. Width 240 gives centerX 120.
    int n2 = height + canvasVariance;
    // This compares against the previous screenWidth and screenHeight, so it must run before those
    // fields are updated below. A buffer is only created when none exists or the new size is
    // larger in either dimension. A smaller size keeps the larger existing image.
    if (bufferActive && (backBuffer == null || n2 > screenHeight || width > screenWidth)) {
      // Dropping the old image first means it is no longer referenced while the new one is
      // allocated.
      backBuffer = null;
      activeGraphics = (backBuffer = Image.createImage((int)width, (int)n2)).getGraphics();
    }
    centerX = (screenWidth = width) >>> 1;
    halfBufferHeight = (screenHeight = n2) >>> 1;
  }
}

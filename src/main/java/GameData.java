import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

// The game itself: settings, saved counters, the frame loop and its screens, the layer scripts,
// stage and resource loading, sound requests and touch input.
public final class GameData
{

  public static final boolean[] flags = new boolean[3];
  private static int sleepMillis = 0;
  private static boolean godMode = false;
  private static String statusText = null;
  private static long markTime = -9223372036854775807L;
  private static String pendingMessage = null;
  public static int soundManager = -1;
  public static boolean soundDisabled = false;
  public static boolean loopSupported = false;
  public static boolean useLoopThread = false;
  private static boolean altTextEnabled = false;
  private static int nokiaGOffset = 0;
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
  static boolean noVibration = false;
  public static boolean ignoreNotify = true;
  private static int canvasVariance;
  private static String midletVersion;
  private static boolean firstPaint = true;
  private static int repaintCount = 0;
  private static int pendingKey = -1;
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
  private static int cameraSpeed;
  private static boolean cameraFollow = true;
  static boolean cameraLocked;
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
  private static boolean textLoaded;
  private static int textLength;
  private static boolean textWrapped;
  private static int textLineCount;
  private static int textScroll;
  private static DataInputStream archiveStream;
  private static byte[] readBuffer;
  private static Hashtable imageCache;
  private static String[] resourceNames;
  private static String[] resourcePaths;
  private static int[] resourceIds;
  private static int[] resourceSizes;
  private static int resourceCount;
  private static int[] tipIds;
  private static byte[][] imageData;
  private static short[] imageIds;
  private static SpriteFrame[] spriteGroup;
  private static byte[] layerTypes;
  private static short[] layerOffsets;
  private static byte[] layerDepths;
  static int[] colors;
  static short[] tileIds;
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
  private static Layer currentEntity;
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
  private static Layer titleNode;
  private static Layer menuNode;
  private static Layer dialogNode;
  private static Layer helpNode;
  private static Layer scoreNode;
  private static Layer[] nodes;
  private static boolean nodesReady;
  private static int[] nodeStates;
  private static int nodeIndex;
  private static byte nodeMode;
  private static byte nodeLayer;
  private static byte nodeStyle;
  private static int nodeX;
  private static int nodeY;
  private static Layer selectedEntity;
  private static SpriteFrame cursorSprite;
  private static Object[] entityData;
  private static int[] entityScores;
  private static int entityX;
  private static int entityY;
  private static int entityWidth;
  private static int entityHeight;
  private static char[] promptChars;
  private static char[] answerChars;
  private static Layer popupNode;
  private static Layer infoNode;
  private static Layer alertNode;
  private static Layer confirmNode;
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
    timerActive = new boolean[5];
    timerValues = new int[5];
    timerIntervals = new int[5];
    graphicsClipStack = new Stack<>();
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
    levelTable = typeIndices = new int[][]{{-1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1},
        {-1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1},
        {-1}, {-1}, {-1}};
    unlockAll = maxStageStar = typeCounts = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    // The length of counters fixes the saved record layout. Changing it makes existing records
    // fail to load and be reset.
    unlockedLevels = curStageStar = counters = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    itemTextIds = new int[]{570360084, 570360086, 570360090, 570360092, 570360093, 570360094, 570360096, 570360083,
        570360085, 570360087, 570360088, 570360089, 570360091, 570360095, 570360097, 570360098};
    // Entry i equals 1 << i, so the last entry, bit 31, is Integer.MIN_VALUE.
    bitMasks = new int[]{1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072,
        262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432, 67108864, 134217728, 268435456,
        536870912, 1073741824, Integer.MIN_VALUE};
    slotCounts = new int[]{4, 0};
    chunkLength = -1;
    readBuffer = new byte[128];
    stringRemap = new int[]{570360099, 570360162, 570360100, 570360163, 570360104, 570360164, 570360105, 570360165,
        570360106, 570360166, 570360108, 570360167, 570360115, 570360168, 570360124, 570360169, 570360127,
        570360170, 570360129, 570360171, 570360131, 570360172, 570360134, 570360173, 570360138, 570360174,
        570360140, 570360175};
    dialogText = commandLabels = new String[4];
    loadProgress = 0;
    loadTotal = 0;
    loadStage = -1;
    screenState = 2;
    cancelState = 1;
    stateStack = new int[10];
    stackTop = 0;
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
    actionTable = new Hashtable<>();
    // The initial capacity is 0, and the Vector grows by one element at a time.
    touchZones = activeActions = new Vector<>(0, 1);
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
    dragThreshold = transitionSpeed;
    transitionTarget = -1;
    transitionStep = 0;
    transitionFrom = -1;
    transitionValues = new int[5];
    nodesReady = false;
    nodeStates = new int[7];
    nodeIndex = 0;
    nodeMode = pausableMode = 1;
    nodeLayer = otherPausableMode = wideMessageType = 2;
    nodeStyle = 0;
    nodeX = 0;
    nodeY = 0;
    dialogKey = "ud";
    helpLabel = "LR";
    axisResult = new int[2];
    soundAllowed = true;
    vibrationAllowed = true;
    loadingSteps = 5;
    loadingFrame = 0;
    loadingTimer = 0;
    scriptRandom = new Random(System.currentTimeMillis());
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
    setBufferSize(actionSource.getWidth(), actionSource.getHeight());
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
       deadlineOffset = resumeSoundDelay;
       nokiaGOffset = Integer.parseInt(GameData.getAppProperty2("Glu-Nokia-G-Offset", "0"));

       pvcTimer = Integer.parseInt(GameData.getAppProperty2("PVC-Timer", "0"));
       bvsTimer = Integer.parseInt(GameData.getAppProperty2("BVS-Timer", "0"));

      String keyTrans;
       // An empty property is treated the same as a missing one, and keyRemap keeps its previous
       // value.
       if ((keyTrans = midlet.getProperty("Glu-Key-Trans", null)) != null && !keyTrans.equals("")) {
         try {
                   // space-separated list of key codes, taken as pairs
                   Vector vector = new Vector();
                   int j;
                   int i;
                   // This splits on single spaces. Two spaces in a row give an empty token,
                   // parseInt then throws, and the whole list is discarded by the catch below. For
                   // example, "-6 -7 35 42" gives {-6, -7, 35, 42}.
                   for (j = 0; (i = keyTrans.indexOf(' ', j)) != -1; j = i + 1) {
                       vector.addElement(keyTrans.substring(j, i));
                   }
                   vector.addElement(keyTrans.substring(j));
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
         sleepMillis = Integer.parseInt(midlet.getProperty("Glu-Sleep-Paint", "0"));
      }
      catch (Exception e) {
         sleepMillis = 0;
      }
       clearOnRelease = GameData.parseBoolean(GameData.getAppProperty2("Glu-Key-Release", null));
      String property;
      // The match is case-sensitive. Any other value, including the default "none", leaves
      // soundManager at -1.
      if ((property = midlet.getProperty("Glu-Sound-Manager", "none")).equals("midp20")) {
         soundManager = 0;
      }
      else if (property.equals("sprint")) {
         soundManager = 1;
      }
      else if (property.equals("samsung")) {
         soundManager = 2;
      }
      else {
         soundManager = -1;
      }
       soundDisabled = GameData.parseBoolean(midlet.getProperty("Glu-Sound-Create-Player-Everytime", null));
       // This is inverted, so looping stays on unless the property asks for no looping.
       loopSupported = !GameData.parseBoolean(midlet.getProperty("Glu-Sound-No-Looping", null));
       useLoopThread = GameData.parseBoolean(midlet.getProperty("Glu-Manual-Looping", null));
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
       leftCommand = new Command("+", Command.SCREEN, leftPriority);
       rightCommand = new Command("-", Command.SCREEN, rightPriority);
       // The default text depends on keysSwapped, so this must follow the softkey check above. It
       // is substituted for %negsk% in the AP phone number text below.
       pauseSoftkeyText = pendingMessage = GameData.getAppProperty2("Glu-Pause-SK-Text", (!keysSwapped) ? "right softkey" : "left softkey");
      try {
         leftKeyMargin = Integer.parseInt(midlet.getProperty("Glu-Left-Key-X-Offset", "0"));
      }
      catch (Exception e) {
         leftKeyMargin = 0;
      }
      try {
         rightKeyMargin = Integer.parseInt(midlet.getProperty("Glu-Right-Key-X-Offset", "0"));
      }
      catch (Exception e) {
         rightKeyMargin = 0;
      }
       ignoreNotify = GameData.parseBoolean(GameData.getAppProperty2("Glu-Ignore-Notify", null));
       minimumDelay = Integer.parseInt(GameData.getAppProperty2("Glu-Minimum-Delay", String.valueOf(60)));
      // Both flags are set only by loadConfig(true), so that call must come first or these AP
      // properties are never read.
      if (flags[2] && flags[1]) {
         apSubscribeText = midlet.getProperty("Glu-AP-Subscribe", null);
         apUnlimitedText = midlet.getProperty("Glu-AP-Unlimited", null);
         baseUrl = apUrl = midlet.getProperty("Glu-AP-URL", null);
         if ((apPhoneNumberText = midlet.getProperty("Glu-AP-Phone-Number-Text", null)) != null) {
             apPhoneNumberText = replaceAll(apPhoneNumberText, "%negsk%", pendingMessage);
         }
         apPhoneNumberError = midlet.getProperty("Glu-AP-Phone-Number-Error", null);
         apPhoneNumberSucceed = midlet.getProperty("Glu-AP-Phone-Number-Succeed", null);
         apPhoneNumberFail = midlet.getProperty("Glu-AP-Phone-Number-Fail", null);
         apUpgradeOptionsText = midlet.getProperty("Glu-AP-Upgrade-Options-Text", null);
      }
       noVibration = GameData.parseBoolean(GameData.getAppProperty2("Glu-No-Vibration", null));
       // setBufferSize only allocates a back buffer while this is true. If createGameLoop runs
       // before loadConfig(false), no buffer is created by that call.
       bufferActive = GameData.parseBoolean(GameData.getAppProperty2("Glu-Use-Double-Buffer", null));
       cheatsEnabled = GameData.parseBoolean(GameData.getAppProperty2("Glu-Cheats-Enable", null));
       showStringIds = GameData.parseBoolean(GameData.getAppProperty2("Glu-Test-Localisation", null));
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
      activeGraphics = (backBuffer = Image.createImage(width, n2)).getGraphics();
    }
    centerX = (screenWidth = width) >>> 1;
    halfBufferHeight = (screenHeight = n2) >>> 1;
  }
	private static String auxText = null;
	public static boolean pausePending = false;
	static int playNextState;
	static int elapsedTotal;
	static int frameCounter = 4;
	static int averageFrameTime = 77;
	private static String exitUrl = null;
	private static long lastDelta;
	private static long totalTime;
	public static int frameMode = 0;
	private static Thread loopThread;
	private static boolean demoPlayUsed = false;
	public static String buyPrompt;
	public static String demoPlaysExpiredText;
	public static String demoTimeExpiredText;
	private static int demoPlaysLeft;
	private static int demoTimeUsed;
	private static int demoLevel;
	private static String infoText;
	private static String labelText;
	private static String noteText;
	private static String codeInput = "";
	private static int replayDelay = 0;
	private static long stopSoundTime = Long.MAX_VALUE;
	public static short[] playerStats;
	public static int speedScale;
	public static final byte[] stepTable = {6, 14, 26, 31, 39, 42, 47, 52};
	private static int dialogTimer;
	private static boolean[] timerActive;
	private static int latchedKeys;
	private static int keyRepeatTimer;
	private static int triggeredKeys;
	private static char[] changeLabel;
	private static char[] backLabel;
	private static char[] exitLabel;
	private static char[] pauseLabel;
	private static char[] selectLabel;
	private static int leftLabelIndex;
	private static int rightLabelIndex;
	private static int countdown;
	private static int dialogMode;
	private static int levelCursor;
	private static int[][] levelTable;
	public static int[] unlockAll;
	public static int[] unlockedLevels;
	private static byte[] dialogData;
	private static int loadedCount;
	private static String[] languages;
	private static String[] dialogText;
	private static byte endChoice;
	private static BitmapFont font;
	private static boolean confirmed;
	private static String demoMessage;
	private static String purchaseUrl;
	private static int countdownTimer;
	private static int savedScrollMode;
	private static int savedScroll;
	private static String loadingText;
	private static int gameFrame;
	private static int categoryIndex;
	public static boolean levelRunning;
	private static int returnState;
	private static int pointerX;
	private static int pointerY;
	private static int newPointerX;
	private static int newPointerY;
	private static boolean pointerPressed;
	private static boolean pointerReleased;
	private static boolean pointerDown;
	private static boolean pendingPress;
	private static boolean pendingRelease;
	private static boolean pendingDown;
	private static Vector touchZones;
	public static int replayLength;
	private static int replayIndex;
	private static int dragOriginX;
	private static int dragOriginY;
	private static boolean dragging;
	private static boolean dragHorizontal;
	private static boolean dragVertical;
	private static byte dragDirY;
	private static byte dragDirX;
	private static int dragThreshold;
	private static int tapTimer;
	private static int tapCount;
	private static int releaseNextFrame;
	private static int[] replayKeys;
	private static BitmapFont listFont;
	private static int listTime;
	public static String levelName;
	private static boolean listTouched;
	private static int repeatTimer;
	private static int arrowOffset;
	private static int animTimer;

	public static void runLoop()
	{
		Thread currentThread = Thread.currentThread();

		// only one thread may run the loop at a time
		synchronized (actionSource)
		{
			// Any thread other than mainThread returns at once. mainThread polls every 50 ms,
			// holding the canvas lock, until the previous loop thread sets loopThread back to null
			// on exit.
			while (loopThread != null)
			{
				if (gameThread != currentThread)
				{
					return;
				}
				try
				{
					Thread.sleep(50L);
				} catch (InterruptedException e)
				{
				}
			}
			loopThread = currentThread;
		}
		do
		{
			paused = false;
			long now;
			long delta;
			// wait until at least 10 ms have passed since the last frame
			while ((delta = (now = System.currentTimeMillis()) - lastFrameTime) < 10L)
			{
			}
			lastFrameTime = now;
			// A frame gap longer than pauseThreshold ms during play pauses the game. A
			// pauseThreshold of 0 disables this.
			if (idleThreshold > 0 && delta > idleThreshold && screenState == 101)
			{
				pauseGame(false);
			}
			// A scheduled sound plays once its time has passed. A pendingSound of -1 only clears
			// the schedule.
			if (deadlineOffset > 0 && System.currentTimeMillis() >= deadline)
			{
				if (pendingSound != -1)
				{
					AudioBase.start(pendingSound, pendingLoop);
				}
				clearPending();
			}
			// Long.MAX_VALUE means no stop is scheduled. It is restored after firing, so the stop
			// happens once.
			if (stopSoundTime < System.currentTimeMillis())
			{
				clearPending();
				AudioBase.stopAll();
				stopSoundTime = Long.MAX_VALUE;
			}
			// A gap over one second is replaced by the previous frame's delta, so a stall does not
			// feed one huge step into timers and game logic.
			if (delta > 1000L)
			{
				delta = lastDelta;
			}
			lastDelta = delta;

			// While suspended, nothing is updated or painted, and the loop only sleeps.
			if (idle)
			{
				try
				{
					Thread.sleep(50L);
				} catch (InterruptedException e)
				{
				}
			} else
			{
				synchronized (midlet)
				{
					int elapsed = (int) delta;
					if (screenState != 103)
					{
						// A key pressed for one frame by a double tap or the replay is released on
						// the following frame, so it is seen as pressed for exactly one frame.
						if (releaseNextFrame != -1)
						{
							releaseKey(releaseNextFrame);
							releaseNextFrame = -1;
						}
						// tapTimer is -1 when no tap window is open. After 500 ms the window
						// closes, and the tap count is cleared only while a dialog is shown in a
						// mode other than 4.
						if (tapTimer >= 0 && (tapTimer += elapsed) > 500)
						{
							if (dialogData != null && dialogMode != 4)
							{
								tapCount = 0;
							}
							tapTimer = -1;
						}
						// Pending pointer input is copied once, so the whole frame sees one
						// snapshot. The pending flags are cleared only when the snapshot is
						// processed.
						pointerPressed = pendingPress;
						pointerReleased = pendingRelease;
						if (pointerPressed || pointerReleased || pointerX != newPointerX || pointerY != newPointerY
								|| dragging)
						{
							pendingPress = false;
							pendingRelease = false;
							pointerX = newPointerX;
							pointerY = newPointerY;
							pointerDown = pendingDown;
							boolean hitFound = false;
							// Zones are scanned from the last group and last index backwards, so
							// later zones take the hit first. Every zone is still visited so held
							// keys of zones no longer touched get their repeat reset.
							for (int group = touchZones.size() - 1; group >= 0; group--)
							{
								Object[] zones = (Object[]) touchZones.elementAt(group);
								for (int index = zones.length - 1; index >= 0; index--)
								{
									ScriptTrigger zone = (ScriptTrigger) zones[index];
									// only the topmost zone under the pointer counts as hit
									boolean hit = !hitFound
											&& pointerX >= zone.x && pointerX < zone.x + zone.width
											&& pointerY >= zone.y && pointerY < zone.y + zone.height;
									if (hit)
									{
										hitFound = true;
									}
									// The double-tap check does not require a hit on the zone. Any
									// type 3 zone turns a second tap's release into 16810000 for
									// one frame and closes the tap window.
									if (zone.kind == 3 && tapCount == 2 && pointerReleased)
									{
										pressKey(16810000);
										releaseNextFrame = 16810000;
										tapTimer = -1;
										tapCount = 0;
									}
									boolean held = hit && pointerDown;
									// Type 0 zones act as on-screen keys. They are marked pressed
									// while the pointer is down on them, and keyRepeatTimer is
									// reset when the pointer leaves while the key is still held.
									if (zone.kind == 0)
									{
										int keyMask = zone.value;
										if (held)
										{
											markPressed(keyMask);
										} else if (isHeld(keyMask))
										{
											keyRepeatTimer = 0;
										}
									}
									if (pointerPressed && hit)
									{
										ScriptTrigger.trigger(zone, 0);
									}
									if (pointerReleased && hit)
									{
										ScriptTrigger.trigger(zone, 1);
									}
								}
							}
							// Dragging emulates direction keys, only in states above 100 and only
							// while no tap window is open. A key is pressed once when the pointer
							// passes dragThreshold from the origin and released when it comes back
							// inside. For example, with origin x 100 and threshold 20, x 79
							// presses 65600 and x 81 releases it. Lifting the pointer releases all
							// of them.
							if (screenState > 100 && tapTimer < 0 && (dragHorizontal || dragVertical))
							{
								if (pointerDown)
								{
									dragging = true;
									if (dragHorizontal)
									{
										if (pointerX < dragOriginX - dragThreshold && dragDirX != -1)
										{
											pressKey(65600);
											dragDirX = -1;
										} else if (pointerX > dragOriginX + dragThreshold && dragDirX != 1)
										{
											pressKey(16416);
											dragDirX = 1;
										}
										if (dragDirX == -1 && pointerX > dragOriginX - dragThreshold)
										{
											releaseKey(65600);
											dragDirX = 0;
										}
										if (dragDirX == 1 && pointerX < dragOriginX + dragThreshold)
										{
											releaseKey(16416);
											dragDirX = 0;
										}
									}
									if (dragVertical)
									{
										if (pointerY < dragOriginY - dragThreshold && dragDirY != -1)
										{
											pressKey(262400);
											dragDirY = -1;
										} else if (pointerY > dragOriginY + dragThreshold && dragDirY != 1)
										{
											pressKey(4224);
											dragDirY = 1;
										}
										if (dragDirY == -1 && pointerY > dragOriginY - dragThreshold)
										{
											releaseKey(262400);
											dragDirY = 0;
										}
										if (dragDirY == 1 && pointerY < dragOriginY + dragThreshold)
										{
											releaseKey(4224);
											dragDirY = 0;
										}
									}
								} else
								{
									dragging = false;
									if (dragHorizontal)
									{
										releaseKey(65600);
										releaseKey(16416);
										dragDirX = 0;
									}
									if (dragVertical)
									{
										releaseKey(262400);
										releaseKey(4224);
										dragDirY = 0;
									}
								}
							}
							if (screenState > 100 && dialogData != null)
							{
								if (dialogMode == 0)
								{
									if (pointerReleased)
									{
										dragging = false;
									}
								} else if (dialogMode == 1)
								{
									if (pointerReleased)
									{
										releaseKey(262400);
										releaseKey(4224);
									}
								} else if ((dialogMode == 3 || dialogMode == 5) && pointerReleased)
								{
									dialogTimer = 0;
								}
							}
						}
					}
					// Last frame's key events move to latchedKeys, and this frame collects from
					// zero.
					latchedKeys = triggeredKeys;
					triggeredKeys = 0;
					if (pointerPressed)
					{
						// soft key areas in the bottom corners
						int key = 0;
						boolean leftAvailable = leftLabelIndex != -1;
						boolean rightAvailable = rightLabelIndex != -1;
						if (keysSwapped)
						{
							boolean swap = leftAvailable;
							leftAvailable = rightAvailable;
							rightAvailable = swap;
						}
						// Soft keys are 35-pixel corner squares. When the keys are swapped, their
						// availability is swapped too, so each corner follows its key. On a screen
						// narrower than 70 pixels the right corner is checked last and wins.
						if (leftAvailable && pointerX <= 35 && pointerY >= screenHeight - 35)
						{
							key = keysSwapped ? 10485760 : 20971520;
						}
						if (rightAvailable && pointerX >= screenWidth - 35 && pointerY >= screenHeight - 35)
						{
							key = keysSwapped ? 20971520 : 10485760;
						}
						if (key != 0)
						{
							addTrigger(key);
						}
					}
					// replay of recorded keys, one every other frame
					if (replayIndex < replayLength)
					{
						if (replayDelay < 1)
						{
							pressKey(replayKeys[replayIndex]);
							releaseNextFrame = replayKeys[replayIndex];
							replayIndex++;
							replayDelay = 1;
						} else
						{
							replayDelay--;
						}
					}
					int frameTime = (int) delta;
					listUpdate:
					{
						if (screenReady)
						{
							listTime += frameTime;
							blinkClock = listTime;
							if ((animTimer += frameTime) > 100)
							{
								animTimer = 0;
								if (++arrowOffset > 3)
								{
									arrowOffset = 0;
								}
							}
							boolean confirm = isPressed(16810000) || pointerReleased;
							boolean up = isPressed(256);
							boolean down = isPressed(128);
							// The mask 384 is 256 | 128. A fresh press waits 500 ms before
							// repeating, and a held key then repeats every 150 ms.
							if (isHeld(384))
							{
								if (!up && !down)
								{
									if ((repeatTimer -= frameTime) <= 0)
									{
										if (isHeld(256))
										{
											up = true;
										} else if (isHeld(128))
										{
											down = true;
										}
										repeatTimer = 150;
									}
								} else
								{
									repeatTimer = 500;
								}
							}
							int x = boxX;
							int width = boxWidth;
							int y = boxY;
							switch (screenType)
							{
								case 1:
									if (up)
									{
										selectItem(selectedItem - 1);
										break listUpdate;
									}
									if (down)
									{
										selectItem(selectedItem + 1);
										break listUpdate;
									}
									if (pointerPressed || pointerReleased || listTouched)
									{
										int rowHeight = listFont.getHeight();
										int top = y + textOffsetY;
										// firstRow is the topmost visible row. For example,
										// scrollY 45 with rowHeight 15 gives row 3.
										int firstRow = scrollOffset / rowHeight;
										if (pointerPressed || listTouched)
										{
											// The touch area reaches 35 pixels above and below the
											// list, so touches on the scroll arrows count as
											// touching it.
											if (pointerX >= x && pointerX < x + width && pointerY >= top - 35
													&& pointerY < top + 35 + textAreaHeight)
											{
												listTouched = true;
											}
											int rowY = top;
											for (int row = 0; row < visibleLines; row++)
											{
												if (pointerX >= x && pointerX < x + width && pointerY >= rowY
														&& pointerY < rowY + rowHeight)
												{
													repeatTimer = 0;
													selectItem(firstRow + row);
												}
												rowY += rowHeight;
											}
										}
										if (pointerReleased)
										{
											repeatTimer = 0;
											listTouched = false;
											// A release on the selected row queues 16777216, the
											// same key the select check reads below.
											if (selectedItem >= firstRow && selectedItem <= firstRow + visibleLines)
											{
												int rowY = top + selectedItem * rowHeight - scrollOffset;
												if (pointerX >= x && pointerX < x + width && pointerY >= rowY
														&& pointerY < rowY + rowHeight)
												{
													addTrigger(16777216);
													break listUpdate;
												}
											}
										}
									}
									y = boxY;
									break;
								case TYPE_MESSAGE_SCREEN:
									break;
								case TYPE_SPRITE_VIEW:
									// Mode 4 starts its timer on the first frame and switches to
									// mode 6 when the timer runs out or on confirm.
									if (!timerActive[0])
									{
										startTimer(0, displayTime);
										break listUpdate;
									}
									if (!tickTimer(0, frameTime) && !confirm)
									{
										break listUpdate;
									}
									screenType = 6;
									break listUpdate;
								default:
									break listUpdate;
							}
							// Scrolling applies only when there are more lines than visible rows.
							// While touched, the strips above and below the list step the
							// selection once per 150 ms.
							if (visibleLines < textLayout[1].length)
							{
								int rowHeight = listFont.getHeight();
								if (listTouched)
								{
									if (repeatTimer > 0)
									{
										repeatTimer -= frameTime;
										break listUpdate;
									}
									repeatTimer = 150;
									if (pointerY > y + textOffsetY - 35 && pointerY < y + textOffsetY)
									{
										selectItem(selectedItem - 1);
										break listUpdate;
									}
									if (pointerY > y + textOffsetY + textAreaHeight && pointerY < y + textOffsetY + textAreaHeight + 35)
									{
										selectItem(selectedItem + 1);
										break listUpdate;
									}
								}
								if (up && scrollMode == 0)
								{
									scrollOffset = Math.max(0, scrollOffset - rowHeight);
								} else if (down && scrollMode == 0)
								{
									// scrollY is clamped so the last page stays full. For example,
									// with contentHeight 300, rowHeight 15 and 10 visible rows, it
									// stops at 150.
									scrollOffset = Math.min(textHeight - listFont.getHeight() * visibleLines, scrollOffset + rowHeight);
								}
							}
						}
					}
					if (godMode && playerStats != null)
					{
						playerStats[10] = 2;
					}
					boolean confirmTap = isPressed(16810000) || pointerPressed;
					int listModeBefore = screenType;
					boolean back = isPressed(8388608);
					boolean select = isPressed(16777216);
					// Back and select in the same frame cancel each other.
					if (back && select)
					{
						back = false;
						select = false;
					}
					boolean unlockCheat = cheatsEnabled && isPressed(512);
					boolean godCheat = cheatsEnabled && isPressed(1024);
					if (godCheat)
					{
						godMode = !godMode;
						pendingText = "God mode: " + (godMode ? "ON" : "OFF");
						lastTime = System.currentTimeMillis() + 2000L;
					} else if (unlockCheat)
					{
						pendingText = "Unlock all";
						lastTime = System.currentTimeMillis() + 2000L;
					}
					int nextState = 0;
					imageX = splashCenterX;
					imageY = splashCenterY;
					stateUpdate:
					{
						// States from 100 up are in-game, and lower states are menus.
						if (screenState >= 100)
						{
							// Subtracting 500 keeps the remainder, so the countdown does not
							// drift.
							if (countdown > 0 && (countdownTimer += frameTime) > 500)
							{
								countdownTimer -= 500;
								countdown--;
							}
							GameData.playNextState = 0;
							int previousState;
							switch (previousState = screenState)
							{
								case 100:
									GameData.playNextState = 103;
									break;
								case 101:
									// The frame time is averaged over 4 frames, with the shift
									// dividing the 4-frame total by 4. speedScale is that average
									// times 256 / 77, clamped to 256..512, which is 1.0 to 2.0 in
									// 8-bit fixed point. For example, an average of 100 ms gives
									// 25600 / 77 = 332.
									if (!isPressed(2097152) && !GameData.pausePending)
									{
										// average the frame time over 4 frames
										GameData.elapsedTotal += frameTime;
										if (--GameData.frameCounter <= 0)
										{
											int average;
											if ((average = GameData.elapsedTotal >> 2) != GameData.averageFrameTime)
											{
												GameData.averageFrameTime = average;
												if ((speedScale = (average << 8) / 77) < 256)
												{
													speedScale = 256;
												}
												if (speedScale > 512)
												{
													speedScale = 512;
												}
											}
											GameData.elapsedTotal = 0;
											GameData.frameCounter = 4;
										}
										updateScroll(false);
										applyFrameTime(GameData.averageFrameTime);
										break;
									}
									// Pausing saves and clears the scroll mode. State 44 then
									// loads before moving on to afterLoadState 30.
									if ((savedScrollMode = moveDir) > 0)
									{
										screenReady = false;
										currentMode = messageMode = moveDir = 0;
										savedScroll = scrollOffset;
										messageScrollStart = savedScroll;
									}
									nextScreen = 30;
									levelRunning = false;
									GameData.playNextState = 44;
									break;
								case 103:
									updateLoading(frameTime);
									// Loading is finished once the threads[4] slot is null.
									if (null == threads[4])
									{
										GameData.playNextState = 101;
										gameFrame = 0;
									}
									break;
								default:
									break;
							}
							if (GameData.playNextState != 0)
							{
								switch (previousState)
								{
									case 101:
										setInputLocked(true);
										break;
									default:
										break;
								}
							}
							nextState = GameData.playNextState;
							// Demo time is counted except while loading and while dialogMode is 7
							// or more. Passing the limit forces state 35.
							if (flags[2])
							{
								if (screenState != 103 && dialogMode < 7)
								{
									demoTimeUsed += frameTime;
								}
								if (demoTimeLimit > 0 && demoTimeUsed > demoTimeLimit)
								{
									returnScreen = demoTimeExpPrompt;
									nextState = 35;
								}
							}
						} else
						{
							if (unlockCheat && screenState == 18)
							{
								for (int index = 0; index < unlockedLevels.length; index++)
								{
									unlockedLevels[index] = unlockAll[index];
								}
								setState(18);
							}
							if (back)
							{
								if (stackTop > 0)
								{
									nextState = 1;
								} else if (screenState == 18)
								{
									dialogText[0] = getText(570360674);
									if (flags[2])
									{
										confirmState = 34;
									} else
									{
										confirmState = 40;
									}
									nextState = 31;
									pushState();
								} else if (screenState != 27 && screenState != 43 && screenState != 33)
								{
									if (screenState == 34)
									{
										nextState = 40;
									} else if (screenState == 41 && endChoice == 1)
									{
										if (phase == 1)
										{
											setState(27);
										} else if (phase == 0)
										{
											if (flags[2])
											{
												setState(33);
											} else
											{
												setState(18);
											}
										}
									} else if (screenState == 30)
									{
										screenReady = false;
										nextState = 101;
										activateItem("In-game");
										setActivityDetail(levelName);
										resumeGame();
										if (currentMusic > -1)
										{
											requestSound(AudioBase.musicIds[currentMusic], busy);
										}
									} else if (screenState == 35)
									{
										setState(40);
									}
								} else
								{
									nextState = 18;
								}
							}
							if (select && listeners != null)
							{
								// menu[1][3] holds the chosen index, and menu[0] holds the item
								// ids.
								int choice = ((int[]) listeners[1])[3];
								int itemId = ((int[]) listeners[0])[choice];
								switch (screenState)
								{
									case 18:
										if (itemId == 570360159)
										{
											nextState = 42;
											break;
										}
										if (itemId == 570360148)
										{
											GameData.level = clearCounter;
											nextState = 100;
											phase = 0;
											break;
										}
										if (itemId == 570360149)
										{
											if (flags[2] && !demoPlayUsed)
											{
												// A demoPlayLimit of 0 means unlimited plays.
												// demoPlayUsed limits the check to the first play of
												// the session.
												if (demoPlayLimit != 0 && demoPlaysLeft <= 0)
												{
													returnScreen = demoPlayExpText;
													nextState = 35;
													break;
												}
												nextState = 32;
												break;
											}
											// With saved progress, the full version asks for
											// confirmation before restarting at level 0.
											if (clearCounter >= 1 && !flags[2])
											{
												dialogText[0] = getText(570360659);
												confirmState = 100;
												GameData.level = 0;
												phase = 0;
												nextState = 31;
												break;
											}
											GameData.level = 0;
											nextState = 100;
											phase = 0;
											break;
										}
										if (itemId == 570360151)
										{
											nextState = 27;
											categoryIndex = 0;
											levelCursor = 0;
											break;
										}
										if (itemId == 570360150)
										{
											nextState = 43;
											break;
										}
										if (itemId == 570360643)
										{
											nextState = 20;
											break;
										}
										if (itemId == 570360691)
										{
											nextState = 23;
											break;
										}
										if (itemId == 570360683)
										{
											nextState = 25;
											break;
										}
										if (itemId == 570360697)
										{
											nextState = 26;
											break;
										}
										if (itemId == 570360712)
										{
											nextState = 36;
											break;
										}
										if (flags[2] && itemId == -3)
										{
											nextState = 33;
											break;
										}
										dialogText[0] = getText(570360674);
										if (flags[2])
										{
											confirmState = 34;
										} else
										{
											confirmState = 40;
										}
										nextState = 31;
										break;
									case 23:
										if (itemId == 570360672)
										{
											dialogText[0] = getText(570360639);
											confirmState = 24;
											nextState = 31;
											break;
										}
										if (itemId == 570360693)
										{
											setOption(false);
										}
										if (itemId == 570360681)
										{
											setOption(true);
										}
										showPrompt(-5, choice);
										break;
									case 27:
										if (!flags[2])
										{
											GameData.level = levelTable[categoryIndex][choice];
											levelCursor = choice;
											phase = 1;
											nextState = 100;
										}
										break;
									case 30:
										if (itemId == 570360694)
										{
											dialogText[0] = getText(570360659);
											confirmState = 100;
											nextState = 31;
										} else if (itemId == 570360161)
										{
											onGameUpdate(layers[0], null, 0);
											if (phase != 0)
											{
												break stateUpdate;
											}
											nextState = 100;
										} else if (itemId == 570360683)
										{
											nextState = 25;
										} else if (itemId == 570360691)
										{
											nextState = 23;
										} else if (itemId == 570360665)
										{
											dialogText[0] = getText(570360709);
											if (flags[2])
											{
												confirmState = 33;
											} else
											{
												confirmState = 18;
											}
											nextState = 31;
										} else
										{
											screenReady = false;
											nextState = 101;
											activateItem("In-game");
											setActivityDetail(levelName);
											resumeGame();
											if (currentMusic > -1)
											{
												requestSound(AudioBase.musicIds[currentMusic], busy);
											}
										}
										keyRepeatTimer = 0;
										break;
									case 42:
										GameData.level = choice;
										phase = 0;
										nextState = 100;
										break;
									case 43:
										GameData.level = levelTable[choice + 7][0];
										phase = 2;
										nextState = 100;
										break;
									default:
										break;
								}
								// The menu is closed only when the first switch chose a state. The
								// second switch below runs regardless.
								if (nextState != 0)
								{
									pushState();
								}
								switch (screenState)
								{
									case 4:
										selectArchive(languages[((int[]) listeners[1])[3]]);
										nextState = 5;
										break;
									case 20:
										nextState = 18;
										break;
									case 31:
										// The yes item leads to yesState and anything else to
										// noState. Confirming a return to state 18 also unloads
										// the level.
										nextState = itemId == 570360731 ? confirmState : cancelState;
										if ((confirmed = itemId == 570360731) && confirmState == 18)
										{
											releaseAssets();
										}
										break;
									case 32:
										if (flags[2] && demoPlayLimit > 0)
										{
											demoPlaysLeft--;
											// Plays left are stored as one byte in record 2 and
											// read back at startup as that signed byte.
											writeRecord(2, 1, new byte[]{(byte) demoPlaysLeft});
										}
										GameData.level = levelTable[demoLevel][0];
										nextState = 100;
										phase = 0;
										demoPlayUsed = true;
										break;
									case 33:
									case 34:
										purchaseUrl = demoUrl;
										dialogText[0] = buyPrompt;
										nextState = 38;
										if (flags[1])
										{
											returnState = screenState;
											nextState = 45;
										}
										break;
									case 35:
										purchaseUrl = demoUrl;
										dialogText[0] = buyPrompt;
										nextState = 38;
										if (flags[1])
										{
											returnState = screenState;
											nextState = 45;
										}
										break;
									case 41:
										if (phase == 1)
										{
											if (endChoice == 1)
											{
												endChoice = -1;
												nextState = 100;
												break;
											}
											nextState = 27;
											break;
										}
										if (phase == 0)
										{
											if (endChoice == 3)
											{
												endChoice = -1;
												setState(18);
												break;
											}
											endChoice = -1;
											nextState = 100;
											GameData.playNextState = 100;
										}
										break;
									default:
										break;
								}
							}
							switch (screenState)
							{
								case 2:
									screenState = 3;
									break;
								case 3:
								{
									loadIndexTable();
									loadConfig(false);
									setBufferSize(actionSource.getWidth(), actionSource.getHeight());
									boolean settingLoaded = false;
									// Record 0 holds the vibration switch. An unreadable record
									// is deleted, and vibration starts off.
									if (hasRecord(0))
									{
										try
										{
											byte[] data = loadRecord(0, 1);
											AudioBase.vibrationOn = new DataInputStream(new ByteArrayInputStream(data)).readBoolean();
											settingLoaded = true;
										} catch (IOException ioexception)
										{
											deleteRecordStore(0);
										}
									}
									if (!settingLoaded)
									{
										AudioBase.vibrationOn = false;
									}
									if (flags[2])
									{
										if (hasRecord(2))
										{
											demoPlaysLeft = loadRecord(2, 1)[0];
										} else
										{
											demoPlaysLeft = demoPlayLimit;
										}
									}
									AudioBase.create(soundManager);
									listFont = font = new BitmapFont(-65536L);
									if (selectedArchive == -1)
									{
										nextState = 4;
										break;
									}
									nextState = 5;
									break;
								}
								case 5:
								{
									// The texts are open now: the descriptor's demo texts get their defaults.
									loadConfig(true);
									readResources(readIntArray(622330673));
									splashText = bannerText = loadingText = getText(570360077);
									background = new SpriteFrame(loadResourceBytes(33555350));
									evictCached(33555350);
									AudioBase.preloadSound(184549632);
									AudioBase.preloadSound(184549633);
									AudioBase.preloadSound(184549634);
									selectLabel = getText(570360675).toCharArray();
									backLabel = getText(570360645).toCharArray();
									changeLabel = getText(570360738).toCharArray();
									pauseLabel = getText(570360662).toCharArray();
									exitLabel = getText(570360688).toCharArray();
									selectionImage = new SpriteFrame(loadResourceBytes(33555292));
									listFont = font = new BitmapFont(144119040711852948L);
									nextState = 6;
									break;
								}
								case 7:
								case 8:
									AudioBase.soundEnabled = confirmed;
									if (confirmed)
									{
										AudioBase.vibrationOn = false;
									}
									nextState = 9;
									break;
								case 9:
								{
									// Each frame adds at most 200 ms, so a stall does not skip the
									// slide.
									splashStep += Math.min(frameTime, 200);
									if (confirmTap)
									{
										nextState = 12;
										break;
									}
									if (splashStep > 1500)
									{
										nextState = 10;
										break;
									}
									// slide in from the right while bouncing
									int phase = splashStep % 500 - 250;
									// The bounce is a parabola over each 500 ms period. Phase runs
									// from -250 to 249, and 62500 is 250 squared, so drawY is
									// splashBounce at the period edges and 0 in the middle. For
									// example, phase 125 gives a quarter of splashBounce.
									imageY = splashStartY * (phase * phase) / 62500;
									// The splash slides left from screenWidth to screenWidth -
									// splashWidth over 1500 ms. For example, with screenWidth 240,
									// splashWidth 100 and splashTime 750, drawX is 140 + 50 = 190.
									imageX = screenWidth - splashEndX + splashEndX * (1500 - splashStep) / 1500;
									focusSprite = splashFrames[0];
									break;
								}
								case 10:
									if (confirmTap)
									{
										nextState = 12;
										break;
									}
									if (tickTimer(1, frameTime))
									{
										splashStep++;
									}
									if (splashStep < splashFrames.length)
									{
										// splashTime is used as the frame index in this state.
										focusSprite = splashFrames[splashStep];
										break;
									}
									nextState = 11;
									break;
								case 11:
									if (!confirmTap && !tickTimer(1, frameTime))
									{
										break;
									}
									nextState = 12;
									break;
								case 12:
									if (threads[0] == null)
									{
										progress = 100;
										nextState = 13;
										break;
									}
									// The +1 keeps the divisor nonzero and the value below 100
									// until the worker is done. For example, steps 3 + 2 with
									// loadTotal 9 gives 500 / 10 = 50.
									progress = (loadProgress + loadedCount) * 100 / (loadSteps + 1);
									break;
								case 13:
									if (!confirmTap && !tickTimer(1, frameTime))
									{
										splashStep += frameTime;
										break;
									}
									background = null;
									nextState = 14;
									break;
								case 14:
									if (listModeBefore == 6)
									{
										nextState = 14;
									}
									break;
								case 17:
								{
									int backgroundId = 33555282;
									if (null == headerImage)
									{
										headerImage = new SpriteFrame(loadResourceBytes(backgroundId));
									}
									selectionImage = new SpriteFrame(loadResourceBytes(33555292));
									upArrow = new SpriteFrame(loadResourceBytes(33555294));
									downArrow = new SpriteFrame(loadResourceBytes(33555358));
									leftArrow = new SpriteFrame(loadResourceBytes(33555260));
									rightArrow = new SpriteFrame(loadResourceBytes(33555347));
									nextState = 18;
									break;
								}
								case 27:
									if (isPressed(64))
									{
										// Category navigation skips categories whose
										// unlockedLevels entry is 0 or less. Indexes run from 0 to
										// 6.
										if (categoryIndex > 0)
										{
											for (int index = categoryIndex - 1; index >= 0; index--)
											{
												if (unlockedLevels[index] > 0)
												{
													levelCursor = 0;
													categoryIndex = index;
													nextState = 27;
													break;
												}
											}
										}
										break;
									}
									if (isPressed(32) && categoryIndex < 6)
									{
										for (int index = categoryIndex + 1; index < 7; index++)
										{
											if (unlockedLevels[index] > 0)
											{
												levelCursor = 0;
												categoryIndex = index;
												nextState = 27;
												break;
											}
										}
									}
									break;
								case 38:
									exitUrl = purchaseUrl;
									nextState = 40;
									break;
								case 44:
									updateLoading(frameTime);
									if (null == threads[5])
									{
										nextState = nextScreen;
										nextScreen = -1;
									}
									break;
								default:
									break;
							}
						}
						if (screenState == 45 || screenState == 46 || screenState == 47 || screenState == 48 || screenState == 49)
						{
							boolean backKey = back;
							boolean selectKey = select;
							int result;
							purchase:
							{
								if (screenState == 46)
								{
									// code entry
									boolean erase = backKey;
									boolean submit = selectKey;
									String digit = "";
									if (isPressed(1048576))
									{
										digit = "0";
									} else if (isPressed(524288))
									{
										digit = "1";
									} else if (isPressed(262144))
									{
										digit = "2";
									} else if (isPressed(131072))
									{
										digit = "3";
									} else if (isPressed(65536))
									{
										digit = "4";
									} else if (isPressed(32768))
									{
										digit = "5";
										submit = false;
									} else if (isPressed(16384))
									{
										digit = "6";
									} else if (isPressed(8192))
									{
										digit = "7";
									} else if (isPressed(4096))
									{
										digit = "8";
									} else if (isPressed(2048))
									{
										digit = "9";
									} else if (erase)
									{
										// Erasing with an empty code returns to state 45.
										if (codeInput.length() <= 0)
										{
											result = 45;
											break purchase;
										}
										codeInput = codeInput.substring(0, codeInput.length() - 1);
									}
									// Codes hold at most 10 digits. Submitting fewer goes to 47,
									// and a full code goes to 48 or 49 depending on verification.
									if (!digit.equals("") && codeInput.length() < 10)
									{
										codeInput = codeInput + digit;
									}
									result = submit ? codeInput.length() < 10 ? 47 : fetchUrl(buildUrl(codeInput)) ? 48 : 49 : 0;
								} else if (screenState == 45)
								{
									if (pointerPressed)
									{
										// The two options are the font-high rows just above and
										// just below 5/6 of the screen height. For example, at
										// height 320 and font 16 they are 249 < y < 265 and 265 <
										// y < 281, so y 265 hits neither.
										if (pointerY > screenHeight / 6 * 5 - font.getHeight() && pointerY < screenHeight / 6 * 5)
										{
											displayEnabled = true;
											if ("push".equals(command))
											{
												purchaseUrl = buildUrl("");
												result = 38;
												break purchase;
											}
											result = 46;
											break purchase;
										}
										if (pointerY > screenHeight / 6 * 5 && pointerY < screenHeight / 6 * 5 + font.getHeight())
										{
											displayEnabled = false;
											if ("push".equals(command))
											{
												purchaseUrl = buildUrl("");
												result = 38;
												break purchase;
											}
											result = 46;
											break purchase;
										}
									}
									if (isPressed(256) || isPressed(128))
									{
										displayEnabled = !displayEnabled;
									}
									if (backKey)
									{
										result = returnState;
									} else if (selectKey)
									{
										if ("push".equals(command))
										{
											purchaseUrl = buildUrl("");
											result = 38;
										} else
										{
											result = 46;
										}
									} else
									{
										result = 0;
									}
								} else if (screenState != 48 && screenState != 49)
								{
									if (screenState == 47 && backKey)
									{
										result = 46;
									} else
									{
										result = 0;
									}
								} else if (backKey)
								{
									result = 40;
								} else
								{
									result = 0;
								}
							}
							nextState = result;
						}
						if (nextState != 0)
						{
							setState(nextState);
						}
						if (listeners != null)
						{
							dispatchRecord(0, 3, new Object[]{new int[]{frameTime}}, listeners);
						}
					}
				}
				// Clearing mainThread ends the loop after this frame. exitUrl, when set, is opened
				// instead of destroying the MIDlet.
				if (screenState == 40)
				{
					gameThread = null;
					if (exitUrl != null)
					{
						GameLoop.openUrl(midlet, exitUrl);
					} else
					{
						midlet.notifyDestroyed();
					}
				}
			}
			if (!idle)
			{
				active = true;
				// With a back buffer, the frame is painted into it first. serviceRepaints waits
				// until the pending paint has completed.
				if (bufferActive && activeGraphics != null)
				{
					paintFrame(activeGraphics);
				}
				actionSource.repaint();
				actionSource.serviceRepaints();
			}
			long sleepTime = 100L;
			// Only frameMode 0 derives the sleep from minFrameDelay, and other modes sleep 100 ms.
			if (frameMode == 0)
			{
				sleepTime = Math.max(0L - delta, minimumDelay);
			}
			totalTime += delta;
			if (sleepTime > 0L)
			{
				try
				{
					Thread.sleep(sleepTime);
				} catch (InterruptedException e)
				{
				}
			}
		} while (gameThread == loopThread);

		// This releases the loop so a waiting mainThread can take it over.
		loopThread = null;
	}

// Shared static state of the game, the frame painting for the current screen, the pause and
// start handling, and the add and remove logic for the object table.
    private static String pendingText = null;
    private static long lastTime = -9223372036854775807L;
    private static int hudOffset = 0;
    private static boolean paused = false;
    private static long lastTick;
    public static Thread gameThread;
    private static boolean displayEnabled = true;
    private static boolean needsFullRedraw = true;
    private static int pendingSound = -1;
    private static boolean pendingLoop = false;
    /**
     * Starting near Long.MIN_VALUE means requestSound starts audio at once until startGame sets a
     * deadline.
     */
    private static long deadline = -9223372036854775807L;
    private static int deadlineOffset = 0;
    private static int capacity;
    private static int segmentCount;
    private static short[] depthCounts;
    private static int objectCount;
    private static Layer[] layers;
    private static int activeCount;
    private static short[] activeList;
    private static short[] layerWidths;
    public static int currentScriptId;
    public static short[][] dataTables;
    private static int cursorTarget;
    private static short[] hudBarIds;
    private static int hudBarCount;
    private static SpriteFrame[] hudSprites;
    private static SpriteFrame[] alternateSprites;
    public static int cameraX = 0;
    public static int cameraY = 0;
    private static int viewCols;
    private static int viewRows;
    static int cellCount;
    private static int[] cellOffsetX;
    private static int[] cellOffsetY;
    private static int[] startCols;
    private static int[] startRows;
    private static int labelHeight;
    private static int gameMode;
    private static int drawPassCount;
    private static short[][] cellCodes;
    private static byte[][] cellBytes;
    private static byte[] baseTiles;
    private static byte[] overlayTiles;
    private static SpriteFrame[] animSets;
    private static int tileReadState;
    private static boolean threadStopped;
    private static Object[] listeners;
    private static int screenState;
    private static int imageX;
    private static int imageY;
    private static SpriteFrame background;
    private static SpriteFrame focusSprite;
    private static char[] lineLengths;
    private static char[] lineStarts;
    private static char[] textChars;
    private static int cursorWidth;
    private static int cursorHeight;
    private static ScriptTrigger cursor;
    private static boolean dirty;

    /**
     * Draws one frame under the midlet lock. States of 100 and above draw the play field or text,
     * lower states draw menus and loading screens, and the overlays follow in a fixed order.
     */
    public static void paintFrame(Graphics graphics) {
        try {
            synchronized (midlet) {
                // A Graphics other than the one drawing the back buffer only gets a copy of the
                // buffer. Nothing is redrawn for it.
                if (bufferActive && graphics != activeGraphics) {
                    graphics.drawImage(backBuffer, 0, 0, 0);
                } else {
                    if (!active) {
                        return;
                    }
                    if (sleepMillis > 0) {
                        try {
                            Thread.sleep(sleepMillis);
                        } catch (Exception e) {
                        }
                    }
                    if (needsFullRedraw) {
                        resetClip(graphics);
                        fillBackground(graphics, 0);
                        needsFullRedraw = false;
                    }
                    screen: {
                        if (screenState >= 100) {
                            switch (screenState) {
                                case 101:
                                    for (int i = 0; i < drawPassCount; ++i) {
                                        if (i < cellCount) {
                                            int originX = -cellOffsetX[i];
                                            int originY = -cellOffsetY[i];
                                            int startCol = startCols[i];
                                            int startRow = startRows[i];
                                            int cols = viewCols;
                                            int rows = viewRows;
                                            graphics.setColor(0);
                                            short[] cells = cellCodes[i];
                                            byte[] codes = cellBytes[i];
                                            tileReadState = 0;
                                            int index = startRow * mapWidth + startCol;
                                            int tileX = originX;
                                            int tileY = originY;
                                            // The view is clipped to the map's right and bottom
                                            // edges, so index never walks past the row or past the
                                            // map.
                                            if (startCol + cols > mapWidth) {
                                                cols = mapWidth - startCol;
                                            }
                                            if (startRow + rows > mapHeight) {
                                                rows = mapHeight - startRow;
                                            }
                                            for (int row = 0; row < rows; ++row) {
                                                for (int col = 0; col < cols; ++col) {
                                                    int tile;
                                                    // A negative result draws nothing, but tileX and
                                                    // index still advance, so the following cells stay
                                                    // aligned.
                                                    if ((tile = readTileAt(cells, codes, index)) >= 0) {
                                                        // values from 128 up are the mirrored tile
                                                        int flip = 0;
                                                        if (tile >= 128) {
                                                            tile -= 128;
                                                            flip = 2;
                                                        }
                                                        int base;
                                                        // baseTiles and overlayTiles hold a sprite index
                                                        // plus one, and 0 means none. A tile with no base
                                                        // sprite is filled with the colour set above, which
                                                        // is 0.
                                                        if ((base = baseTiles[tile] - 1) >= 0) {
                                                            animSets[base].draw(graphics, tileX, tileY, 0, flip);
                                                        } else {
                                                            graphics.fillRect(tileX, tileY, tileSize, tileSize);
                                                        }
                                                        int overlay;
                                                        if ((overlay = overlayTiles[tile] - 1) >= 0) {
                                                            animSets[overlay].draw(graphics, tileX, tileY, 0, flip);
                                                        }
                                                    }
                                                    tileX += tileSize;
                                                    ++index;
                                                }
                                                tileX = originX;
                                                tileY += tileSize;
                                                // This skips the map columns outside the view. For
                                                // example, with mapWidth 20, startCol 5 and cols 8,
                                                // a row ends at offset 13, and adding 12 lands on
                                                // column 5 of the next row.
                                                index += mapWidth - cols;
                                            }
                                        }
                                        if (i < segmentCount) {
                                            // Pass i draws entries depthCounts[i] up to, but not
                                            // including, depthCounts[i+1]. depthCounts therefore
                                            // needs segmentCount + 1 entries.
                                            short first = depthCounts[i];
                                            short end = depthCounts[i + 1];
                                            for (int entry = first; entry < end; ++entry) {
                                                short id = layerWidths[entry];
                                                Layer layer;
                                                // Only layers with bit 0x4 are looked at. Bit 0x8
                                                // additionally draws the sprite, while a chain
                                                // (attributes[0] == 7) is drawn either way.
                                                if (((layer = layers[id]).flags & 0x4) != 0x0) {
                                                    if ((layer.flags & 0x8) != 0x0) {
                                                        short posX = layer.attributes[11];
                                                        short posY = layer.attributes[12];
                                                        short lift = layer.attributes[13];
                                                        layer.sprite.render(graphics, posX - cameraX, posY + lift - cameraY);
                                                        if (id == cursorTarget) {
                                                            int targetX = posX - cameraX;
                                                            // The target point is raised by half the cursor
                                                            // height, and the cursor box is then centred on it.
                                                            // The box moves only in game modes 1, 3, 4 and 5.
                                                            int targetY = posY + lift - cameraY - (cursorHeight >> 1);
                                                            cursorX = targetX;
                                                            cursorY = targetY;
                                                            // Drags in play are measured from this point.
                                                            dragOriginX = targetX;
                                                            dragOriginY = targetY;
                                                            if (cursor != null && (gameMode == 1 || gameMode == 5 || gameMode == 3 || gameMode == 4)) {
                                                                ScriptTrigger.setPosition(cursor, targetX - (cursorWidth >> 1), targetY - (cursorHeight >> 1));
                                                                cursor.width = cursorWidth;
                                                                cursor.height = cursorHeight;
                                                            }
                                                        }
                                                        // For type 153 the cursor box sits directly on top
                                                        // of the layer, sized by attributes[8] and
                                                        // attributes[9].
                                                        if (layer.type == 153 && cursor != null) {
                                                            cursor.x = posX - cameraX;
                                                            cursor.y = posY + lift - cameraY - layer.attributes[9];
                                                            cursor.width = layer.attributes[8];
                                                            cursor.height = layer.attributes[9];
                                                        }
                                                    }
                                                    if (layer.attributes[0] == 7) {
                                                        // attributes[42] has to be at least 10, so that
                                                        // segments is nonzero for the divisions below.
                                                        int segments = layer.attributes[42] / 10;
                                                        int startX = layer.attributes[11] - cameraX;
                                                        int startY = layer.attributes[12] - cameraY;
                                                        short lengthX = layer.attributes[49];
                                                        short lengthY = layer.attributes[50];
                                                        // 16.16 fixed-point step per segment
                                                        int stepX = (lengthX << 16) / segments;
                                                        int stepY = (lengthY << 16) / segments;
                                                        short level;
                                                        int frame;
                                                        // The frame index is the level divided by 8, with
                                                        // negative levels folded onto non-negative frames:
                                                        // level -8 gives frame 0 and level -9 gives frame 1.
                                                        if ((frame = (level = layer.attributes[45]) >> 3) < 0) {
                                                            frame = -frame - 1;
                                                        }
                                                        int flip = 0;
                                                        int shift = -2;
                                                        if (stepX < 0) {
                                                            flip = 2;
                                                            shift = 2;
                                                        }
                                                        // attributes[44] must be nonzero. The sign of the
                                                        // result sets which way the end curls, a nonzero
                                                        // amount gets one extra sprite, and the total is
                                                        // capped at 4, at the last sprite in
                                                        // alternateSprites, and at the part the chain still
                                                        // covers.
                                                        int curl = (layer.attributes[43] * layer.attributes[47] << 2) / (45 * layer.attributes[44]);
                                                        int direction = level >= 0 ? -1 : 1;
                                                        if (curl < 0) {
                                                            curl = -curl;
                                                            direction = -direction;
                                                        }
                                                        if (curl > 0) {
                                                            ++curl;
                                                        }
                                                        if (curl > 4) {
                                                            curl = 4;
                                                        }
                                                        if (frame + curl >= alternateSprites.length) {
                                                            curl = alternateSprites.length - frame - 1;
                                                        }
                                                        // attributes[51] is read as an unsigned fraction of
                                                        // 65536. For example, 32768 with 6 segments gives 6
                                                        // - 3 = 3, so at most 3 segments may curl.
                                                        int interwoven = segments - ((layer.attributes[51] & 0xffff) * segments >> 16);
                                                        if (curl > interwoven) {
                                                            curl = interwoven;
                                                        }
                                                        // Positions are kept in 16.16 fixed point so
                                                        // fractional steps do not drift: lengthX 30 over 4
                                                        // segments gives stepX 491520 (7.5 px), and after 4
                                                        // steps the chain ends exactly 30 px from its start.
                                                        int fixedX = startX << 16;
                                                        int fixedY = startY << 16;
                                                        int lag = 0;
                                                        // The straight run draws segments - curl sprites.
                                                        // The rest are drawn by the curl loop below, so the
                                                        // total sprite count stays at segments.
                                                        for (int step = 0; step < segments - curl; ++step) {
                                                            // A mirrored sprite is drawn its own width to the
                                                            // left, so it still starts at the chain point.
                                                            if (flip == 2) {
                                                                lag = -alternateSprites[frame].width();
                                                            }
                                                            alternateSprites[frame].draw(graphics, (fixedX >> 16) + shift + lag, (fixedY >> 16) - 2, 0, flip);
                                                            fixedX += stepX;
                                                            fixedY += stepY;
                                                        }
                                                        int endX = fixedX >> 16;
                                                        int endY = fixedY >> 16;
                                                        for (int step = 0; step < curl; ++step) {
                                                            // When the frame walks below 0 it reflects back:
                                                            // direction, the 2 px shift and the mirror flag all
                                                            // reverse, so the curl turns back on itself.
                                                            if ((frame += direction) < 0) {
                                                                frame = -frame;
                                                                direction = -direction;
                                                                shift = -shift;
                                                                flip = flip == 0 ? 2 : 0;
                                                            }
                                                            int width = alternateSprites[frame].width();
                                                            int height = alternateSprites[frame].height();
                                                            // Each curl sprite overlaps the previous one by 4 px
                                                            // on both axes. A mirrored sprite is placed to the
                                                            // left of endX and the chain then advances leftward.
                                                            if (flip == 2) {
                                                                alternateSprites[frame].draw(graphics, endX + shift - width, endY - 2, 0, flip);
                                                                endX -= width - 4;
                                                            } else {
                                                                alternateSprites[frame].draw(graphics, endX + shift, endY - 2, 0, flip);
                                                                endX += width - 4;
                                                            }
                                                            endY += height - 4;
                                                        }
                                                    }
                                                }
                                            }
                                            // The bars are drawn only in the last depth pass, so
                                            // they cover every layer. This needs segmentCount of
                                            // at least 1 and drawPassCount of at least
                                            // segmentCount.
                                            if (i == segmentCount - 1) {
                                                if (hudBarCount > 0) {
                                                    for (int hud = 0; hud < hudBarCount; ++hud) {
                                                        Layer bar;
                                                        short kind = (bar = layers[hudBarIds[hud]]).attributes[44];
                                                        int barX = bar.attributes[45];
                                                        short barY = bar.attributes[46];
                                                        // This writes total into the filled attribute
                                                        // itself, so for kinds 0, 2 and 4 the change
                                                        // outlasts this frame.
                                                        if (godMode && (kind == 0 || kind == 2 || kind == 4)) {
                                                            bar.attributes[43] = bar.attributes[42];
                                                        }
                                                        // For kind 5, barX is a distance from the right
                                                        // edge, so the same offset moves that bar left while
                                                        // it moves kinds 0 and 4 right.
                                                        if (hudOffset > 0) {
                                                            if (kind == 0 || kind == 4) {
                                                                barX += hudOffset;
                                                            } else if (kind == 5) {
                                                                barX += hudOffset;
                                                            }
                                                        }
                                                        short total = bar.attributes[42];
                                                        short filled = bar.attributes[43];
                                                        switch (kind) {
                                                            case 0:
                                                            case 1: {
                                                                int boxX = barX;
                                                                short boxY = barY;
                                                                SpriteFrame sprite;
                                                                int spriteW;
                                                                int spriteH;
                                                                if (kind == 0) {
                                                                    spriteW = (sprite = hudSprites[0]).width();
                                                                    spriteH = sprite.height();
                                                                } else {
                                                                    spriteW = (sprite = hudSprites[1]).width();
                                                                    spriteH = sprite.height();
                                                                    // Kind 1 mirrors kind 0, with barX measured from the
                                                                    // right edge.
                                                                    boxX = screenWidth - barX - spriteW - 2;
                                                                }
                                                                graphics.setColor(0);
                                                                graphics.fillRect(boxX, boxY, spriteW + 2, total * spriteH + 2);
                                                                boxX++;
                                                                // Icons fill from the bottom of a 1 px bordered box.
                                                                // With total 5, filled 2 and spriteH 8, the first
                                                                // icon sits at boxY + 25.
                                                                int drawY = boxY + (total - filled) * spriteH + 1;
                                                                for (int n = 0; n < filled; ++n) {
                                                                    sprite.draw(graphics, boxX, drawY, 0, 0);
                                                                    drawY += spriteH;
                                                                }
                                                                break;
                                                            }
                                                            case 2:
                                                            case 3: {
                                                                SpriteFrame segment;
                                                                int segmentH = (segment = hudSprites[2]).height();
                                                                int advance = segment.width();
                                                                int drawY = barY + segmentH;
                                                                SpriteFrame cap;
                                                                int drawX;
                                                                if (kind == 2) {
                                                                    cap = hudSprites[4];
                                                                    // Segments start three quarters of the cap width
                                                                    // past barX. Kind 3 rewrites barX to the
                                                                    // right-aligned cap position and runs leftward.
                                                                    drawX = barX + cap.width() - (cap.width() >> 2);
                                                                } else {
                                                                    cap = hudSprites[5];
                                                                    drawX = (barX = screenWidth - barX - cap.width()) + (cap.width() >> 2);
                                                                    advance = -advance;
                                                                }
                                                                for (int n = 0; n < filled; ++n) {
                                                                    segment.draw(graphics, drawX, drawY, 0, 0);
                                                                    drawX += advance;
                                                                }
                                                                SpriteFrame empty = hudSprites[3];
                                                                for (int n = 0; n < total - filled; ++n) {
                                                                    empty.draw(graphics, drawX, drawY, 0, 0);
                                                                    drawX += advance;
                                                                }
                                                                // The cap is drawn after the segments, so it covers
                                                                // their first overlap.
                                                                cap.draw(graphics, barX, barY, 0, 0);
                                                                break;
                                                            }
                                                            case 4: {
                                                                SpriteFrame sprite;
                                                                int spriteW = (sprite = hudSprites[0]).width();
                                                                int spriteH = sprite.height();
                                                                int boxH = spriteH + 2;
                                                                int drawX = barX;
                                                                int drawY = barY;
                                                                graphics.setColor(0);
                                                                graphics.fillRect(drawX, drawY, total * spriteW + 2, boxH);
                                                                drawX++;
                                                                drawY++;
                                                                for (int n = 0; n < filled; ++n) {
                                                                    sprite.draw(graphics, drawX, drawY, 0, 0);
                                                                    drawX += spriteW;
                                                                }
                                                                break;
                                                            }
                                                            case 5: {
                                                                graphics.setColor(0);
                                                                SpriteFrame sprite;
                                                                int spriteW = (sprite = hudSprites[1]).width();
                                                                int spriteH = sprite.height();
                                                                int boxW = total * spriteW + 2;
                                                                int boxH = spriteH + 2;
                                                                int boxX = screenWidth - barX - boxW;
                                                                int drawY = barY;
                                                                graphics.setColor(0);
                                                                graphics.fillRect(boxX, drawY, boxW, boxH);
                                                                // Kind 5 fills from the right end of its box, 1 px
                                                                // in from the border, toward the left.
                                                                int drawX = boxX + (boxW - spriteW - 1);
                                                                drawY++;
                                                                for (int n = 0; n < filled; ++n) {
                                                                    sprite.draw(graphics, drawX, drawY, 0, 0);
                                                                    drawX -= spriteW;
                                                                }
                                                                break;
                                                            }
                                                            default:
                                                                break;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    break;
                                case 103:
                                    drawText(graphics);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            switch (screenState) {
                                case 2:
                                case 3:
                                case 5:
                                    resetClip(graphics);
                                    fillBackground(graphics, 0);
                                    graphics.setColor(16777215);
                                    graphics.drawString("...", centerX, screenHeight / 2, 17);
                                    break;
                                case 9:
                                case 10:
                                case 11:
                                    // While the screen is in these states, every frame, and the
                                    // first one after, starts from a cleared screen.
                                    needsFullRedraw = true;
                                    if (focusSprite != null) {
                                        focusSprite.draw(graphics, imageX, imageY);
                                    }
                                    break;
                                case 12:
                                    needsFullRedraw = true;
                                    background.draw(graphics, splashCenterX, splashCenterY);
                                    break;
                                case 13: {
                                    needsFullRedraw = true;
                                    graphics.setColor(0);
                                    background.draw(graphics, splashCenterX, splashCenterY);
                                    // The band thickness grows with progressValue. With a height
                                    // of 90 and progressValue 500 it is 180000 / 1000 / 10 / 3 + 1
                                    // = 7 px, and with progressValue 0 it is 1 px.
                                    final int thickness = (background.height() * splashStep << 2) / 1000 / 10 / 3 + 1;
                                    for (int line = 0; line < 10; ++line) {
                                        final int width3 = background.width();
                                        final int lineY = imageY + background.height() * line / 10;
                                        for (int offset = 0; offset < thickness; ++offset) {
                                            graphics.drawLine(imageX, lineY + offset, imageX + width3, lineY + offset);
                                        }
                                    }
                                    break;
                                }
                                case 44:
                                case 50:
                                    drawText(graphics);
                                    break;
                                case 45:
                                case 46:
                                    graphics.setClip(0, 0, screenWidth, screenHeight);
                                    graphics.setColor(0);
                                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                                    if (lineLengths != null && lineStarts != null && textChars != null) {
                                        // The text block is centred on one third of the height.
                                        // With a height of 320, 4 lines and lineHeight 12, top is
                                        // 106 - 24 = 82.
                                        for (int top = screenHeight / 3 - (lineStarts.length * font.lineHeight() >> 1), line = 0; line < lineStarts.length; ++line) {
                                            font.drawChars(graphics, textChars, lineStarts[line], lineLengths[line], centerX, top + line * font.lineHeight(), 0, 0, screenWidth, screenHeight, 17);
                                        }
                                        if (screenState == 46) {
                                            font.drawString(graphics, formatPhone(), centerX, screenHeight / 6 * 5, 17);
                                            // Leaving through the label skips paintScreen and the
                                            // listener dispatch for this frame. The overlays below
                                            // still run.
                                            break screen;
                                        }
                                        if (screenState == 45) {
                                            graphics.setColor(15991300);
                                            // displayEnabled decides whether the highlight covers
                                            // the line at five sixths minus one line, or the line
                                            // at five sixths.
                                            if (displayEnabled) {
                                                graphics.fillRect(0, screenHeight / 6 * 5 - font.lineHeight(), screenWidth, font.lineHeight());
                                            } else {
                                                graphics.fillRect(0, screenHeight / 6 * 5, screenWidth, font.lineHeight());
                                            }
                                            font.drawString(graphics, apSubscribeText, centerX, screenHeight / 6 * 5 - font.lineHeight(), 17);
                                            font.drawString(graphics, apUnlimitedText, centerX, screenHeight / 6 * 5, 17);
                                        }
                                        break screen;
                                    }
                                    font.drawString(graphics, "error: null", centerX, 30, 17);
                                    break screen;
                                default:
                                    break;
                            }
                        }
                        paintScreen(graphics);
                        if (listeners != null) {
                            dispatchRecord(0, 2, new Object[]{graphics}, listeners);
                        }
                    }
                    if (labelHeight > 0) {
                        resetClip(graphics);
                        final int iconWidth = fontHolder.width() / 3;
                        int slot;
                        // fontHolder is used as a strip three icons wide, and slot picks one of
                        // them. A slot of -1 leaves that side empty, and mirrorLayout swaps the
                        // two sides.
                        if ((slot = (keysSwapped ? rightLabelIndex : leftLabelIndex)) != -1) {
                            fontHolder.draw(graphics, iconWidth * slot, iconWidth, labelHeight, 0 + leftKeyMargin, screenHeight - labelHeight);
                        }
                        if ((slot = (keysSwapped ? leftLabelIndex : rightLabelIndex)) != -1) {
                            fontHolder.draw(graphics, iconWidth * slot, iconWidth, labelHeight, screenWidth - iconWidth - rightKeyMargin, screenHeight - labelHeight);
                        }
                    }
                    if (screenState == 17) {
                        graphics.setColor(0);
                        graphics.drawString("...", centerX + 1, screenHeight / 2 + 1, 17);
                        graphics.setColor(39384);
                        graphics.drawString("...", centerX, screenHeight / 2, 17);
                    }
                    // pendingText shows in a 25 px top band until lastTime passes.
                    if (lastTime > System.currentTimeMillis() && pendingText != null) {
                        resetClip(graphics);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, screenWidth, 25);
                        graphics.setColor(16777215);
                        graphics.drawString(pendingText, 1, 1, 0);
                    }
                    resetClip(graphics);
                    // A paused game is blanked last, so it covers everything drawn above.
                    if (paused) {
                        resetClip(graphics);
                        fillBackground(graphics, 0);
                    }
                }
                active = false;
            }
        } catch (Exception e) {
        }
    }

    /**
     * When handler is true, the loader thread reference is dropped and idle is set, so the next
     * startGame creates a new thread. Otherwise idle stays false and startGame will not start a
     * second one.
     */
    protected static void pauseGame(final boolean handler) {
        // A queued audio request is dropped, so it cannot start after the pause.
        clearPending();
        AudioBase.stopAll();
        if (!idle) {
            if (handler) {
                gameThread = null;
                idle = true;
                threadStopped = true;
            }
            GameData.pausePending = true;
            latchedKeys = 0;
            needsFullRedraw = true;
            dirty = true;
        }
        paused = true;
    }

    /**
     * A thread is started only while idle, so repeated calls without a pause in between start no
     * extra threads.
     */
    protected static void startGame() {
        dirty = true;
        // With a positive deadlineOffset, the requestSound call below is queued into pendingSound
        // instead of starting audio immediately.
        if (deadlineOffset > 0) {
            deadline = System.currentTimeMillis() + deadlineOffset;
        }
        if (idle) {
            idle = false;
            threadStopped = false;
            if (menuMusicPlaying) {
                requestSound(184549634, false);
            }
            lastFrameTime = System.currentTimeMillis();
            lastTick = 1000L;
            (gameThread = new Thread(actionSource)).start();
        }
    }

    /**
     * Returns the default only when the property is absent. A present value is trimmed and may
     * come back empty.
     */
    private static String getAppProperty2(final String s, final String s2) {
        final String appProperty;
        if ((appProperty = midlet.getAppProperty(s)) == null) {
            return s2;
        }
        return appProperty.trim();
    }

    /**
     * index has to be 0 to 5. Any earlier thread in that slot is replaced in the array but not
     * stopped here.
     */
    private static void startThread(final int index) {
        currentThread = index;
        threads[index] = new Thread(midlet);
        threads[index].start();
    }

    /**
     * Before the deadline only the latest request is kept, and each call overwrites the one queued
     * before it.
     */
    private static void requestSound(final int soundId, final boolean loop) {
        if (System.currentTimeMillis() >= deadline) {
            clearPending();
            AudioBase.start(soundId, loop);
        } else {
            pendingSound = soundId;
            pendingLoop = loop;
        }
    }

    private static void clearPending() {
        pendingSound = -1;
        pendingLoop = false;
    }

    /**
     * Returns -1 when objectCount has reached capacity. Otherwise the first empty slot is reused
     * and its index is returned.
     */
    private static int addObject(int owner, final int type, final int x, final int y, final int extra, final int value3, final int value4, final int value5) {
        if (objectCount >= capacity) {
            return -1;
        }
        int index = 0;
        Layer layer = null;
        for (; index < layers.length; index++) {
            if (layers[index] == null) {
                layer = new Layer(type);
                layers[index] = layer;
                ++objectCount;
                break;
            }
        }
        short kind;
        // Which attributes take x, y and extra depends on the kind the Layer constructor set.
        // Values outside the short range wrap when stored.
        if ((kind = layer.attributes[0]) >= 1) {
            layer.attributes[11] = (short) x;
            layer.attributes[12] = (short) y;
        }
        if (kind >= 2) {
            layer.attributes[17] = (short) extra;
        }
        layer.attributes[3] = (short) value3;
        layer.attributes[4] = (short) value4;
        layer.attributes[5] = (short) value5;
        layer.attributes[2] = (short) owner;
        // init runs after the attributes are filled, and the object enters the active list
        // before enqueue sees it.
        layer.init();
        layer.setFrame(0);
        activateObject(index);
        enqueue(index);
        return index;
    }

    /**
     * An empty slot is ignored, so removing twice does not decrement objectCount twice.
     */
    private static void removeObject(int i) {
        if (layers[i] == null) {
            return;
        }
        deactivateObject(i);
        dequeue(i);
        --objectCount;
        if (currentScriptId == i) {
            currentScriptId = -1;
        }
        if (cursorTarget == i) {
            cursorTarget = -1;
        }
        // The slot is cleared last, because deactivateObject and dequeue still read layers[i].
        layers[i] = null;
    }

    /**
     * Bit 0x80 marks membership, and attributes[1] holds the position in activeList. A second
     * activation is ignored, and activeList needs room for one more entry.
     */
    private static void activateObject(int n) {
        final Layer lb;
        if (((lb = layers[n]).flags & 0x80) == 0x0) {
            activeList[activeCount] = (short) n;
            lb.attributes[1] = (short) activeCount;
            ++activeCount;
            lb.flags |= 0x80;
        }
    }

    /**
     * Removal keeps the order. Later entries shift down one place and their stored positions are
     * rewritten. For example, removing 9 from [4, 9, 2] gives [4, 2] with layers[2].attributes[1]
     * set to 1.
     */
    private static void deactivateObject(int i) {
        final Layer lb;
        if (((lb = layers[i]).flags & 0x80) != 0x0) {
            int position = lb.attributes[1];
            lb.attributes[1] = -1;
            lb.flags &= 0xFFFFFF7F;
            ++position;
            while (position < activeCount) {
                final short id;
                layers[id = activeList[position]].attributes[1] = (short) (position - 1);
                activeList[position - 1] = id;
                ++position;
            }
            --activeCount;
        }
    }

/*
 * Keeps the layers of the running scene: their depth order, the input events sent to them
 * and the queued spawn and remove commands.
 */

		private static String name = null;
		public static boolean sfxEnabled = false;
		private static String message;
		private static int maxDepth;
		private static short[] depthStarts;					// First sorted slot of each depth
		private static int sortKey;								// Index into Layer.params used to order layers of one depth
		private static int sortedCount;
		private static short[] sortedList;						// Layers ordered by depth, then by sort key
		private static short[] commandBuffer;					// Eight shorts per queued command

		//
		// Input
		//
		private static int pressedKeys;
		private static int releasedKeys;
		private static int heldKeys;
		private static int previousKeys;
		private static int queuedKeys;
		private static int forcedKeys;
		private static boolean altKeyLayout;
		private static byte pausableMode;
		private static byte otherPausableMode;
		private static byte currentMode;
		private static boolean pauseEventMuted;

		//
		// Inserts a layer into the depth-sorted list
		//
		private static void enqueue(int index)
			{
			Layer layer = layers[index];
			if (sortKey >= 0 && layer.params[0] >= 1 && (layer.flags & 0x100) == 0)
				{
				// Every depth after this layer's depth now starts one slot later, because the
				// layer adds one entry ahead of them.
				for (int depth = layer.params[2] + 1; depth <= layerCount; depth++)
					{
					depthStarts[depth]++;
					}
				// The layer is appended at the end and then sifted towards the start, so the rest
				// of the list must already be in order.
				sortedList[sortedCount] = (short) index;
				// params[10] holds the layer's own slot in sortedList. dequeue sets it to -1.
				layer.params[10] = (short) sortedCount;
				sortedCount++;
				siftNode(index, false);
				// Flag 0x100 marks a listed layer, so a second enqueue of the same layer does
				// nothing.
				layer.flags |= 0x100;
				}
			}

		//
		// Removes a layer from the depth-sorted list
		//
		private static void dequeue(int index)
			{
			Layer layer;
			if (((layer = layers[index]).flags & 0x100) != 0)
				{
				for (int depth = layer.params[2] + 1; depth <= layerCount; depth++)
					{
					depthStarts[depth]--;
					}
				int slot = layer.params[10];
				layer.params[10] = -1;
				layer.flags &= ~0x100;
				slot++;
				// Every later entry moves down one slot, and its stored slot must follow.
				// Otherwise a later siftNode or dequeue would start from a stale slot.
				for (; slot < sortedCount; slot++)
					{
					short moved = sortedList[slot];
					layers[moved].params[10] = (short) (slot - 1);
					sortedList[slot - 1] = moved;
					}
				sortedCount--;
				}
			}

		//
		// Moves a layer towards the end (step) or the start of the sorted list until it is in order
		//
		private static void siftNode(int index, boolean step)
			{
			Layer layer;
			int slot = (layer = layers[index]).params[10];
			short depth = layer.params[2];
			short key = layer.params[sortKey];
			if (step)
				{
				for (; slot < sortedCount - 1; slot++)
					{
					short next = sortedList[slot + 1];
					Layer other;
					short otherDepth = (other = layers[next]).params[2];
					// Moving forward stops before an entry with an equal key, and moving backward
					// stops after one. So a newly added layer lands after the layers that share
					// its depth and key.
					if (depth == otherDepth ? key <= other.params[sortKey] : depth < otherDepth)
						{
						break;
						}
					sortedList[slot] = next;
					other.params[10] = (short) slot;
					}
				}
			else
				{
				for (; slot > 0; slot--)
					{
					short previous = sortedList[slot - 1];
					Layer other;
					short otherDepth = (other = layers[previous]).params[2];
					if (depth == otherDepth ? key >= other.params[sortKey] : depth > otherDepth)
						{
						break;
						}
					sortedList[slot] = previous;
					other.params[10] = (short) slot;
					}
				}
			// The entries passed over were already shifted by one, so the layer is written once,
			// into the gap left behind.
			sortedList[slot] = (short) index;
			layer.params[10] = (short) slot;
			}

		//
		// Sends an event to one layer (mode 0), to layers of a type (1), to layers with a given
		// first parameter (2), to all layers (3) or to the layers linked to a target (4)
		//
		private static void notifyNodes(int event, int mode, int target)
			{
			switch (mode)
				{
				case 0:
					{
					Layer layer;
					// Every mode sends only to layers with flag 2.
					if (((layer = layers[target]).flags & 2) != 0)
						{
						layer.sendEvent(event);
						return;
						}
					break;
					}
				case 1:
					for (int i = 0; i < activeCount; i++)
						{
						short index = activeList[i];
						Layer layer;
						if (((layer = layers[index]).flags & 2) != 0 && layer.type == target)
							{
							layer.sendEvent(event);
							}
						}
					break;
				case 2:
					for (int i = 0; i < activeCount; i++)
						{
						short index = activeList[i];
						Layer layer;
						if (((layer = layers[index]).flags & 2) != 0 && layer.params != null && layer.params[0] == target)
							{
							layer.sendEvent(event);
							}
						}
					break;
				case 3:
					for (int i = 0; i < activeCount; i++)
						{
						short index = activeList[i];
						Layer layer;
						if (((layer = layers[index]).flags & 2) != 0)
							{
							layer.sendEvent(event);
							}
						}
					break;
				case 4:
					if ((layers[target].flags & 0x4000000) != 0)
						{
						for (int i = 0; i < activeCount; i++)
							{
							short index = activeList[i];
							Layer layer;
							// 134217730 is 0x8000002, so both flag 0x8000000 and flag 2 must be
							// set.
							if (((layer = layers[index]).flags & 0x8000002) == 134217730 && layer.params[41] == target)
								{
								layer.sendEvent(event);
								}
							}
						}
					break;
				default:
					break;
				}
			}

		//
		// One logic tick: turns key changes into player events, updates all layers and runs the queued commands
		//
		private static void applyFrameTime(int arg)
			{
			refreshCells(false);
			int keys;
			int changed;
			// Keys that changed and are now down count as pressed, and those that changed and are
			// now up count as released. Forced keys count as both. For example, previous 0x30 and
			// current 0x50 give changed 0x60, pressed 0x40 and released 0x20.
			// The forced keys are those clicked (pressed and released) since the last tick.
			forcedKeys = keysClicked;
			keysClicked = 0;
			pressedKeys = (changed = (keys = heldKeys) ^ previousKeys) & keys | forcedKeys;
			releasedKeys = changed & ~keys | forcedKeys;
			previousKeys = keys;
			queuedKeys = 0;
			forcedKeys = 0;
			Layer player;
			if ((pressedKeys != 0 || releasedKeys != 0) && touchScriptId >= 0 && ((player = layers[touchScriptId]).flags & 2) != 0)
				{
				// One press event (3..) and one release event (24..) per key bit
				int bit = 16;
				int key = 0;
				// Bits 16 to 16777216 are 21 keys, so press events run from 3 to 23 and release
				// events from 24 to 44.
				while (bit <= 16777216)
					{
					if ((pressedKeys & bit) != 0)
						{
						player.sendEvent(key + 3);
						}
					if ((releasedKeys & bit) != 0)
						{
						player.sendEvent(key + 24);
						}
					bit <<= 1;
					key++;
					}
				int leftKeys = 65600;
				int rightKeys = 16416;
				int upKeys = 262400;
				int downKeys = 4224;
				if (altKeyLayout)
					{
					leftKeys |= 0x82000;
					rightKeys = 0x4020 | 0x20800;
					upKeys |= 0xa0000;
					downKeys = 14464;
					}
				int horizontalKeys = leftKeys | rightKeys;
				int verticalKeys = upKeys | downKeys;
				int directionKeys = horizontalKeys | verticalKeys;
				// Releasing a direction while its opposite is still held sends the opposite's
				// event, so the held key takes over.
				if ((pressedKeys & leftKeys) != 0)
					{
					player.sendEvent(46);
					}
				else if ((releasedKeys & leftKeys) != 0 && (keys & leftKeys) == 0 && (keys & rightKeys) != 0)
					{
					player.sendEvent(47);
					}
				if ((pressedKeys & rightKeys) != 0)
					{
					player.sendEvent(47);
					}
				else if ((releasedKeys & rightKeys) != 0 && (keys & rightKeys) == 0 && (keys & leftKeys) != 0)
					{
					player.sendEvent(46);
					}
				if ((pressedKeys & upKeys) != 0)
					{
					player.sendEvent(48);
					}
				else if ((releasedKeys & upKeys) != 0 && (keys & upKeys) == 0 && (keys & downKeys) != 0)
					{
					player.sendEvent(49);
					}
				if ((pressedKeys & downKeys) != 0)
					{
					player.sendEvent(49);
					}
				else if ((releasedKeys & downKeys) != 0 && (keys & downKeys) == 0 && (keys & upKeys) != 0)
					{
					player.sendEvent(48);
					}
				// Pause only toggles in one of the two pausable modes. Event 125 then goes to
				// every layer unless pauseEventMuted is set.
				if ((pressedKeys & 0x1080) != 0 && (currentMode == pausableMode || currentMode == otherPausableMode))
					{
					togglePause();
					if (!pauseEventMuted)
						{
						notifyNodes(125, 3, 0);
						}
					}
				if ((pressedKeys & 0x1000010) != 0)
					{
					if (currentMode != pausableMode && currentMode != otherPausableMode)
						{
						player.sendEvent(45);
						}
					else
						{
						togglePause();
						if (!pauseEventMuted)
							{
							notifyNodes(125, 3, 0);
							}
						}
					}
				if ((pressedKeys & horizontalKeys) != 0)
					{
					player.sendEvent(54);
					}
				if ((releasedKeys & horizontalKeys) != 0 && (keys & horizontalKeys) == 0)
					{
					player.sendEvent(51);
					}
				if ((pressedKeys & verticalKeys) != 0)
					{
					player.sendEvent(55);
					}
				if ((releasedKeys & verticalKeys) != 0 && (keys & verticalKeys) == 0)
					{
					player.sendEvent(52);
					}
				if ((pressedKeys & directionKeys) != 0)
					{
					player.sendEvent(53);
					}
				if ((releasedKeys & directionKeys) != 0 && (keys & directionKeys) == 0)
					{
					player.sendEvent(50);
					}
				}
			// Restart the layers flagged for a reset
			for (int i = 0; i < activeCount; i++)
				{
				short index = activeList[i];
				Layer layer;
				// Reset layers move from flag 0x20 to 0x40 before the update loop, so their script
				// runs in this same tick.
				if (((layer = layers[index]).flags & 2) != 0 && (layer.flags & 0x20) != 0)
					{
					layer.flags &= ~0x20;
					layer.flags |= 0x40;
					layer.reset();
					layer.init();
					}
				}
			short oldKey = 0;
			for (int i = 0; i < activeCount; i++)
				{
				short index = activeList[i];
				Layer layer;
				if (((layer = layers[index]).flags & 2) != 0)
					{
					if ((layer.flags & 0x100) != 0)
						{
						// The key is read before the update, so a changed key can be re-sifted in
						// the direction it moved without a full sort.
						oldKey = layer.params[sortKey];
						}
					if ((layer.flags & 0x40) != 0)
						{
						runScript(index, layer);
						}
					layer.update(index, arg);
					if ((layer.flags & 0x100) != 0)
						{
						short newKey = layer.params[sortKey];
						if (oldKey != newKey)
							{
							siftNode(index, newKey > oldKey);
							}
						}
					}
				// Animation advances for any layer with flags 4 and 8, even one without flag 2.
				if ((layer.flags & 0xc) == 12)
					{
					layer.sprite.advance(arg);
					// Flag 0x80000000 asks for a single event 57 when the animation ends. Clearing
					// it stops a repeat.
					if ((layer.flags & 0x80000000) != 0 && layer.sprite.isFinished())
						{
						layer.sendEvent(57);
						layer.flags &= 0x7fffffff;
						}
					}
				}
			frameCount++;
			if (comBufPos > 0)
				{
				// Commands run after all updates, so activeList does not change while it is
				// walked. They are taken from the end, last queued first. A non-negative second
				// short spawns a layer. A negative one removes the layer named by the fifth short.
				while (comBufPos > 0)
					{
					comBufPos -= 8;
					short kind;
					if ((kind = commandBuffer[comBufPos + 1]) >= 0)
						{
						addObject(commandBuffer[comBufPos], kind, commandBuffer[comBufPos + 2], commandBuffer[comBufPos + 3], commandBuffer[comBufPos + 4], commandBuffer[comBufPos + 5], commandBuffer[comBufPos + 6], commandBuffer[comBufPos + 7]);
						continue;
						}
					removeObject(commandBuffer[comBufPos + 4]);
					}
				}
			}

/**
 * Static game state, together with the event script interpreter for layers.
 */
    private static long lastTickB;
    private static int retryCount = 0;
    private static int selectedSlot;
    public static short[] globals;
    private static int eventPos;
    private static int eventEnd;
    private static int touchScriptId;
    private static boolean scriptToggle;
    private static SpriteFrame[] frameSprites;
    private static int snapScroll = 0;
    public static int scriptResult;
    private static int[] cellPosX;
    private static int[] cellPosY;
    private static int resultTitleId;
    private static int resultTextId;
    private static byte resultType;
    private static int messageType;
    private static int boxY;
    private static int boxX;
    private static int boxHeight;
    private static int boxWidth;
    private static String currentLabel;
    // The message's own box, kept apart from the menus' box that setBox overwrites.
    private static int messageBoxX;
    private static int messageBoxY;
    private static int messageBoxWidth;
    private static int messageBoxHeight;
    private static int messageScroll;
    public static byte phase;
    private static int currentMusic;
    private static boolean busy;
    private static int nextScreen;
    public static boolean transitionPending;
    public static int coinCount;
    private static int touchCount;
    private static int spriteWidth;
    private static int spriteHeight;
    private static boolean touchMoveEnabled;
    private static boolean touchTapEnabled;
    private static ScriptTrigger touchNode2;
    private static ScriptTrigger touchNode3;
    private static ScriptTrigger touchNode4;
    private static ScriptTrigger touchNode5;
    private static ScriptTrigger[] touchNodes;
    private static boolean keypadTriggersSet;
    private static int triggerCount;
    private static byte wideMessageType;
    private static byte moveDir;
    private static ScriptTrigger labelSprite;
    public static String dialogKey;
    private static SpriteFrame edgeLeft;
    private static int borderWidth;
    /**
     * Shared by all handlers, so an else-if chain can span several opcodes.
     */
    private static boolean conditionResult;
    private static Random scriptRandom;
    /**
     * randomSum is the total chance seen so far in the current random choice, and randomRoll lies
     * in 0..127.
     */
    private static int randomSum;
    private static int randomRoll;

    /**
     * Runs the pending events of one layer through the handlers of every state on its stack, from
     * the top down. A state change requested by a handler is applied once, after all events.
     */
    private static void runScript(int scriptId, Layer layer)
    {
        // Bit 0x40 is cleared on every run, even when no event is pending.
        layer.flags &= ~0x40;
        // walk the state stack from the top state down to the base state
        for(int depth = layer.stackTop; depth >= 0; depth--)
        {
            byte state = layer.stateStack[depth];
            // stateRanges[state] up to stateRanges[state + 1] is the half-open slice of event
            // entries for a state, so the table needs one entry past the last state.
            int event = layer.stateRanges[state];
            short eventLimit = layer.stateRanges[state + 1];
            for(; event < eventLimit; event++)
            {
                int eventId;
                // Event ids are unsigned bytes packed eight to a mask byte. Example: id 19 is bit
                // 3 (mask 8) of pendingEvents[2].
                int maskIndex = (eventId = layer.eventIds[event] & 0xff) >> 3;
                int maskBit = 1 << (eventId & 7);
                if((layer.pendingEvents[maskIndex] & maskBit) != 0)
                {
                    // The event bit is cleared before the condition check, so the event is
                    // consumed whether or not this handler runs. Only an alternative handler of
                    // the same event that follows a handler whose condition fails still sees it.
                    layer.pendingEvents[maskIndex] &= ~maskBit;
                    // handlerRanges likewise bounds the handler's opcodes as [eventPos, eventEnd).
                    eventPos = layer.handlerRanges[event];
                    eventEnd = layer.handlerRanges[event + 1];
                    short condition;
                    // A negative condition offset marks an unconditional handler.
                    if((condition = layer.conditionOffsets[event]) >= 0)
                    {
                        int kindBit;
                        // Only the low five bits of kind select a bit in the four-byte condition
                        // mask. Example: kind 82 uses bit 18, the same as kind 18, found at bit 2
                        // of byte 2.
                        int kindIndex = (kindBit = layer.kind & 0x1f) >> 3;
                        // a matching handler suppresses the other handlers of the same event
                        if((layer.conditionMasks[condition + kindIndex] & 1 << (kindBit & 7)) != 0)
                            for(; event + 1 < eventLimit && layer.eventIds[event + 1] == eventId; event++);
                        else
                        {
                            eventPos = eventEnd;
                            if(event + 1 < eventLimit && layer.eventIds[event + 1] == eventId)
                                layer.pendingEvents[maskIndex] |= maskBit;
                        }
                    }
                    while(eventPos < eventEnd)
                    {
                        byte opcode = layer.opcodes[eventPos];
                        byte[] data = layer.operands;
                        short offset = layer.operandOffsets[eventPos];
                        switch(opcode)
                        {
                            case 0: // '\0'
                                recordActorSprite(layer, data, offset);
                                break;

                            case 1: // '\001'
                            {
                                recordActorSprite(layer, data, offset);
                                // An offset of -1 reads the operand that follows the previous one.
                                int value = layer.readArg(data, -1, false);
                                // Command records are eight shorts wide, so commandTop - 8
                                // addresses the last record before commandTop.
                                commandBuffer[comBufPos - 8] = (short)value;
                                break;
                            }

                            case 2: // '\002'
                                // Only fields 1 and 4 are written. The other six shorts of the
                                // record keep whatever the buffer already held.
                                commandBuffer[comBufPos + 1] = -1;
                                commandBuffer[comBufPos + 4] = (short)scriptId;
                                comBufPos += 8;
                                break;

                            case 5: // '\005'
                                // The transition kind goes in the high 16 bits and the target
                                // state in the low bits. It is applied only after all events are
                                // handled, so the last opcode to set it wins.
                                layer.pendingTransition = 0x20000 | layer.readArg(data, offset, false);
                                break;

                            case 6: // '\006'
                                layer.pendingTransition = 0x30000 | layer.readArg(data, offset, false);
                                break;

                            case 7: // '\007'
                            {
                                int target = layer.readArg(data, offset, false);
                                // Popping needs a state below the top. At the base depth a plain
                                // replace is used instead, which keeps stackTop from going
                                // negative.
                                if(layer.stackTop > 0)
                                    layer.pendingTransition = 0x40000 | target;
                                else
                                    layer.pendingTransition = 0x20000 | target;
                                break;
                            }

                            case 9: // '\t'
                            {
                                int pos = offset;
                                byte target = data[pos++];
                                int value = layer.readValue(data, pos, true);
                                // A non-negative target indexes the layer's vars, and a negative
                                // one maps to globals[-target - 1], so -1 is globals[0]. The value
                                // is truncated to a short.
                                if(target >= 0)
                                    layer.vars[target] = (short)value;
                                else
                                    globals[-target - 1] = (short)value;
                                break;
                            }

                            case 10: // '\n'
                            {
                                int pos = offset;
                                byte target = data[pos++];
                                int value = layer.readValue(data, pos, true);
                                // Writes to index 2 or 9, in either the layer's vars or globals,
                                // are scaled as a percentage by pvcTimer or bvsTimer when that
                                // timer is positive. Example: value 200 with pvcTimer 50 stores
                                // 100.
                                if((target == 2 || -target - 1 == 2) && pvcTimer > 0)
                                    value = value * pvcTimer / 100;
                                if((target == 9 || -target - 1 == 9) && bvsTimer > 0)
                                    value = value * bvsTimer / 100;
                                if(target >= 0)
                                    layer.vars[target] = (short)value;
                                else
                                    globals[-target - 1] = (short)value;
                                break;
                            }

                            case 11: // '\013'
                                layer.enterState(layer.readArg(data, offset, false));
                                break;

                            case 12: // '\f'
                                notifyNodes(layer.readArg(data, offset, false), 1, layer.readArg(data, -1, false));
                                break;

                            case 13: // '\r'
                                notifyNodes(layer.readArg(data, offset, false), 4, scriptId);
                                break;

                            case 15: // '\017'
                                if(layer.readArg(data, offset, false) != 0)
                                    layer.flags |= 4;
                                else
                                    layer.flags &= ~4;
                                break;

                            case 16: // '\020'
                            {
                                int animation = layer.readArg(data, offset, false);
                                int variant = layer.readArg(data, -1, false);
                                SpriteAnimation sprite;
                                if((sprite = layer.sprite) == null)
                                {
                                    sprite = new SpriteAnimation();
                                    layer.sprite = sprite;
                                }
                                sprite.setGroupAndSlot(animation, variant);
                                short facing = 0;
                                if(layer.vars[0] >= 2)
                                    facing = layer.vars[17];
                                // Bit 0 of vars[17] is the direction opcode 20 sets for a negative
                                // value, and it selects transform 2, as opcode 20 does. The facing
                                // is honoured only when vars[0] is at least 2.
                                sprite.start(0, true, (facing & 1) != 0 ? 2 : 0);
                                // Flag 8 mirrors whether the new animation is ready to draw.
                                if(sprite.isReady())
                                    layer.flags |= 8;
                                else
                                    layer.flags &= ~8;
                                break;
                            }

                            case 17: // '\021'
                            {
                                // Requires the sprite created by an earlier opcode 16.
                                SpriteAnimation sprite = layer.sprite;
                                int frame = layer.readArg(data, offset, false);
                                int loop = layer.readArg(data, -1, false);
                                int restart = layer.readArg(data, -1, false);
                                sprite.start(frame, loop != 0, sprite.flags);
                                if(restart != 0)
                                    sprite.reverse();
                                // Bit 31 is set whenever the frame is set, whereas opcode 18 sets
                                // it only on an actual animation change.
                                layer.flags |= 0x80000000;
                                break;
                            }

                            case 18: // '\022'
                            {
                                int animation = layer.readArg(data, offset, false);
                                SpriteAnimation sprite = layer.sprite;
                                if(animation != sprite.frameOffset)
                                {
                                    sprite.setFrameOffset(animation);
                                    layer.flags |= 0x80000000;
                                }
                                break;
                            }

                            case 20: // '\024'
                            {
                                int direction;
                                // vars[17] keeps the horizontal direction in bits 0-1 and the
                                // vertical direction in bits 2-3 (opcode 21), and zero clears both
                                // bits of the axis. Example: a positive value leaves only bit 1
                                // set, giving 2 for the low pair.
                                if((direction = layer.readArg(data, offset, true)) > 0)
                                {
                                    layer.vars[17] |= 2;
                                    layer.vars[17] &= ~1;
                                    if(layer.sprite != null)
                                        layer.sprite.setFlags(0);
                                } else
                                if(direction < 0)
                                {
                                    layer.vars[17] |= 1;
                                    layer.vars[17] &= ~2;
                                    if(layer.sprite != null)
                                        layer.sprite.setFlags(2);
                                } else
                                {
                                    layer.vars[17] &= ~3;
                                }
                                // The camera offset is recomputed only when this layer is the one
                                // the camera follows.
                                if(currentScriptId == scriptId)
                                    computeOffset(scriptId);
                                break;
                            }

                            case 21: // '\025'
                            {
                                int direction;
                                if((direction = layer.readArg(data, offset, true)) > 0)
                                {
                                    layer.vars[17] |= 8;
                                    layer.vars[17] &= ~4;
                                } else
                                if(direction < 0)
                                {
                                    layer.vars[17] |= 4;
                                    layer.vars[17] &= ~8;
                                } else
                                {
                                    layer.vars[17] &= ~0xc;
                                }
                                if(currentScriptId == scriptId)
                                    computeOffset(scriptId);
                                break;
                            }

                            case 22: // '\026'
                                applyXSpeed(layer, data, offset);
                                break;

                            case 23: // '\027'
                                applyYSpeed(layer, data, offset);
                                break;

                            case 25: // '\031'
                            {
                                int mode = layer.readArg(data, offset, true);
                                short direction = layer.vars[17];
                                // Mode 0 applies both axes. A nonzero mode applies an axis only if
                                // vars[17] has a direction bit set on that axis.
                                if(mode == 0 || (direction & 3) != 0)
                                    applyXSpeed(layer, data, offset);
                                if(mode != 0 && (direction & 0xc) == 0)
                                    break;
                                applyYSpeed(layer, data, offset);
                                break;
                            }

                            case 26: // '\032'
                                applyMotion(layer, data, offset);
                                break;

                            case 27: // '\033'
                            {
                                applyMotion(layer, data, offset);
                                int height = layer.readValue(data, -1, true);
                                short duration = layer.vars[26];
                                // The shift by 16 fits in an int only while the height stays
                                // within the short range.
                                int scaled = height << 16;
                                int half = duration >> 1;
                                int velocity;
                                // Jump arc in 16.16 fixed point. Velocity is height/half and
                                // gravity is velocity/half, so the speed reaches zero after half
                                // the duration. Example: height 32 with vars[26] 16 gives half 8,
                                // velocity 262144 (4.0) and gravity 32768 (0.5). A vars[26] below
                                // 2 makes half zero, and the division throws ArithmeticException.
                                int gravity = (velocity = scaled / half) / half;
                                int startSpeed = -velocity;
                                // Each 32-bit value is split across two shorts, high half first. A
                                // start speed of -262144 is stored as -4 and 0, and gravity 32768
                                // as 0 and (short)32768.
                                layer.vars[20] = (short)(startSpeed >> 16);
                                layer.vars[23] = (short)startSpeed;
                                layer.vars[29] = (short)(gravity >> 16);
                                layer.vars[30] = (short)gravity;
                                layer.flags |= 0x4800;
                                break;
                            }

                            case 28: // '\034'
                            {
                                int snap = layer.readArg(data, offset, false);
                                boolean lock = layer.readArg(data, -1, false) != 0;
                                currentScriptId = scriptId;
                                Layer target = layers[scriptId];
                                // snapScroll is forced to 1 around setScrollTarget. It is reset
                                // afterwards only when lock is also given; otherwise it stays 1.
                                if(snap != 0)
                                    snapScroll = 1;
                                setScrollTarget(target.vars[11], target.vars[12], 0);
                                if(snap != 0 && lock)
                                    snapScroll = 0;
                                cameraLocked = lock;
                                computeOffset(currentScriptId);
                                break;
                            }

                            case 29: // '\035'
                            {
                                int cell = layer.readArg(data, offset, false);
                                int x = layer.readArg(data, -1, false);
                                // Cell coordinates are scaled by 512 (a shift of 9), so x 3
                                // becomes 1536. Cell indexes at or beyond cellCount are ignored.
                                int y = layer.readArg(data, -1, false) << 9;
                                x <<= 9;
                                if(cell < cellCount)
                                {
                                    cellPosX[cell] = x;
                                    cellPosY[cell] = y;
                                }
                                break;
                            }

                            case 30: // '\036'
                                scriptResult = layer.readArg(data, offset, false);
                                break;

                            case 31: // '\037'
                                if(layer.readArg(data, offset, false) != 0)
                                {
                                    touchScriptId = scriptId;
                                    // Touch controls are rebuilt only for these layer kinds, and
                                    // not while keypadTriggersSet is set by gameMode 6; opcode 53 clears it
                                    // again.
                                    if((layer.kind == 30 ||
                                     layer.kind == 21 ||
                                     layer.kind == 82 ||
                                     layer.kind == 108 ||
                                     layer.kind == 25 ||
                                     layer.kind == 149 ||
                                     layer.kind == 154 ||
                                     layer.kind == 83 ||
                                     layer.kind == 213 ||
                                     layer.kind == 140) && !keypadTriggersSet)
                                    {
                                        // The old "In-game" item is removed and touchNodes cleared
                                        // first, so modes that create no triggers leave nothing
                                        // registered.
                                        removeItem("In-game");
                                        touchNodes = null;
                                        resetInput();
                                        if(layer.kind != 83 && layer.kind != 213 && layer.kind != 140)
                                        {
                                            // gameMode 6 uses fixed triggers and does not read the
                                            // sprite size.
                                            if(gameMode != 6 && layer.sprite != null)
                                            {
                                                layer.sprite.computeBounds();
                                                spriteWidth =
                                                  SpriteAnimation.bounds[4];
                                                spriteHeight =
                                                  SpriteAnimation.bounds[5];
                                                // Kind 82 uses twice the sprite width.
                                                if(layer.kind == 82)
                                                    spriteWidth <<= 1;
                                                cursorWidth = spriteWidth;
                                                cursorHeight = spriteHeight;
                                            }
                                            switch(gameMode)
                                            {
                                            case 0: // '\0'
                                                touchTapEnabled = true;
                                                break;

                                            case 1: // '\001'
                                                touchTapEnabled = true;
                                                cursor = ScriptTrigger.create(-10, -10, 10, 10);
                                                ScriptTrigger.setKindAndValue(cursor, 1, 16416);
                                                touchNodes = (new ScriptTrigger[] {
                                                    cursor
                                                });
                                                break;

                                            case 2: // '\002'
                                                touchMoveEnabled = true;
                                                touchTapEnabled = true;
                                                cursor = ScriptTrigger.create(10, 10, 10, 10);
                                                ScriptTrigger.setKindAndValue(cursor, 2, 16810000);
                                                touchNodes = (new ScriptTrigger[] {
                                                    cursor
                                                });
                                                break;

                                            case 3: // '\003'
                                            case 5: // '\005'
                                                touchMoveEnabled = true;
                                                touchTapEnabled = true;
                                                cursor = ScriptTrigger.create(0, screenHeight - 20, 20, 20);
                                                ScriptTrigger.setKindAndValue(cursor, 1, 16810000);
                                                touchNodes = (new ScriptTrigger[] {
                                                    cursor
                                                });
                                                break;

                                            case 4: // '\004'
                                                touchMoveEnabled = true;
                                                touchTapEnabled = true;
                                                cursor = ScriptTrigger.create(10, 10, 10, 10);
                                                ScriptTrigger.setKindAndValue(cursor, 3, 16810000);
                                                touchNodes = (new ScriptTrigger[] {
                                                    cursor
                                                });
                                                break;

                                            case 6: // '\006'
                                                // The five triggers share one rectangle and are told
                                                // apart by their values 0 to 4.
                                                cursor = ScriptTrigger.create(-20, -20, 50, 50);
                                                touchNode2 = ScriptTrigger.create(-20, -20, 50, 50);
                                                touchNode3 = ScriptTrigger.create(-20, -20, 50, 50);
                                                touchNode4 = ScriptTrigger.create(-20, -20, 50, 50);
                                                touchNode5 = ScriptTrigger.create(-20, -20, 50, 50);
                                                ScriptTrigger.setKindAndValue(cursor, 1, 0);
                                                ScriptTrigger.setKindAndValue(touchNode2, 1, 1);
                                                ScriptTrigger.setKindAndValue(touchNode3, 1, 2);
                                                ScriptTrigger.setKindAndValue(touchNode4, 1, 3);
                                                ScriptTrigger.setKindAndValue(touchNode5, 1, 4);
                                                touchNodes = (new ScriptTrigger[] {
                                                    cursor, touchNode2, touchNode3, touchNode4, touchNode5
                                                });
                                                keypadTriggersSet = true;
                                                break;

                                            case 8: // '\b'
                                            case 9: // '\t'
                                            case 10: // '\n'
                                            case 12: // '\f'
                                            case 13: // '\r'
                                            case 14: // '\016'
                                                touchMoveEnabled = true;
                                                touchTapEnabled = true;
                                                break;

                                            default:
                                                break;
                                            }
                                            dragHorizontal = touchMoveEnabled;
                                            dragVertical = touchTapEnabled;
                                            if(touchNodes != null)
                                            {
                                                registerItem("In-game", touchNodes);
                                                activateItem("In-game");
                                            }
                                        } else
                                        {
                                            // Kinds 83, 213 and 140 get a single trigger covering
                                            // the whole screen, regardless of gameMode.
                                            cursor = ScriptTrigger.create(0, 0, screenWidth, screenHeight);
                                            ScriptTrigger.setKindAndValue(cursor, 4, 0);
                                            touchNodes = (new ScriptTrigger[] {
                                                cursor
                                            });
                                            registerItem("In-game", touchNodes);
                                            activateItem("In-game");
                                        }
                                    }
                                } else
                                {
                                    // Leaving kind 154 parks its used triggers at -50,-50 and
                                    // resets the counters. touchNodes must still hold at least
                                    // triggerCount entries.
                                    if(layer.kind == 154)
                                    {
                                        for(int i = 0; i < triggerCount; i++)
                                            ScriptTrigger.setPosition(touchNodes[i], -50, -50);

                                        triggerCount = 0;
                                        touchCount = 0;
                                        coinCount = 0;
                                        retryCount = 0;
                                    }
                                    touchScriptId = -1;
                                }
                                cursorTarget = touchScriptId;
                                break;

                            case 32: // ' '
                                scriptToggle = layer.readArg(data, offset, false) != 0;
                                break;

                            case 33: // '!'
                                layer.scriptValue = layer.readValue(data, offset, false);
                                break;

                            case 34: // '"'
                            {
                                byte slot;
                                // A negative slot leaves selectedSlot unchanged.
                                if((slot = data[offset]) >= 0)
                                    selectedSlot = slot;
                                sortKey = selectedSlot;
                                break;
                            }

                            case 35: // '#'
                            {
                                int speed;
                                // Flag 0x40000000 tracks whether the speed is nonzero.
                                if((speed = layer.readArg(data, offset, false) * tileSize) != 0)
                                    layer.flags |= 0x40000000;
                                else
                                    layer.flags &= 0xbfffffff;
                                // The speed is stored as a 16.16 value of speed/256. vars[24]
                                // holds the whole part, and vars[25] holds the low eight bits
                                // moved to the top of the fraction. Example: speed 600 gives 2 and
                                // 22528, i.e. 2 + 22528/65536 = 2.34375 = 600/256.
                                layer.vars[24] = (short)(speed >> 8);
                                layer.vars[25] = (short)((speed & 0xff) << 8);
                                break;
                            }

                            case 36: // '$'
                            {
                                int left = layer.readValue(data, offset, true);
                                int top = layer.readValue(data, -1, true);
                                int width = layer.readValue(data, -1, false);
                                int height = layer.readValue(data, -1, false);
                                layer.vars[6] = (short)left;
                                layer.vars[7] = (short)top;
                                layer.vars[8] = (short)width;
                                layer.vars[9] = (short)height;
                                break;
                            }

                            case 37: // '%'
                            {
                                boolean enabled = layer.readArg(data, offset, false) != 0;
                                layer.readArg(data, -1, false);
                                if(enabled)
                                    layer.flags |= 0x80000;
                                else
                                    layer.flags &= ~0x80000;
                                break;
                            }

                            case 38: // '&'
                            {
                                int mode;
                                // Mode 0 sets 0x100000, and mode 1 also sets 0x200000. Mode 0 does
                                // not clear a 0x200000 left by mode 1; only an out-of-range mode
                                // clears the bits in 0x700000.
                                if((mode = layer.readArg(data, offset, true)) >= 0 && mode < 2)
                                {
                                    layer.flags |= 0x100000;
                                    if(mode == 1)
                                        layer.flags |= 0x200000;
                                } else
                                {
                                    layer.flags &= ~0x700000;
                                }
                                break;
                            }

                            case 39: // '\''
                            {
                                int mode;
                                // Same scheme with 0x800000 and 0x1000000. The mask 0xfc7fffff
                                // clears bits 23 to 25.
                                if((mode = layer.readArg(data, offset, true)) >= 0 && mode < 2)
                                {
                                    layer.flags |= 0x800000;
                                    if(mode == 1)
                                        layer.flags |= 0x1000000;
                                } else
                                {
                                    layer.flags &= 0xfc7fffff;
                                }
                                break;
                            }

                            case 40: // '('
                            {
                                int value;
                                // A non-negative value resets the slots vars[32..36]. A negative
                                // one clears flag 0x8000 and the three slot flags of opcode 41 but
                                // leaves the slots as they are.
                                if((value = layer.readArg(data, offset, true)) >= 0)
                                {
                                    layer.vars[31] = (short)value;
                                    for(int i = 32; i <= 36; i++)
                                        layer.vars[i] = 0;

                                    layer.flags |= 0x8000;
                                } else
                                {
                                    layer.flags &= ~0x78000;
                                }
                                break;
                            }

                            case 41: // ')'
                            {
                                int bit = layer.readArg(data, offset, true);
                                int slot = layer.readArg(data, -1, false);
                                // Slots 0 to 4 map to vars[32..36]. Slots 0-2 share flag 0x10000,
                                // which is cleared only when all three are zero. A bit must be
                                // below 16 to fit in the short.
                                if(slot < 5)
                                    if(bit >= 0)
                                    {
                                        layer.vars[32 + slot] |= (short)(1 << bit);
                                        if(slot == 0 || slot == 1 || slot == 2)
                                        {
                                            layer.flags |= 0x10000;
                                        } else
                                        {
                                            if(slot == 3)
                                            {
                                                // Slot 3 requires a sprite; slot 4 works without
                                                // one.
                                                layer.flags |= 0x20000;
                                                layer.sprite.setHighlightKey(1);
                                                // vars[37] is reset to -1 whenever the attachments
                                                // change.
                                                layer.vars[37] = -1;
                                            } else
                                            if(slot == 4)
                                            {
                                                layer.flags |= 0x40000;
                                                if(layer.sprite != null)
                                                {
                                                    layer.sprite.setHighlightKey(1);
                                                    layer.vars[37] = -1;
                                                }
                                            }
                                        }
                                    } else
                                    {
                                        layer.vars[32 + slot] = 0;
                                        if(slot == 0 || slot == 1 || slot == 2)
                                        {
                                            if(layer.vars[32] == 0 && layer.vars[33] == 0 && layer.vars[34] == 0)
                                                layer.flags &= ~0x10000;
                                        } else
                                        {
                                            if(slot == 3)
                                            {
                                                layer.flags &= ~0x20000;
                                                layer.sprite.setHighlightKey(-1);
                                                layer.vars[37] = -1;
                                            } else
                                            if(slot == 4)
                                            {
                                                layer.flags &= ~0x40000;
                                                if(layer.sprite != null)
                                                {
                                                    layer.sprite.setHighlightKey(-1);
                                                    layer.vars[37] = -1;
                                                }
                                            }
                                        }
                                    }
                                break;
                            }

                            case 42: // '*'
                            {
                                byte target;
                                if((target = data[offset]) >= 0)
                                    layer.vars[target] = (short)scriptId;
                                else
                                    globals[-target - 1] = (short)scriptId;
                                break;
                            }

                            case 43: // '+'
                            {
                                if(nokiaGOffset > 0)
                                {
                                    // nokiaGOffset is added to vars[11] as it is, only for kinds
                                    // 232 and 132, and before linking.
                                    if(layer.kind == 232)
                                        layer.vars[11] += nokiaGOffset;
                                    if(layer.kind == 132)
                                        layer.vars[11] += nokiaGOffset;
                                }
                                int target;
                                if((target = layer.readArg(data, offset, true)) >= 0)
                                    linkSprites(scriptId, target);
                                break;
                            }

                            case 44: // ','
                            {
                                Layer self;
                                // Flag 0x8000000 marks a linked layer, and vars[41] holds its
                                // partner's id.
                                if(((self = layers[scriptId]).flags & 0x8000000) != 0)
                                {
                                    self.flags &= 0xf7ffffff;
                                    short partnerId = self.vars[41];
                                    Layer partner;
                                    // If the partner still has a partner of its own, only its
                                    // 0x4000000 flag is cleared.
                                    if((partner = layers[partnerId]).vars[41] >= 0)
                                    {
                                        partner.flags &= 0xfbffffff;
                                        break;
                                    }
                                    // relink the partner when exactly one other linked layer still points at it
                                    int linked = 0;
                                    short lastLinked = -1;
                                    for(int i = 0; i < activeCount; i++)
                                    {
                                        short otherId = activeList[i];
                                        Layer other;
                                        if(((other = layers[otherId]).flags & 0x8000000) != 0 && other.vars[41] == partnerId)
                                        {
                                            linked++;
                                            lastLinked = otherId;
                                        }
                                    }

                                    if(linked == 1)
                                        partner.vars[41] = lastLinked;
                                }
                                break;
                            }

                            case 45: // '-'
                            {
                                int bit;
                                if((bit = layer.readArg(data, offset, true)) >= 0)
                                {
                                    // vars[39] collects bits, and flag 0x20000000 stays set while
                                    // any bit has been added. A negative argument clears both.
                                    layer.flags |= 0x20000000;
                                    layer.vars[39] |= (short)(1 << bit);
                                } else
                                {
                                    layer.flags &= 0xdfffffff;
                                    layer.vars[39] = 0;
                                }
                                break;
                            }

                            case 46: // '.'
                            {
                                int mask;
                                // A negative argument is stored as it is rather than shifted, so
                                // -1 stays -1.
                                if((mask = layer.readArg(data, offset, true)) >= 0)
                                    mask = 1 << mask;
                                layer.vars[40] = (short)mask;
                                break;
                            }

                            case 47: // '/'
                            {
                                int skip = 1;
                                int distance;
                                // A negative distance starts a new if/else-if chain by resetting
                                // conditionResult, and a positive one continues the current chain.
                                if((distance = layer.readArg(data, offset, true)) < 0)
                                {
                                    distance = -distance;
                                    conditionResult = false;
                                }
                                // Once any test in the chain has passed, later tests are not
                                // evaluated and their bodies are jumped over.
                                if(!conditionResult)
                                {
                                    // The left operand is a single raw byte read at Layer.readPos,
                                    // between the distance and the comparison code, so the operand
                                    // order here must match the script data.
                                    int left = layer.evalOperand(data[Layer.readPos++]);
                                    int comparison = layer.readArg(data, -1, false);
                                    int right = layer.readValue(data, -1, true);
                                    switch(comparison)
                                    {
                                    case 0: // '\0'
                                        conditionResult = left == right;
                                        break;

                                    case 1: // '\001'
                                        conditionResult = left != right;
                                        break;

                                    case 2: // '\002'
                                        conditionResult = left > right;
                                        break;

                                    case 3: // '\003'
                                        conditionResult = left < right;
                                        break;

                                    case 4: // '\004'
                                        conditionResult = left >= right;
                                        break;

                                    case 5: // '\005'
                                        conditionResult = left <= right;
                                        break;

                                    default:
                                        break;
                                    }
                                    // An unknown comparison code leaves conditionResult false, so
                                    // the body is skipped.
                                    skip = !conditionResult ? 1 : 0;
                                }
                                if(skip != 0)
                                    eventPos += distance;
                                break;
                            }

                            case 48: // '0'
                                // Used after a taken branch to jump over the rest of the chain.
                                // The distance is read only when the jump happens.
                                if(conditionResult)
                                    eventPos += layer.readArg(data, offset, true);
                                break;

                            case 49: // '1'
                            {
                                int distance = layer.readArg(data, offset, true);
                                int chance = layer.readArg(data, -1, false);
                                // A negative distance opens a new random choice: one roll in
                                // 0..127 is drawn and the running sum restarts at zero. Later
                                // branches of the same choice pass a positive distance and reuse
                                // that roll.
                                if(distance < 0)
                                {
                                    distance = -distance;
                                    randomRoll = scriptRandom.nextInt() & 0x7f;
                                    randomSum = 0;
                                }
                                // Each weighted branch owns the roll range [randomSum, randomSum +
                                // chance), and a roll outside it jumps over the branch. Example:
                                // with chances 32 then 64 and roll 50, the first branch is skipped
                                // (50 >= 32), and the second covers 32..95 and runs.
                                if(randomRoll < randomSum || randomRoll >= randomSum + chance)
                                    eventPos += distance;
                                randomSum += chance;
                                break;
                            }

                            case 50: // '2'
                                // Jumps when an earlier branch of the current choice already
                                // covered the roll. Rolls at or above the total of all chances
                                // take no branch.
                                if(randomRoll < randomSum)
                                    eventPos += layer.readArg(data, offset, true);
                                break;

                            case 51: // '3'
                            {
                                int pos = offset;
                                int target = data[pos++];
                                int left = layer.readValue(data, pos, true);
                                int operation = layer.readArg(data, -1, false);
                                int right = layer.readValue(data, -1, true);
                                short[] targetVars = layer.vars;
                                if(target < 0)
                                {
                                    target = -target - 1;
                                    targetVars = globals;
                                }
                                switch(operation)
                                {
                                case 0: // '\0'
                                    targetVars[target] = (short)(left + right);
                                    break;

                                case 1: // '\001'
                                    targetVars[target] = (short)(left - right);
                                    break;

                                case 2: // '\002'
                                    targetVars[target] = (short)(left * right);
                                    break;

                                case 3: // '\003'
                                    targetVars[target] = (short)(left / right);
                                    break;

                                case 4: // '\004'
                                    targetVars[target] = (short)(left % right);
                                    break;

                                case 5: // '\005'
                                    targetVars[target] = (short)(left & right);
                                    break;

                                case 6: // '\006'
                                    targetVars[target] = (short)(left | right);
                                    break;

                                case 7: // '\007'
                                    targetVars[target] = (short)(left ^ right);
                                    break;

                                default:
                                    break;
                                }
                                break;
                            }

                            case 52: // '4'
                                onGameUpdate(layer, data, offset);
                                break;

                            case 53: // '5'
                                removeItem("In-game");
                                keypadTriggersSet = false;
                                // In phase 2 the game goes to screen 43 and skips the result setup
                                // below.
                                if(phase == 2)
                                {
                                    transitionPending = true;
                                    nextScreen = 43;
                                    GameData.playNextState = 44;
                                    break;
                                }
                                if(gameMode == 15)
                                {
                                    // counters[15] is only ever raised from 0 to 1, so repeating
                                    // this does not count twice.
                                    if(counters[15] == 0)
                                        counters[15]++;
                                    resultTitleId = 570360153;
                                    resultTextId = 570360156;
                                    resultType = 3;
                                    saveCounters();
                                } else
                                {
                                    resultTitleId = 570360152;
                                    resultTextId = 570360154;
                                    resultType = 1;
                                }
                                transitionPending = true;
                                nextScreen = 41;
                                GameData.playNextState = 44;
                                break;

                            case 54: // '6'
                            {
                                int textIndex = layer.readArg(data, offset, false);
                                int position = layer.readArg(data, -1, false);
                                // Message types start at 1 because the argument is offset by one.
                                int type = layer.readArg(data, -1, false) + 1;
                                clearKeys();
                                notifyNodes(124, 3, 0);
                                dirty = true;
                                messageType = type;
                                moveDir = (byte)type;
                                currentMode = messageMode = moveDir;
                                currentLabel = readString(textIndex + 570360099);
                                // The wide box is three and a half font heights tall and spans the
                                // screen minus a border on each side. The narrow box is one and a
                                // half heights tall, fits the text and is centred on centerX.
                                // Example: font height 16 gives heights of 56 and 24.
                                if(type == wideMessageType)
                                {
                                    boxWidth = screenWidth;
                                    boxHeight =
                                      font.getHeight() * 3 +
                                      (font.getHeight() >> 1);
                                    if(edgeLeft != null)
                                        boxWidth -= edgeLeft.getWidth() << 1;
                                    else
                                        boxWidth -= borderWidth << 1;
                                    boxX = borderWidth;
                                } else
                                {
                                    boxHeight =
                                      font.getHeight() +
                                      (font.getHeight() >> 1);
                                    boxWidth = font.stringWidth(currentLabel) + (font.getHeight() >> 1);
                                    boxX = centerX - (boxWidth >> 1);
                                }
                                // Position 0 puts the box at the bottom, 1 at the top, and
                                // anything else in the middle. The shift applies after the
                                // subtraction, so screenHeight 320 and box height 56 give 132.
                                if(0 == position)
                                    boxY = screenHeight - boxHeight - borderWidth;
                                else
                                if(1 == position)
                                    boxY = borderWidth;
                                else
                                    boxY = screenHeight - boxHeight >> 1;
                                messageBoxX = boxX;
                                messageBoxY = boxY;
                                messageBoxWidth = boxWidth;
                                messageBoxHeight = boxHeight;
                                setBox(boxX, boxY, boxWidth, boxHeight, 0);
                                showMessage(currentLabel, null);
                                messageActive = true;
                                messageScroll = 0;
                                // The in-game triggers are deactivated while the message shows.
                                // The message trigger covers the screen with a 35 pixel margin at
                                // each side.
                                deactivateItem("In-game");
                                labelSprite = ScriptTrigger.create(35, 0, screenWidth - 70, screenHeight);
                                ScriptTrigger.setKindAndValue(labelSprite, 1, 53);
                                registerItem(dialogKey, new Object[] {
                                    labelSprite
                                });
                                activateItem(dialogKey);
                                break;
                            }

                            case 56: // '8'
                            {
                                int music = layer.readArg(data, offset, false);
                                int loop = layer.readArg(data, -1, false);
                                // The track is remembered even when screenState 103 skips
                                // playback.
                                currentMusic = music;
                                busy = loop != 0;
                                if(screenState != 103)
                                    requestSound(AudioBase.musicIds[music], loop != 0);
                                break;
                            }

                            case 57: // '9'
                                clearPending();
                                AudioBase.stopAll();
                                currentMusic = -1;
                                break;

                            case 58: // ':'
                                AudioBase.playSound(layer.readValue(data, offset, false));
                                break;

                            case 59: // ';'
                            {
                                int first;
                                if((first = layer.readArg(data, offset, true)) < 0)
                                {
                                    // A negative first argument removes entries equal to scriptId
                                    // by shifting the rest down.
                                    for(int i = 0; i < hudBarCount; i++)
                                        if(hudBarIds[i] == scriptId)
                                        {
                                            for(int j = i; j < hudBarCount - 1; j++)
                                                hudBarIds[j] = hudBarIds[j + 1];

                                            hudBarCount--;
                                            i--;
                                        }

                                } else
                                {
                                    int second = layer.readArg(data, -1, true);
                                    int third = layer.readArg(data, -1, true);
                                    // The list holds at most 10 ids. When it is full, the request
                                    // is dropped and the layer's vars are left unchanged.
                                    if(hudBarCount < 10)
                                    {
                                        Layer target;
                                        (target = layers[scriptId]).vars[44] = (short)first;
                                        target.vars[45] = (short)second;
                                        target.vars[46] = (short)third;
                                        hudBarIds[hudBarCount++] = (short)scriptId;
                                    }
                                }
                                break;
                            }

                            // Unlisted opcodes do nothing but still advance eventPos by one.
                            default:
                                break;
                        }
                        eventPos++;
                    }
                }
            }
        }

        // the high half selects the transition: 2 replace, 3 push, 4 pop and replace
        if(layer.pendingTransition != 0)
        {
            switch(layer.pendingTransition >> 16)
            {
            case 2: // '\002'
                // Only the low byte of pendingTransition is stored as the state number.
                layer.stateStack[layer.stackTop] = (byte)layer.pendingTransition;
                layer.enterState(0);
                break;

            case 3: // '\003'
                layer.stackTop++;
                layer.stateStack[layer.stackTop] = (byte)layer.pendingTransition;
                layer.enterState(0);
                break;

            case 4: // '\004'
            {
                // The popped state is remembered so that the state beneath is re-entered only when
                // the target differs from it.
                byte previous = layer.stateStack[layer.stackTop];
                layer.stackTop--;
                layer.stateStack[layer.stackTop] = (byte)layer.pendingTransition;
                if(layer.stateStack[layer.stackTop] != previous)
                    layer.enterState(0);
                break;
            }

            default:
                break;
            }
            // Cleared so that the same transition is not applied again on the next run.
            layer.pendingTransition = 0;
        }
    }
    public static final boolean[] switches = new boolean[3];
    private static String lastText = null;
    private static boolean firstRun = true;
    private static String extraText = null;
    private static boolean lookAheadEnabled;
    public static int followOffsetX;
    public static int followOffsetY;
    private static int cellWidth;
    private static int cellHeight;
    private static int cellLeft;
    private static int cellTop;
    private static int cellRight;
    private static int cellBottom;
    public static int viewScale;
    private static int keysClicked;
    private static boolean inputLocked = true;
    public static int resultX;
    public static int resultY;
    private static int changedMask;
    private static int changedSides;

    // Indices of values
    static final int LAYER_LINK_COLLIDERS = 41;
    static final int LAYER_ID = 31;
    static final int LAYER_REPORT_MASK = 33;
    static final int LAYER_STOP_MASK = 32;
    static final int LAYER_PUSH_MASK = 34;
    static final int LAYER_BOX_WIDTH = 8;
    static final int LAYER_BOX_HEIGHT = 9;
    static final int LAYER_COLHOT_Y = 12;
    static final int LAYER_COLHOT_X = 11;
    static final int LAYER_BOX_Y = 7;
    static final int LAYER_BOX_X = 6;
    static final int LAYER_LINE_X = 49;
    static final int LAYER_LINE_Y = 50;

    // Activates objects entering the cells around the view and deactivates those leaving them
    private static void refreshCells(boolean force) {
        // Subtraction binds before the shift, so the view reaches half the surplus past the screen
        // on each side. Example: view 320, screen 240 and camera 100 give left 60. With 64-wide
        // cells that covers columns 0 to 5, so maxX = 384.
        int left = cameraX - (viewWidth - screenWidth >> 1);
        int top = cameraY - (viewHeight - screenHeight >> 1);
        int firstCellX = left / cellWidth;
        int firstCellY = top / cellHeight;
        int lastCellX = (left + viewWidth) / cellWidth;
        int lastCellY = (top + viewHeight) / cellHeight;
        // Objects are rescanned only when the covered cell range changes, unless forced.
        if (force || firstCellX != cellLeft || firstCellY != cellTop || lastCellX != cellRight || lastCellY != cellBottom) {
            cellLeft = firstCellX;
            cellTop = firstCellY;
            cellRight = lastCellX;
            cellBottom = lastCellY;
            int minX = firstCellX * cellWidth;
            int minY = firstCellY * cellHeight;
            int maxX = lastCellX * cellWidth + cellWidth;
            int maxY = lastCellY * cellHeight + cellHeight;
            for (int i = 0; i < objectCount; i++) {
                Layer layer = layers[i];
                if (layer != null && layer.attrs[0] != 0) {
                    int x1 = layer.attrs[LAYER_COLHOT_X] + layer.attrs[LAYER_BOX_X];
                    int y1 = layer.attrs[LAYER_COLHOT_Y] + layer.attrs[LAYER_BOX_Y];
                    int x2 = x1 + layer.attrs[LAYER_BOX_WIDTH];
                    int y2 = y1 + layer.attrs[LAYER_BOX_HEIGHT];
                    // Objects with flag 0x80 are dropped once their box leaves the covered area.
                    // Others are added once they overlap it. Objects whose attrs[0] is 0 are never
                    // touched.
                    if ((layer.flags & 0x80) != 0) {
                        if (x1 >= maxX || x2 < minX || y1 >= maxY || y2 < minY) {
                            deactivateObject(i);
                            dequeue(i);
                        }
                    } else if (x1 < maxX && x2 >= minX && y1 < maxY && y2 >= minY) {
                        activateObject(i);
                        enqueue(i);
                    }
                }
            }
        }
    }

    // Shifts the camera a quarter screen towards the direction the object faces
    private static void computeOffset(int index) {
        Layer layer = layers[index];
        followOffsetX = 0;
        followOffsetY = 0;
        // Right (bit 2) wins over left (bit 1), and down (bit 8) over up (bit 4). Example: a
        // 240-wide screen gives an offset of 60.
        if (lookAheadEnabled && layer.attrs[0] >= 2) {
            short direction = layer.attrs[17];
            if ((direction & 2) != 0) {
                followOffsetX = screenWidth >> 2;
            } else if ((direction & 1) != 0) {
                followOffsetX = -(screenWidth >> 2);
            }
            if ((direction & 8) != 0) {
                followOffsetY = screenHeight >> 2;
            } else if ((direction & 4) != 0) {
                followOffsetY = -(screenHeight >> 2);
            }
        }
    }

    /**
     * Leaves triggeredKeys and keysClicked untouched.
     */
    private static void clearKeys() {
        heldKeys = 0;
        latchedKeys = 0;
    }

    /**
     * Locking drops held, pressed and clicked keys but leaves latchedKeys.
     */
    private static void setInputLocked(boolean locked) {
        inputLocked = locked;
        if (locked) {
            heldKeys = 0;
            triggeredKeys = 0;
            keysClicked = 0;
        }
    }

    private static void pressKey(int keyMask) {
        if (!inputLocked) {
            triggeredKeys |= keyMask;
            heldKeys |= keyMask;
        }
    }

    private static void releaseKey(int keyMask) {
        if (!inputLocked) {
            // A click is a key both pressed and released while input was unlocked. triggeredKeys is
            // not cleared on release.
            keysClicked |= triggeredKeys & keyMask;
            heldKeys &= ~keyMask;
        }
    }

    /**
     * Flag 0x8000000 marks an object that links to another, and 0x4000000 one that is linked to. A
     * may link only if it has neither flag. B may be linked only if it does not already link to
     * something.
     */
    private static boolean linkSprites(int indexA, int indexB) {
        Layer layerA = layers[indexA];
        Layer layerB = layers[indexB];

        if ((layerA.flags & 0xc000000) != 0) {
            return false;
        }
        if ((layerB.flags & 0x8000000) != 0) {
            return false;
        }

        layerA.attrs[LAYER_LINK_COLLIDERS] = (short) indexB;
        // When a second linker attaches to B, B's link becomes -1 because one index cannot name
        // both. moveGroup then finds the linkers by scanning.
        if ((layerB.flags & 0x4000000) != 0) {
            layerB.attrs[LAYER_LINK_COLLIDERS] = -1;
        } else {
            layerB.attrs[LAYER_LINK_COLLIDERS] = (short) indexA;
        }
        layerA.flags |= 0x8000000;
        layerB.flags |= 0x4000000;
        return true;
    }

    /**
     * Moves the partner named by this object's link. When the link is negative, every active
     * object that links to index moves instead.
     */
    public static void moveGroup(Layer layer, int index, int sx, int sy) {
        short linked = layer.attrs[LAYER_LINK_COLLIDERS];
        if (linked >= 0) {
            Layer masterObj = layers[linked];
            moveBy(masterObj, linked, sx, sy);
        } else {
            int numActive = activeCount;
            short[] activeObjectsA = activeList;
            for (int i = 0; i < numActive; i++) {
                int k = activeObjectsA[i];
                Layer z = layers[k];
                if ((z.flags & 0x8000000) != 0 && z.attrs[LAYER_LINK_COLLIDERS] == index) {
                    moveBy(z, k, sx, sy);
                }
            }
        }
    }

    /**
     * Runs one update with (sx, sy) as the whole speed, then restores viewScale, the flags and the
     * 16.16 speed. While it runs, flag 0x10000000 makes collideStatic skip the object this one
     * links to, and bit 0x40000000 is cleared.
     */
    private static void moveBy(Layer layer, int index, int sx, int sy) {
        int savedScale = viewScale;
        int savedFlags = layer.flags;
        // speed and its fraction packed as 16.16 fixed point
        int savedX = (layer.attrs[18] << 16) | (layer.attrs[21] & 0xffff);
        // The mask stops a negative fraction, sign-extended to int, from overwriting the integer
        // part.
        int savedY = (layer.attrs[19] << 16) | (layer.attrs[22] & 0xffff);
        layer.attrs[18] = (short) sx;
        layer.attrs[19] = (short) sy;
        layer.attrs[21] = 0;
        layer.attrs[22] = 0;
        if (sx != 0) {
            layer.flags |= 0x200;
        }
        if (sy != 0) {
            layer.flags |= 0x400;
        }
        layer.flags &= 0xbfffffff;
        layer.flags |= 0x10000000;

        // The update always runs with viewScale 256. The caller's scale is put back right after.
        viewScale = 256;
        layer.update(index, 0);
        viewScale = savedScale;
        layer.flags = savedFlags;
        // The high 16 bits give the integer speed, and the cast keeps the low 16 bits as the
        // fraction. Example: 0x00038000 restores speed 3 and fraction 0x8000.
        layer.attrs[18] = (short) (savedX >> 16);
        layer.attrs[19] = (short) (savedY >> 16);
        layer.attrs[21] = (short) savedX;
        layer.attrs[22] = (short) savedY;
    }

    private static boolean tryLink(int linker, int linkable, int linker_flag, int linkable_flag) {
        Layer layerA = layers[linker];
        Layer layerB = layers[linkable];
        // attrs[39] is a bit mask of layer IDs this object may link to, and attrs[40] a mask of
        // the sides that allow it. Callers pass -1 to accept any side.
        if ((layerA.attrs[39] & (1 << layerB.attrs[LAYER_ID])) != 0 && ((layerA.attrs[40] & linker_flag) != 0) && ((layerB.attrs[40] & linkable_flag) != 0)) {
            if (linkSprites(linker, linkable)) {
                layerA.sendCommand(0x73);
                return true;
            }

        }
        return false;
    }

    /**
     * Moves a w by h box from (x0, y0) towards (x1, y1) against the active objects. The corrected
     * position goes to resultX and resultY, the IDs hit to changedMask and the sides hit to
     * changedSides. Returns true if anything was hit.
     */
    public static boolean collideStatic(Layer layer, int index, int x0, int y0, int w, int h, int x1, int y1) {
        int layerId = layer.attrs[LAYER_ID];
        int acc0 = layer.attrs[LAYER_STOP_MASK],
                acc1 = layer.attrs[LAYER_REPORT_MASK],
                acc2 = layer.attrs[LAYER_PUSH_MASK];
        if ((acc0 | acc1 | acc2) == 0) {
            return false;
        }

        int numActive = activeCount;
        short[] activeObjectsA = activeList;
        int x0w = x0 + w, y0h = y0 + h, x1w = x1 + w, y1h = y1 + h;
        int minx = x0, miny = y0, maxx = x0w, maxy = y0h;

        // expand the box so that it covers both the origin and the destination
        if (x1 > x0) {
            maxx = x1w;
        } else if (x1 < x0) {
            minx = x1;
        }
        if (y1 > y0) {
            maxy = y1h;
        } else if (y1 < y0) {
            miny = y1;
        }

        resultX = x1;
        resultY = y1;
        changedMask = 0;
        changedSides = 0;
        for (int i = 0; i < numActive; i++) {
            short k = activeObjectsA[i];
            Layer checking = layers[k];

            // Skip objects without collision, the object itself and objects linked to it
            if ((checking.flags & 0x8002) != 0x8002 || checking == layer
                    || ((checking.flags & 0x8000000) != 0 && checking.attrs[LAYER_LINK_COLLIDERS] == index)
                    || ((layer.flags & 0x10000000) != 0 && layer.attrs[LAYER_LINK_COLLIDERS] == k)) {
                continue;
            }

            int otherId = checking.attrs[LAYER_ID];
            int otherBit = 1 << otherId;

            // lv0set, from the stop mask, stops the mover. lv2set pushes the other object.
            // lv1set only reports the hit. lv3collide tells whether the other object also reacts
            // to this one's ID.
            boolean lv0set = (acc0 & otherBit) != 0;
            boolean lv1set = (acc1 & otherBit) != 0;
            boolean lv2set = (acc2 & otherBit) != 0;
            boolean lv3collide = ((checking.attrs[LAYER_STOP_MASK] | checking.attrs[LAYER_REPORT_MASK] | checking.attrs[LAYER_PUSH_MASK]) & (1 << layerId)) != 0;
            if (!lv0set && !lv1set && !lv2set && !lv3collide) {
                continue;
            }

            // set x,y,w,h for collision check
            int offX = checking.attrs[LAYER_BOX_X];
            int offY = checking.attrs[LAYER_BOX_Y];
            int boxW = checking.attrs[LAYER_BOX_WIDTH];
            int boxH = checking.attrs[LAYER_BOX_HEIGHT];
            int otherX1 = checking.attrs[LAYER_COLHOT_X] + offX;
            int otherY1 = checking.attrs[LAYER_COLHOT_Y] + offY;
            int otherX2 = otherX1 + boxW;
            int otherY2 = otherY1 + boxH;

            if (otherX1 <= maxx && otherX2 >= minx
                    && otherY1 <= maxy && otherY2 >= miny) {
                int action = 0;
                int side = 0;
                // horizontal movement against an object beside the start position
                if (otherY1 <= y0h && otherY2 >= y0) {
                    if (x1 > x0) {
                        if (lv0set) {
                            // Edges compare inclusively, so the mover stops one pixel short.
                            // Example: w = 10 moving right into otherX1 = 25 gives x1 = 14 and x1w
                            // = 24.
                            x1 = otherX1 - w - 1;
                            x1w = x1 + w;
                            maxx = x1w;
                        } else if (lv2set) {
                            // Pushes the other object so its left edge lands at x1w + 1, just
                            // clear of the mover.
                            checking.attrs[LAYER_COLHOT_X] = (short) (x1w - offX + 1);
                        }
                        // The mover records the side it moved towards (0x02, right). The other
                        // object records the side it was struck from (0x01). The vertical bits
                        // follow the same pattern.
                        action = 0x02;
                        side = 0x01;
                    } else if (x1 < x0) {
                        if (lv0set) {
                            x1 = otherX2 + 1;
                            x1w = x1 + w;
                            minx = x1;
                        } else if (lv2set) {
                            checking.attrs[LAYER_COLHOT_X] = (short) (x1 - boxW - offX - 1);
                        }
                        action = 0x01;
                        side = 0x02;
                    }
                }
                // vertical movement against an object above or below the new x position
                if (otherX1 <= x1w && otherX2 >= x1) {
                    if (y1 > y0) {
                        if (lv0set) {
                            y1 = otherY1 - h - 1;
                            y1h = y1 + h;
                            maxy = y1h;
                        } else if (lv2set) {
                            checking.attrs[LAYER_COLHOT_Y] = (short) (y1h - offY + 1);
                        }
                        action |= 0x08;
                        side |= 0x04;
                    } else if (y1 < y0) {
                        if (lv0set) {
                            y1 = otherY2 + 1;
                            y1h = y1 + h;
                            miny = y1;
                        } else if (lv2set) {
                            checking.attrs[LAYER_COLHOT_Y] = (short) (y1 - boxH - offY - 1);
                        }
                        action |= 0x04;
                        side |= 0x08;
                    }
                }

                // perform actions defined before
                if (action != 0) {
                    changedMask |= otherBit;
                    changedSides |= action;
                    if (lv3collide) {
                        checking.sendCommand(58);
                        checking.sendCommand(63 + layerId);
                        if ((side & 0x01) != 0) {
                            checking.sendCommand(59);
                        } else if ((side & 0x02) != 0) {
                            checking.sendCommand(60);
                        }
                        if ((side & 0x04) != 0) {
                            checking.sendCommand(61);
                        } else if ((side & 0x08) != 0) {
                            checking.sendCommand(62);
                        }
                    }

                    if ((layer.flags & 0x20000000) != 0) {
                        tryLink(index, k, action, side);
                    }
                    if ((checking.flags & 0x20000000) != 0) {
                        tryLink(k, index, side, action);
                    }
                }

                // Once both axes are fully blocked, no further object can change the result.
                if (x1 == x0 && y1 == y0) {
                    break;
                }
            }
        }
        if ((changedSides != 0)) {
            resultX = x1;
            resultY = y1;
            layer.sendCommand(58);
            // Sends command 63 + n for each layer ID n set in changedMask, covering IDs 0 to 15.
            int i = 63, bit = 0x01;
            while (i <= 78) {
                if ((changedMask & bit) != 0) {
                    layer.sendCommand(i);
                }
                i++;
                bit <<= 1;
            }
            // Bit 0x01 wins over 0x02 and 0x04 over 0x08, so at most one side command is sent per
            // axis.
            if ((changedSides & 0x01) != 0) {
                layer.sendCommand(59);
            } else if ((changedSides & 0x02) != 0) {
                layer.sendCommand(60);
            }
            if ((changedSides & 0x04) != 0) {
                layer.sendCommand(61);
            } else if ((changedSides & 0x08) != 0) {
                layer.sendCommand(62);
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Only tests whether the box at (x, y) overlaps objects whose ID is in acc. Positions are
     * never changed. The other object gets 97 and 98 + this ID. This object gets 96, then 63 + n
     * for each ID hit.
     */
    public static boolean moveAndCollide(Layer layer, int index, int acc, int x, int y, int w, int h) {
        int layerId = layer.attrs[LAYER_ID];
        int endX = x + w;
        int endY = y + h;
        int numActive = activeCount;
        short[] activeObjectsA = activeList;
        changedMask = 0;

        for (int i = 0; i < numActive; i++) {
            short k = activeObjectsA[i];

            Layer checking = layers[k];
            int colFlags = (checking.flags & 0x8002);

            if (colFlags == 0x8002) {
                int otherId = checking.attrs[LAYER_ID];
                int bit = 1 << otherId;
                if ((acc & bit) != 0) {
                    if (checking != layer) {
                        int otherX1 = checking.attrs[LAYER_BOX_X] + checking.attrs[LAYER_COLHOT_X];
                        int otherY1 = checking.attrs[LAYER_BOX_Y] + checking.attrs[LAYER_COLHOT_Y];
                        int otherX2 = otherX1 + checking.attrs[LAYER_BOX_WIDTH];
                        int otherY2 = otherY1 + checking.attrs[LAYER_BOX_HEIGHT];

                        if ((otherX1 <= endX) && (otherX2 >= x) && (otherY1 <= endY) && (otherY2 >= y)) {
                            changedMask |= bit;

                            checking.sendCommand(97);
                            checking.sendCommand(98 + layerId);

                            if ((layer.flags & 0x20000000) != 0) {
                                tryLink(index, k, -0x01, -0x01);
                            }
                            if ((checking.flags & 0x20000000) != 0) {
                                tryLink(k, index, -0x01, -0x01);
                            }
                        }
                    }
                }
            }
        }

        if ((changedMask != 0)) {
            layer.sendCommand(96);
            short j = 0;
            int bit = 0x01;
            while (j <= 15) {
                if ((changedMask & bit) != 0) {
                    layer.sendCommand(63 + j);
                }
                j++;
                bit <<= 1;
            }
            return true;
        } else {
            return false;
        }
    }

    public static boolean reflectOffSegment(Layer layer, int index, int mask, int startX, int startY, int endX, int endY) {
        int numActive = activeCount;
        short[] activeObjectsA = activeList;
        int layerId = layer.attrs[LAYER_ID];
        int lowestX = startX, highestX = endX;
        if (endX < startX) {
            lowestX = endX;
            highestX = startX;
        }
        int lowestY = startY, highestY = endY;
        if (endY < startY) {
            lowestY = endY;
            highestY = startY;
        }
        changedMask = 0;
        resultX = endX;
        resultY = endY;
        for (int i = 0; i < numActive; i++) {
            int k = activeObjectsA[i];
            Layer obstacle = layers[k];

            // Only collidable line objects are checked
            if (((obstacle.flags & 0x8002) != 0x8002) || (obstacle.attrs[0] != 7)) {
                continue;
            }
            int obstacleId = obstacle.attrs[LAYER_ID];
            int bit = 1 << obstacleId;

            if ((mask & bit) != 0) {
                int x1 = obstacle.attrs[LAYER_COLHOT_X];
                int y1 = obstacle.attrs[LAYER_COLHOT_Y];
                int x2 = obstacle.attrs[LAYER_LINE_X] + x1;
                int y2 = obstacle.attrs[LAYER_LINE_Y] + y1;

                int lowerX = x1;
                int higherX = x2;
                if (x2 < x1) {
                    lowerX = x2;
                    higherX = x1;
                }
                int lowerY = y1;
                int higherY = y2;
                if (y2 < y1) {
                    lowerY = y2;
                    higherY = y1;
                }
                // Only the x range is widened, by 10 on each side. The y range stays exact.
                lowerX -= 10;
                higherX += 10;
                if (highestX >= lowerX && lowestX <= higherX && highestY >= lowerY && lowestY <= higherY) {
                    int dx = x2 - x1;
                    int dy = y2 - y1;
                    int normalX = dy;
                    int normalY = -dx;
                    int relStartX = startX - x1;
                    int relStartY = startY - y1;
                    int relEndX = endX - x1;
                    int relEndY = endY - y1;
                    int sideStart = relStartX * normalX + relStartY * normalY;
                    int sideEnd = relEndX * normalX + relEndY * normalY;
                    // the movement crosses or touches the line
                    if ((sideStart ^ sideEnd) < 0 || sideStart == 0 || sideEnd == 0) {
                        int crossing;
                        if (sideStart == 0 && sideEnd == 0) {
                            crossing = 0;
                        } else {
                            // Fraction of the movement at which it meets the line, in 16.16 fixed
                            // point. Example: segment (0,0) to (100,0), move (50,-10) to (50,10):
                            // the sides are 1000 and -1000, so crossing = (1000 << 16) / 2000 =
                            // 32768, one half.
                            crossing = (sideStart << 16) / (sideStart - sideEnd);
                            if (crossing < 0) {
                                crossing = -crossing;
                            }
                        }
                        int lengthSq = dx * dx + dy * dy;
                        int projStart = relStartX * dx + relStartY * dy;
                        int projEnd = relEndX * dx + relEndY * dy;
                        // position along the segment in 16.16 fixed point
                        int t = ((projEnd - projStart) * crossing + (projStart << 16)) / lengthSq;
                        if (t >= 0 && t < 0x10000) {
                            changedMask |= bit;
                            obstacle.sendCommand(114);
                            obstacle.sendCommand(0x3f + layerId);
                            boolean linked = false;
                            if ((layer.flags & 0x20000000) != 0) {
                                linked = tryLink(index, k, -1, -1);
                            }
                            if ((obstacle.flags & 0x20000000) != 0) {
                                linked |= tryLink(k, index, -1, -1);
                            }
                            if (linked) {
                                // Only a successful link moves the result onto the crossing point
                                // and stores t in attrs[38]. Otherwise the result stays at the end
                                // point.
                                resultX = x1 + (dx * t >> 16);
                                resultY = y1 + (dy * t >> 16);
                                layer.attrs[38] = (short) t;
                            }
                        }
                    }
                }
            }
        }
        if ((changedMask != 0)) {
            layer.sendCommand(114);
            int command = 0x3f;
            int bit = 0x01;
            while (command <= 78) {
                if ((changedMask & bit) != 0) {
                    layer.sendCommand(command);
                }
                command++;
                bit <<= 1;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Keeps the box inside the rectangle and writes the clamped position to resultX and resultY. d
     * and e are the last pixels inside. With margin the rectangle grows by the box size, so the
     * box may pass fully beyond the edge first.
     */
    public static boolean clampToRect(Layer layer, int x, int y, int w, int h, int rectX, int rectY, int rectW, int rectH, int rectCommand, boolean margin) {
        int widthFill = x + w;
        int heightFill = y + h;

        int d = rectX + rectW - 1;
        int e = rectY + rectH - 1;

        if (margin) {
            rectX -= w;
            rectY -= h;
            d += w;
            e += h;
        }

        changedSides = 0;
        resultX = x;
        resultY = y;

        // Horizontal limits apply only with flag 0x200, which moveBy sets when sx is not zero.
        // Vertical limits need 0x400 or 0x40000000. Example: rectX 0 and rectW 320 give d = 319,
        // so w = 16 at x = 310 clamps to 302.
        if ((layer.flags & 0x200) != 0) {
            boolean pastLeft = x < rectX;
            if (pastLeft) {
                // Sends rectCommand + 1 to + 4 for left, right, top and bottom, then rectCommand
                // once if any side was hit.
                layer.sendCommand(rectCommand + 1);
                resultX = rectX + 1;
                changedSides |= 0x01;
            } else if (widthFill >= d) {
                layer.sendCommand(rectCommand + 2);
                resultX = d - w - 1;
                changedSides |= 0x02;
            }
        }

        if ((layer.flags & 0x40000400) != 0) {
            boolean pastTop = y < rectY;
            if (pastTop) {
                layer.sendCommand(rectCommand + 3);
                resultY = rectY + 1;
                changedSides |= 0x04;
            } else if (heightFill >= e) {
                if (GameData.cheatsEnabled && GameData.godMode && layer.type == 0x19) {
                    layer.sendCommand(62);
                } else {
                    layer.sendCommand(rectCommand + 4);
                }

                resultY = e - h - 1;
                changedSides |= 0x08;
            }
        }

        if ((changedSides != 0)) {
            layer.sendCommand(rectCommand);
            return true;
        } else {
            return false;
        }
    }
  private static String pauseSoftkeyText = null;
  public static int sweepDeltaX;
  public static int sweepDeltaY;

  private static int scrollMode = 0;
  private static int scrollSpeed = 16;
  private static int targetCameraX = 0;
  private static int targetCameraY = 0;

  public static int viewWidth;
  public static int viewHeight;
  public static int lastCellIndex;
  private static int[] parallaxX;
  private static int[] parallaxY;
  private static byte[] sineTable;

  private static int[] timerValues;

  private static int[] timerIntervals;

  private static Stack graphicsClipStack;
  private static char[] leftLabel;
  private static char[] rightLabel;

  private static char[] noLabel;

  public static int currentStage;
  private static byte[] stageTable;

  public static int worldWidth;
  public static int worldHeight;
  private static boolean digitKeysEnabled;

  // Swings the actor's angle, sweeps its arm against linked actors and carries an attached actor along.
  public static void moveActor(Layer layer, int actorIndex) {
    short speed = layer.attributes[42];
    // Heading and velocity are 32-bit fixed-point values split across two shorts: high half in
    // 45/47, low half in 46/48. The integer part of the heading, taken at 152, is in degrees.
    int heading = layer.attributes[45] << 16 | (layer.attributes[46] & 0xffff);
    int velocity = layer.attributes[47] << 16 | (layer.attributes[48] & 0xffff);

    int projX = (velocity * viewScale) >> 8;
    int threshold = layer.attributes[43] << 16;
    int limit = layer.attributes[44] << 16;
    int movingFrontier = -1;

    // Past the threshold and still moving outward, the actor slows by a quarter of the scaled
    // step. Once the speed drops below half a unit (32768 in 16.16), it reverses and queues 122 or
    // 123.
    if (velocity > 0 && heading >= threshold || velocity < 0 && heading <= -threshold) {
      velocity -= projX >> 2;
      if (velocity > 0 && velocity < 32768 || velocity < 0 && velocity > -32768) {
        if (velocity > 0) {
          movingFrontier = 123;
        } else {
          movingFrontier = 122;
        }
        velocity = -velocity;
      }
    } else {
      // Otherwise it speeds up by the same amount, clamped to ±limit. Event 120 or 121 is queued
      // only when the clamp hits while the heading is on the opposite side within limit.
      velocity += projX >> 2;
      if (velocity > 0 && velocity > limit) {
        velocity = limit;
        if (heading < 0 && heading >= -limit) {
          movingFrontier = 121;
        }
      } else if (velocity < 0 && velocity < -limit) {
        velocity = -limit;
        if (heading > 0 && heading <= limit) {
          movingFrontier = 120;
        }
      }
    }

    int newHeading = heading + ((velocity * viewScale) >> 8);
    if (movingFrontier >= 0) {
      layer.queueEvent(movingFrontier);
    }
    layer.attributes[47] = (short) (velocity >> 16);
    layer.attributes[48] = (short) velocity;
    layer.attributes[45] = (short) (newHeading >> 16);
    layer.attributes[46] = (short) newHeading;

    int heading16 = newHeading >> 16;
    // lookupSin peaks at 1024 (256 << 2 at 90 degrees), so >> 10 turns it into a step of at most
    // speed. The second call is the same curve shifted by 90 degrees.
    int stepX = (lookupSin(heading16) * speed) >> 10;
    int stepY = (lookupSin(heading16 + 90) * speed) >> 10;

    short linkMask;
    if ((layer.flags & 262144) != 0 && (linkMask = layer.attributes[36]) != 0) {
      short ax = layer.attributes[11];
      short ay = layer.attributes[12];
      // attributes 49/50 hold the step stored at the end of the previous call. Together with the
      // current step, this gives the two arm positions swept this frame.
      int bx = ax + layer.attributes[49];          // end of the previous step
      int by = ay + layer.attributes[50];
      int cx = ax + stepX;                         // end of the current step
      int cy = ay + stepY;

      if (layer.attributes[0] == 7) {
        int count = activeCount;
        short[] list = activeList;
        short actionId = layer.attributes[31];

        int minX = ax;
        int maxX = bx;
        if (bx < ax) {
          minX = bx;
          maxX = ax;
        }
        if (cx < minX) {
          minX = cx;
        } else if (cx > maxX) {
          maxX = cx;
        }
        int minY = ay;
        int maxY = by;
        if (by < ay) {
          minY = by;
          maxY = ay;
        }
        if (cy < minY) {
          minY = cy;
        } else if (cy > maxY) {
          maxY = cy;
        }
        // Only the X range gets the 10-unit margin; the Y range is the exact box.
        minX -= 10;
        maxX += 10;

        int mx = bx - ax;
        int my = by - ay;
        int lx = cx - ax;
        int ly = cy - ay;

        changedMask = 0;
        sweepDeltaX = lx;
        sweepDeltaY = ly;
        for (int i = 0; i < count; i++) {
          short actorId = list[i];
          Layer other = layers[actorId];
          // Both bits of 32770 must be set, not either.
          if ((other.flags & 32770) == 32770) {
            short bit = other.attributes[31];
            if ((linkMask & 1 << bit) != 0 && other.sprite != null
                && other.sprite.cacheKey >= 0
                && other.sprite.cacheKey == other.sprite.currentValue()
                && other.sprite.cacheKey != other.attributes[37]) {
              int cwx = other.sprite.cacheX + (other.sprite.cacheWidth >> 1);
              int cwy = other.sprite.cacheY + (other.sprite.cacheHeight >> 1);
              int hx = other.attributes[11] + cwx;
              int hy = other.attributes[12] + cwy;
              if (hx >= minX && hx <= maxX && hy >= minY && hy <= maxY) {
                int dHx = hx - ax;
                int dHy = hy - ay;
                // hit when the centre lies between the previous and the current arm direction
                int cross1 = mx * dHy + my * (-dHx);
                int cross2 = lx * dHy + ly * (-dHx);
                if ((cross1 ^ cross2) < 0 || cross1 == 0 || cross2 == 0) {
                  changedMask |= 1 << bit;
                  other.attributes[37] = (short) other.sprite.cacheKey;
                  other.queueEvent(114);
                  other.queueEvent(actionId + 63);
                  boolean hit = false;
                  if ((layer.flags & 536870912) != 0) {
                    // The second tryLink result overwrites the first when both actors carry the
                    // flag.
                    hit = tryLink(actorIndex, actorId, -1, -1);
                  }
                  if ((other.flags & 536870912) != 0) {
                    hit = tryLink(actorId, actorIndex, -1, -1);
                  }
                  if (hit) {
                    // This is the projection of the centre onto the current arm, as a 16.16
                    // fraction clamped to 0..65535. Example: lx=10, ly=0, dHx=5 gives (50 << 16) /
                    // 100 = 32768, which is halfway along.
                    int alphaFx = ((lx * dHx + ly * dHy) << 16) / (lx * lx + ly * ly);
                    if (alphaFx < 0) {
                      alphaFx = -alphaFx;
                    }
                    if (alphaFx >= 65536) {
                      alphaFx = 65535;
                    }
                    // The linked actor is moved so that its sprite centre sits on the arm at that
                    // fraction.
                    other.attributes[11] = (short) (ax + ((lx * alphaFx) >> 16) - cwx);
                    other.attributes[12] = (short) (ay + ((ly * alphaFx) >> 16) - cwy);
                    other.attributes[38] = (short) alphaFx;
                  }
                }
              }
            }
          }
        }
        // Event 114 is queued once, then one event from 63 to 78 for each of changedMask bits 0 to
        // 15. This matches the actionId + 63 events sent to the actors that were hit.
        if (changedMask != 0) {
          layer.queueEvent(114);
          int bitEvent = 63;
          int bit = 1;
          while (bitEvent <= 78) {
            if ((changedMask & bit) != 0) {
              layer.queueEvent(bitEvent);
            }
            bitEvent++;
            bit <<= 1;
          }
        }
      }
    }

    short parentIndex;
    if ((layer.flags & 67108864) != 0 && (parentIndex = layer.attributes[41]) >= 0) {
      Layer parent = layers[parentIndex];
      if ((parent.flags & 134217728) == 0) {
        // The parent no longer carries 134217728, so the attachment flag 67108864 is cleared
        // (0xfbffffff is its complement). After that the parent stops being carried.
        layer.flags &= 0xfbffffff;
      } else {
        // Fraction stored at 244 when the link was made. It scales this step so the parent moves
        // with the arm at the point where it was caught.
        int fx = parent.attributes[38] & 0xffff;
        int dx = layer.attributes[11] + ((stepX * fx) >> 16)
            - parent.sprite.cacheX
            - (parent.sprite.cacheWidth >> 1)
            - parent.attributes[11];
        int dy = layer.attributes[12] + ((stepY * fx) >> 16)
            - parent.sprite.cacheY
            - (parent.sprite.cacheHeight >> 1)
            - parent.attributes[12];
        moveBy(parent, parentIndex, dx, dy);
        if (movingFrontier >= 0) {
          parent.queueEvent(movingFrontier);
        }
        // The camera follows the parent only when it is the actor the script is tracking.
        if (parentIndex == currentScriptId) {
          setScrollTarget(parent.attributes[11] + followOffsetX,
              parent.attributes[12] + parent.attributes[13] + followOffsetY, 0);
        }
        layer.attributes[51] = (short) fx;
      }
    }

    // Saved as the previous step for the next sweep at 160. This must stay after the sweep.
    layer.attributes[49] = (short) stepX;
    layer.attributes[50] = (short) stepY;
  }

  private static boolean isBitSet(byte[] data, int bitIndex) {
      // The bitmap starts at byte 4, least significant bit first within each byte.
      return (data[4 + bitIndex / 8] & (1 << bitIndex % 8)) != 0;
  }

  private static int readSetCount(byte[] data) {
      // Bytes 2 and 3, big-endian, read as 0..65535.
      return (data[2] & 255) << 8 | data[3] & 255;
  }

  private static void allocateTiles(int count) {
    cellCount = count;
    lastCellIndex = count - 1;
    parallaxX = new int[cellCount];
    parallaxY = new int[cellCount];
    cellOffsetX = new int[cellCount];
    cellOffsetY = new int[cellCount];
    startCols = new int[cellCount];
    startRows = new int[cellCount];
    System.gc();

    cameraX = 0;
    cameraY = 0;
    targetCameraX = 0;
    targetCameraY = 0;

    for(int count1 = 0; count1 < cellCount; ++count1) {
        // 65536 is 1.0 in 16.16, so by default every layer scrolls with the camera.
        parallaxX[count1] = 65536;
        parallaxY[count1] = 65536;
    }

  }

  public static void setScrollTarget(int targetX, int targetY, int unused) {
    boolean flag = gameMode == 6;
    if(flag) {
       // Mode 6 raises the target by (320 - screenHeight) / 2 * 40 / 17. Example: height 240 gives
       // 40 * 40 / 17 = 94.
       targetY -= (320 - screenHeight) / 2 * 40 / 17;
    }

    int dx = targetX - (viewWidth >> 1);
    int dy = targetY - (viewHeight >> 1);
    int dx2 = worldWidth - viewWidth - 1;
    int dy2 = worldHeight - viewHeight - 1;

    // The upper clamp runs first and the lower one last. A world smaller than the view therefore
    // ends at 0, not at a negative offset.
    if(dx > dx2) {
      dx = dx2;
    }

    if(dx < 0) {
      dx = 0;
    }

    if(dy > dy2) {
      dy = dy2;
    }

    if(dy < 0) {
      dy = 0;
    }

    targetCameraX = dx;
    targetCameraY = dy;
    // Scroll mode 1 jumps straight to the target. Other modes let updateScroll ease toward it.
    if(scrollMode == 1) {
      cameraX = targetCameraX;
      cameraY = targetCameraY;
      updateScroll(true);
    }

  }

  private static void updateScroll(boolean changed) {
      if(cameraX != targetCameraX) {
          cameraX = approachValue(cameraX, targetCameraX);
          changed = true;
      }

      if(cameraY != targetCameraY) {
          cameraY = approachValue(cameraY, targetCameraY);
          changed = true;
      }

      if(changed) {
          for(int i = 0; i < cellCount; ++i) {
              // Each layer's camera offset is scaled by its 16.16 parallax factor, then split into
              // a 16-pixel cell index and a remainder. Example: dx=37 gives cell 2, offset 5.
              int dx = (cameraX * parallaxX[i]) >> 16;
              int dy = (cameraY * parallaxY[i]) >> 16;
              cellOffsetX[i] = dx % 16;
              cellOffsetY[i] = dy % 16;
              startCols[i] = dx / 16;
              startRows[i] = dy / 16;
          }
      }

  }

  private static int approachValue(int cur, int target) {
      int diff;
      // The subtraction binds before >> 2. The camera moves a quarter of the remaining distance,
      // capped at scrollSpeed, and steps by 1 once the quarter rounds to 0, so it always reaches
      // the target. Example: from 0 to 100, the first step is 25, capped to 16.
      if((diff = target - cur >> 2) != 0) {
          if(diff > scrollSpeed) {
              diff = scrollSpeed;
          } else if(diff < -scrollSpeed) {
              diff = -scrollSpeed;
          }

          cur += diff;
      } else if(target > cur) {
          ++cur;
      } else if(target < cur) {
          --cur;
      }

      return cur;
  }

  private static short writeShort(byte[] data, int offset, short value) {
     // Written big-endian, high byte first.
     data[offset] = (byte)(value >> 8);
     data[offset + 1] = (byte)value;
     return value;
  }

  public static byte[] loadResourceBytes(int id) {
     // Ids matching this pattern with zero bits under 0x00FF0000 are composites. The base comes
     // from indexTable[index], and the overlay from indexTable[index + 2] is copied over it
     // starting at byte 41. A null overlay returns the base unchanged.
     if((id & 520093696) == 100663296) {
        int index = id & 32767;
        if((id & 16711680) == 0) {
           int refA = indexTable[index];
           int refB = indexTable[index + 2];
           byte[] base = loadResourceBytes(refA);
           byte[] overlay = readResource(refB);
           if(overlay == null) {
              return base;
           }
           byte[] combined = new byte[base.length];
           System.arraycopy(base, 0, combined, 0, base.length);
           System.arraycopy(overlay, 0, combined, 41, overlay.length);
           return combined;
        }
     }

     return readResource(id);
  }

  private static int lookupSin(int angle) {
      boolean isNeg = false;
      boolean flag2 = false;
      if(angle < 0) {
          angle = -angle;
          isNeg = true;
      }

      // The angle is folded into 0..90 by symmetry, with flag2 and isNeg restoring the sign.
      // Exactly 90 falls through to 256.
      while(angle >= 360) {
          angle -= 360;
      }

      if(angle > 180) {
          angle = 360 - angle;
          flag2 = true;
      }

      if(angle > 90 && angle <= 180) {
          angle = 180 - angle;
      }

      int idx;
      int value;
      if((idx = angle * 90 / 90) < 90) {
          if(sineTable == null) {
              sineTable = new byte[]{
                      0, 4, 8, 13, 17, 22, 26, 31, 35, 40, 44, 48, 53, 57, 61, 66, 70, 74, 79, 83, 87, 91, 95, 100, 104, 108, 112, 116, 120, 124, -128, -125, -121, -117, -113, -110, -106, -102, -99, -95, -92, -89, -85, -82, -79, -75, -72, -69, -66, -63, -60, -58, -55, -52, -49, -47, -44, -42, -39, -37, -35, -33, -30, -28, -26, -24, -23, -21, -19, -18, -16, -14, -13, -12, -10, -9, -8, -7, -6, -5, -4, -4, -3, -2, -2, -1, -1, -1, -1, -1, -1
              };
          }

          value = sineTable[idx];
          if(value < 0) {
              value += 256;
          }
      } else {
          value = 256;
      }

      if(flag2) {
          value = -value;
      }

      if(isNeg) {
          value = -value;
      }

      return value << 2;
  }

  /**
   * arr must be sorted ascending. A negative max searches the whole array. Returns the index, or
   * -1 if absent; offset is not read.
   */
  public static int binarySearch(int[] arr, int target, int offset, int max) {
      int i;
      if((i = max) < 0) {
          i = arr.length - 1;
      }

      int start = 0;

      while(start <= i) {
          int cur;
          if((cur = arr[start + i >> 1]) == target) {
              return start + i >> 1;
          }

          if(target < cur) {
              i = (start + i >> 1) - 1;
          } else if(target > cur) {
              start = (start + i >> 1) + 1;
          }
      }

      return -1;
  }

  public static void sleep(long t) {
      try {
          Thread.sleep(t);
      } catch (InterruptedException ignored) {
          ;
      }

  }

  private static String recordStoreName(int id) {
    return new StringBuffer().append(String.valueOf("famguy")).append("_").append(String.valueOf(id)).toString();
  }

  private static void deleteRecordStore(int id) {
    try {
       String name = recordStoreName(id);
       RecordStore.deleteRecordStore(name);
    } catch (Exception ignored) {
       ;
    }

  }

  public static boolean hasRecordStore(int id) {
    boolean had = true;
    RecordStore rs = null;
    int n = 0;

    try {
       String name = recordStoreName(id);
       rs = RecordStore.openRecordStore(name, false);
       n = rs.getNumRecords();
    } catch (Exception ignored) {
       ;
    }

    closeStore(rs);
    // Returns false both when the store cannot be opened and when it is empty.
    if(n == 0) {
       had = false;
    }

    return had;
  }

  public static byte[] readRecord(int id, int ignored) {
    byte[] data = null;
    RecordStore rs = null;

    try {
       String name = recordStoreName(id);
       rs = RecordStore.openRecordStore(name, false);
       // Any failure yields null.
       data = rs.getRecord(1);
    } catch (Exception e) {
       ;
    }

    closeStore(rs);
    return data;
  }

  public static boolean writeRecord(int id, int unusedId, byte[] data) {
    boolean success = false;
    RecordStore rs = null;
    String name = recordStoreName(id);

    try {
       try {
          try {
             rs = RecordStore.openRecordStore(name, false);
          } catch (Exception e) {
             closeStore(null);
             rs = RecordStore.openRecordStore(name, true);
          }

          // Only record 1 is used. A new store has no record 1, so setRecord throws
          // InvalidRecordIDException and the first addRecord creates it.
          rs.setRecord(1, data, 0, data.length);
          success = true;
       } catch (InvalidRecordIDException e) {
          rs.addRecord(data, 0, data.length);
          success = true;
       }
    } catch (Exception e) {
       ;
    }

    closeStore(rs);
    return success;
  }

  private static void closeStore(RecordStore rs) {
     if(rs != null) {
        try {
           rs.closeRecordStore();
        } catch (Exception ignored) {
           ;
        }
     }

  }

  private static String formatMessage(String msg, String[] args) {
    for(int i = 0; i < args.length; ++i) {
       // Replaces %0s, %1s, ... in order, with null arguments becoming empty. Any %s left
       // afterwards becomes a literal "s".
       msg = replaceAll(msg, new StringBuffer().append("%").append(i).append("s").toString(), args[i]);
    }

    msg = replaceAll(msg, "%s", "s");
    return msg;
  }

  private static String replaceAll(String s, String pattern, String value) {
     if(value == null) {
        value = "";
     }

     int idx;
     while((idx = s.indexOf(pattern)) != -1) {
        s = new StringBuffer().append(s.substring(0, idx)).append(value).append(s.substring(idx + pattern.length())).toString();
     }

     return s;
  }

  private static boolean parseBoolean(String value) {
     boolean result = false;
     if(value != null && ("true".equals(value.toLowerCase()) || "1".equals(value))) {
        result = true;
     }

     return result;
  }

  private static void startTimer(int idx, int value) {
      timerIntervals[idx] = 0;
      timerValues[idx] = value;
      timerActive[idx] = true;
  }

  private static boolean tickTimer(int idx, int dt) {
    boolean expired = false;
    if(timerActive[idx]) {
        timerValues[idx] -= dt;
        if(timerValues[idx] <= 0) {
            // A positive timerIntervals entry is a repeat interval. Adding it keeps the overshoot, so a
            // repeating timer does not drift. With 0 the timer is one-shot.
            if(timerIntervals[idx] > 0) {
                timerValues[idx] += timerIntervals[idx];
            } else {
                timerActive[idx] = false;
            }

            expired = true;
        }
    }

    return expired;
  }

  private static void fillBackground(Graphics g, int color) {
     g.setColor(color);
     g.fillRect(0, 0, screenWidth, screenHeight);
  }

  /**
   * Each push must be matched by a popClip on the same Graphics.
   */
  public static void pushClip(Graphics g) {
     graphicsClipStack.push(new int[]{g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()});
  }

  public static void popClip(Graphics g) {
     int[] clip = (int[])graphicsClipStack.pop();
     g.setClip(clip[0], clip[1], clip[2], clip[3]);
  }

  private static void resetClip(Graphics g) {
     g.setClip(0, 0, screenWidth, screenHeight);
  }

  private static void clearAllKeys() {
     for(int i = 0; i < 32; ++i) {
        releaseKey(1 << i);
     }

     triggeredKeys = 0;
     latchedKeys = 0;
  }

  public static void handleKey(int keyCode, boolean pressed) {
      if(keyRemap != null) {
          // Pairs are {from, to}. A later pair sees a code already remapped by an earlier one.
          for(int idx = 0; idx < keyRemap.length; idx += 2) {
              if(keyRemap[idx] == keyCode) {
                  keyCode = keyRemap[idx + 1];
              }
          }
      }

      if(clearOnRelease && pressed) {
          clearAllKeys();
      }

      // In mode 6, keys 49 to 56 are ignored unless digitKeysEnabled is set.
      if(gameMode == 6 && keyCode > Canvas.KEY_NUM0 && keyCode < Canvas.KEY_NUM9 && !digitKeysEnabled) {
          return;
      }

      int keyCommand = mapKeyCode(keyCode);
      if(pressed) {
          int softkeyDir = keyCode;
          boolean flag = false;
          int maybeA = 1;
          int otherLabelIdx = -1;
          // When swapped, the left key fires the right command and the right key fires the left
          // one.
          if(keysSwapped) {
              maybeA = -1;
              otherLabelIdx = 1;
          }

          flag = false;
          if(softkeyDir == leftKeyCode || softkeyDir == -leftKeyCode) {
              flag = true;
          } else if(softkeyDir == rightKeyCode || softkeyDir == -rightKeyCode) {
              maybeA = otherLabelIdx;
              flag = true;
          }

          if(flag) {
              Command command = leftCommand;
              char[] label = leftLabel;
              if(maybeA == -1) {
                  command = rightCommand;
                  label = rightLabel;
              }

              // A softkey showing noLabel does nothing.
              if(label != noLabel) {
                  handleCommand(command);
              }
          } else if(keyCode == backKeyCode && rightLabel != noLabel) {
              addTrigger(10485760);
          } else {
              markPressed(keyCommand);
              addTrigger(keyCommand);
              markFlags(keyCommand);
          }
      } else {
          // Any release clears every pressed bit, not only this key's.
          latchedKeys = 0;
          releaseKey(keyCommand);
      }
  }

  private static int mapKeyCode(int keyCode) {
    int mapped = 0;
    switch(keyCode) {
    case Canvas.KEY_POUND:
        mapped = 1024;
        break;
     case Canvas.KEY_STAR:
        mapped = 512;
        break;
     case Canvas.KEY_NUM0:
        mapped = 1048576;
        break;
     case Canvas.KEY_NUM1:
        mapped = 524288;
        break;
     // Digits 2, 4, 5, 6 and 8 set their own bit plus the bit of the matching game action (UP 256,
     // LEFT 64, FIRE 16, RIGHT 32, DOWN 128).
     case Canvas.KEY_NUM2:
        mapped = 262400;
        break;
     case Canvas.KEY_NUM3:
        mapped = 131072;
         break;
     case Canvas.KEY_NUM4:
         mapped = 65600;
         break;
     case Canvas.KEY_NUM5:
         mapped = 16810000;
         break;
     case Canvas.KEY_NUM6:
         mapped = 16416;
         break;
     case Canvas.KEY_NUM7:
         mapped = 8192;
         break;
     case Canvas.KEY_NUM8:
         mapped = 4224;
         break;
     case Canvas.KEY_NUM9:
         mapped = 2048;
         break;
    default:
       int action = 0;

       try {
          action = actionSource.getGameAction(keyCode);
       } catch (Exception ignored) {
          ;
       }

       switch(action) {
       case Canvas.UP:
           mapped = 256;
           break;
       case Canvas.LEFT:
           mapped = 64;
           break;
       case 3:
       case 4:
       case 7:
       // Unlisted actions, and 0 when getGameAction throws, map to 33554432.
       default:
           mapped = 33554432;
           break;
       case Canvas.RIGHT:
           mapped = 32;
           break;
       case Canvas.DOWN:
           mapped = 128;
           break;
       case Canvas.FIRE:
           mapped = 16777232;
           break;
       case Canvas.GAME_A:
           mapped = 8;
           break;
       case Canvas.GAME_B:
           mapped = 4;
           break;
       case Canvas.GAME_C:
           mapped = 2;
           break;
       case Canvas.GAME_D:
           mapped = 1;
       }
    }

    return mapped;
  }

  private static boolean isPressed(int mask) {
     return (latchedKeys & mask) != 0;
  }

  private static boolean isHeld(int mask) {
     return (heldKeys & mask) != 0;
  }

  public static void addTrigger(int flags) {
     triggeredKeys |= flags;
  }

  private static void markPressed(int flag) {
     if(flag != 4194304 && flag != 2097152) {
        latchedKeys |= flag;
     }

  }

  public static void handleCommand(Command cmd) {
     if(cmd != null) {
        int priority = cmd.getPriority();
        // The softkey is identified by the command's priority, not the Command object.
        if(priority == leftPriority) {
           addTrigger(20971520);
        } else if(priority == rightPriority) {
           addTrigger(10485760);
        }
     }

  }

  private static void updateLabels(int flags) {
     // A left label is shown only when exactly one of bits 1 and 4 is set. The right label
     // likewise needs exactly one of 2, 8 and 16.
     switch(flags & 5) {
     case 1:
        leftLabel = selectLabel;
        leftLabelIndex = 0;
        break;
     case 4:
        leftLabel = changeLabel;
        leftLabelIndex = 0;
        break;
     default:
        leftLabel = noLabel;
        leftLabelIndex = -1;
     }

     switch(flags & 26) {
     case 2:
        rightLabel = backLabel;
        rightLabelIndex = 1;
        break;
     case 8:
        rightLabel = pauseLabel;
        rightLabelIndex = 1;
        break;
     case 16:
        rightLabel = exitLabel;
        rightLabelIndex = 2;
        break;
     default:
        rightLabel = noLabel;
        rightLabelIndex = -1;
     }

     labelHeight = fontHolder.getHeight();
     footerHeight = softkeyHeight = labelHeight;
  }

   public static final boolean isStageReady() {
      // True once 10 ticks have passed since setStage.
      return loadStep >= 10;
   }

   public static void setStage(int stage) {
      loadStep = 0;
      currentStage = stage;
      // stageTable holds 7 bytes per stage; the first is the game mode.
      gameMode = stageTable[currentStage * 7];
   }

    private static int objectCapacity;

    public static int levelPhase;

    private static int layerCount;

    private static int selectedObject;

    private static int queuedCount;

    private static int visibleTilesWide;

    private static int visibleTilesTall;

    public static byte[] sectionKinds;

    public static short[][] sectionGroupOffsets;

    public static byte[][] sectionEventIds;

    public static short[][] sectionRunOffsets;

    public static byte[][] sectionRunData;

    public static short[][] sectionRunValues;

    public static byte[] auxData;

    public static short[][] sectionExtraOffsets;

    public static byte[][] sectionExtraData;

    private static int activeIdCount;

    private static SpriteFrame[] modeSprites;

    private static int[] spriteGroupPairs;

    private static int[] levelValues;

    private static int[] enemyIds;

    private static int[] sampleIds;

    private static int[] effectIds;

    private static int mapUnitScale;

    private static int backgroundLayerCount;

    public static int mapPixelWidth;

    public static int mapPixelHeight;

    private static int mapCellCount;

    private static byte[] tileFlags;

    private static byte[] tileTypes;

    private static byte[] tileParams;

    private static int searchIndex;

    private static boolean loadingAnimations;

    private static byte[][] animTables;

    private static short[] cellIndexes;

    private static byte[] swapTableIndexes;

    private static short[] slotTypes;

    private static byte[] slotStates;

    private static short[][] groupTables;

    private static boolean[] spriteLoaded;

    private static short[] frameCounts;

    static byte[][] framePartCounts;

    static short[][][] cellTiles;

    static int[][][] cellFlags;

    private static short[] bgCounts;

    static byte[][] bgKinds;

    static short[][][] bgTiles;

    static int[][][] bgFlags;

    private static short[] extraCounts;

    private static short[][] extraIds;

    static short[][][] extraTiles;

    static int[][][] extraDelays;

    private static byte[] groupPartCounts;

    private static boolean[][] groupPartLoaded;

    private static byte[][][] groupPartMasks;

    static byte[][] groupPartTables;

    /**
     * Runs one loading step per call; loadStep advances even for steps with no case, such as 7.
     * Step 0 must run before 1, 2 and 6, which read its arrays and later null them. stageTable
     * holds 7 bytes per stage. A read error ends a step quietly and leaves its arrays partly
     * filled.
     */
    public static void advanceStage() {
		int stageOffset=currentStage*7;
		DataInputStream dataInputStream;
		int[] assignedArray;

		switch(loadStep) {
		case 0: // Read the level's id tables
			dataInputStream=GameData.openResource(587661728+stageTable[stageOffset+1]);

			try {
				int length = dataInputStream.readShort();

				spriteGroupPairs = new int[length*2];
				for(int j=0; j<(length*2); ) {
					int first = dataInputStream.readShort();
					int second = dataInputStream.readShort();

					spriteGroupPairs[j++] = first;
					spriteGroupPairs[j++] = second;
				}

				length = dataInputStream.readShort();
				levelValues = new int[length];
				for(int j=0; j<length; j++) {
					int value = dataInputStream.readShort();

					levelValues[j] = value;
				}

				length = dataInputStream.readShort();
				enemyIds = new int[length];
				for(int j=0; j<length; j++) {
					int value = dataInputStream.readShort();

					enemyIds[j] = value;
				}

				length = dataInputStream.readShort();
				loadedSounds = sampleIds = new int[length];
				for(int j=0; j<length; j++) {
					int value = dataInputStream.readShort();

					sampleIds[j] = value;
				}

				length = dataInputStream.readShort();
				effectIds = new int[length];
				for(int j=0; j<length; j++) {
					int value = dataInputStream.readShort();

					effectIds[j] = value;
				}
			}
			catch(Exception e) {
			}
			break;
		case 1:
			try {
				for(int j=0; j<sampleIds.length; j++) {
					int sampleId = sampleIds[j];

					AudioBase.preloadSound(AudioBase.sampleIds[sampleId]);
				}
			}
			catch(Exception e) {
			}
			break;
		case 2: // Load sprite groups and their resources
			try {
				for(int j=0; j<spriteGroupPairs.length; j+=2) {
					int jStart = spriteGroupPairs[j];
					int jEnd = spriteGroupPairs[j+1];

					int i=jStart;
					byte[] decompressArray;

					try {
						if(!spriteLoaded[i]) {
							spriteLoaded[i] = true;

							dataInputStream=openResource(50332582+i);
							evictCached(50332582+i);

							byte subSpriteCount;
							short count=dataInputStream.readShort();
							frameCounts[i]=count;
							framePartCounts[i]=new byte[count];
							cellTiles[i]=new short[count][];
							cellFlags[i]=new int[count][];
							for(int k=0; k<count; k++) {
								subSpriteCount=dataInputStream.readByte();
								framePartCounts[i][k]=subSpriteCount;
								cellFlags[i][k]=new int[subSpriteCount];
								cellTiles[i][k]=new short[subSpriteCount];
								for(int l=0; l<subSpriteCount; l++) {
									cellTiles[i][k][l]=dataInputStream.readShort();
									// The low short is masked to 16 bits so its sign does not
									// spread into the high half. For example, high 0x0001 and low
									// -1 give 0x0001FFFF; without the mask the OR would give -1.
									cellFlags[i][k][l]=dataInputStream.readShort()<<16|0x0000FFFF&dataInputStream.readShort();
								}
							}

							count=dataInputStream.readShort();
							bgCounts[i]=count;
							bgKinds[i]=new byte[count];
							bgTiles[i]=new short[count][];
							bgFlags[i]=new int[count][];
							for(int k=0; k<count; k++) {
								subSpriteCount=dataInputStream.readByte();
								bgKinds[i][k]=subSpriteCount;
								bgTiles[i][k]=new short[subSpriteCount];
								bgFlags[i][k]=new int[subSpriteCount];
								for(int l=0; l<subSpriteCount; l++) {
									bgTiles[i][k][l]=dataInputStream.readShort();
									bgFlags[i][k][l]=dataInputStream.readShort()<<16|0x0000FFFF&dataInputStream.readShort();
								}
							}

							count=dataInputStream.readShort();
							extraCounts[i]=count;
							extraIds[i]=new short[count];
							extraTiles[i]=new short[count][];
							extraDelays[i]=new int[count][];
							for(int k=0; k<count; k++) {
								subSpriteCount=dataInputStream.readByte();
								extraIds[i][k]=subSpriteCount;
								extraTiles[i][k]=new short[subSpriteCount];
								extraDelays[i][k]=new int[subSpriteCount];
								for(int l=0; l<subSpriteCount; l++) {
									extraTiles[i][k][l]=dataInputStream.readShort();
									// Stored delays are scaled by 10, so 5 becomes 50.
									extraDelays[i][k][l]=10*dataInputStream.readShort();
								}
							}

							byte groupPartCount=dataInputStream.readByte();
							groupPartCounts[i]=groupPartCount;
							groupPartLoaded[i]=new boolean[groupPartCount];
							groupPartMasks[i]=new byte[groupPartCount][];
							groupPartTables[i]=new byte[groupPartCount];

							for(int k=0; k<groupPartCount; k++) {
								int bitCount=dataInputStream.readUnsignedShort();
								// The mask buffer uses the same layout as the bitset above: the
								// bit count at 0, then 2+(bitCount+7)/8 bytes read from offset 2.
								// For example, 2334 bits read 294 bytes into a 2338-byte array.
								byte[] parts=new byte[bitCount+4];
								writeShort(parts,0,(short)bitCount);
								dataInputStream.readFully(parts,2,2+(bitCount+7)/8);
								groupPartMasks[i][k]=parts;
								groupPartTables[i][k]=dataInputStream.readByte();
							}

							// Append the remapped tile indexes of the other group parts to each frame
							for(int k=0; k<frameCounts[i]; k++) {
								int copyIndex=0;
								int groupPartIndex;
								int copyLength=framePartCounts[i][k];
								short[] oldArray=cellTiles[i][k];
								cellTiles[i][k]=new short[copyLength*groupPartCount];
								short[] newArray=cellTiles[i][k];
								for(copyIndex=0; copyIndex<copyLength; copyIndex++) {
									newArray[copyIndex]=oldArray[copyIndex];
								}

								for(groupPartIndex=1; groupPartIndex<groupPartCount; groupPartIndex++) {
									if(groupPartTables[i][groupPartIndex]>=0) {
										short[] groupPartShorts=groupTables[groupPartTables[i][groupPartIndex]];
										for(int subIndex=0; subIndex<copyLength; ) {
											int groupPart;

											for(groupPart=0; groupPart<groupPartShorts.length;) {
												if(groupPartShorts[groupPart]==newArray[subIndex])
													break;

												groupPart++;
											}

											if(groupPart<groupPartShorts.length)
												newArray[copyIndex]=(short)groupPart;
											else
												newArray[copyIndex]=-1;

											subIndex++;
											copyIndex++;
										}
									}
								}
							}

							dataInputStream.close();
						}
					}
					catch(Exception e) {
					}

					int index2=jEnd;
					int index1=jStart;
					// Each (sprite, group part) pair is loaded only once. Later pairs naming the
					// same part are skipped.
					if(groupPartLoaded[index1][index2]) {
						continue;
					}
					groupPartLoaded[index1][index2]=true;

					// This is a bitset of 1083 resource bits: a short at 0 holds the bit count, a
					// short at 2 holds how many bits are set, and the bits start at byte 4. 4 +
					// 1083/8 rounded up = 140 bytes.
					decompressArray=new byte[140];
					writeShort(decompressArray,0,(short)1083);

					byte[] tmp=decompressArray;
					int[] resList=null;

					// Pass 0 only marks the resources still needed, then reads them as one batch.
					// Pass 1 loads each slot from them, then evicts the ones without the
					// 0x40000000 bit. A slot whose state bit (state+24) is set in flagBits is
					// skipped in both passes.
					for(int part=0; part<2; part++) {
						for(int j3=0; j3<2334; j3++) {
							if(isBitSet(groupPartMasks[index1][index2],j3)) {
								short resIndex=cellIndexes[slotTypes[j3]];
								SpriteFrame gfx=GameData.getSlot(j3,true);
								byte state=slotStates[j3];

								if((gfx.flagBits&0x00000001<<(state+24))!=0) {
									// Nothing to do while this state's bit is set.
								} else if(part==0) {
									if(gfx.data==null) {
										byte[] decompressArrayL;

										decompressArrayL=tmp;
										int byteIndex;
										byte decompressTmp;
										int n=0;
										byteIndex=4+resIndex/8;
										decompressTmp=decompressArrayL[byteIndex];
										if(!GameData.isBitSet(decompressArrayL,resIndex)) {
											// The set count goes up only when a bit is newly set,
											// so a resource shared by several slots is read once.
											decompressArrayL[byteIndex]=(byte)(decompressTmp | 0x00000001<<resIndex%8);
											n=1;
										}
										writeShort(decompressArrayL,2,(short)(GameData.readSetCount(decompressArrayL)+n));
									} else {
										gfx.load(null,state);
									}
								} else { // part 1
									byte[] vov = readResource(encodeIndex(resIndex));

									// The same swap table is applied before and after load, so
									// load sees swapped bytes and the swap is applied a second
									// time once it returns.
									if(swapTableIndexes[slotTypes[j3]]!=-1) {
										swapBytes(vov, animTables[swapTableIndexes[slotTypes[j3]]]);
									}

									gfx.load(vov, state);

									if(swapTableIndexes[slotTypes[j3]]!=-1) {
										swapBytes(vov, animTables[swapTableIndexes[slotTypes[j3]]]);
									}
								}
							}
						}
						if(part==0) {
							resList=new int[readSetCount(decompressArray)];
							for(int i2=0, r=0; r<1083;) {
								if(isBitSet(decompressArray,r)) {
									resList[i2++]=encodeIndex(r);
								}
								r++;
							}
							readResources(resList);
						} else {
							int rr=0;
							for(; rr < resList.length;) {
								if((resList[rr] & 0x40000000)==0) {
									evictCached(resList[rr]);
								}
								rr++;
							}
						}
					}
				}
			} catch(Exception e) {
			}
			spriteGroupPairs = null;
			break;
		case 3:
			byte spriteId=stageTable[currentStage*7+3];
			loadingAnimations=true;
			animSets=new SpriteFrame[(assignedArray=readIntArray(622330302+spriteId)).length];
			for(int j=0; j<assignedArray.length; j++) {
				SpriteFrame newSprite;

				newSprite=animSets[j]=new SpriteFrame();
				{
					byte[] spriteFile = loadResourceBytes(assignedArray[j]);

					// Every animation sprite is loaded for states 0 and 2. loadingAnimations stays
					// true only while this runs.
					newSprite.load(spriteFile,0);
					newSprite.load(spriteFile,2);
				}
			}
			loadingAnimations=false;
			break;
		case 4:
			spriteId=stageTable[currentStage*7+2];

			assignedArray=readIntArray(622330676);
			dataInputStream=null;
			dataInputStream=openResource(assignedArray[spriteId]);

			try {
				backgroundLayerCount=dataInputStream.readByte();
				mapUnitScale=dataInputStream.readUnsignedByte();
				tileSize=16;
				mapWidth=dataInputStream.readUnsignedShort();
				mapHeight=dataInputStream.readUnsignedShort();
				mapCellCount = mapWidth*mapHeight;
				// tileSize is fixed at 16, so a 40-tile-wide map is 640 pixels wide.
				worldWidth = mapPixelWidth = mapWidth*tileSize;
				worldHeight = mapPixelHeight = mapHeight*tileSize;

				int sectSize=dataInputStream.readUnsignedShort();

				baseTiles = tileFlags=new byte[sectSize];
				overlayTiles = tileTypes=new byte[sectSize];
				tileCollision = tileParams=new byte[sectSize];

				for(int i=0; i<sectSize; i++) {
					tileFlags[i]=dataInputStream.readByte();
					tileTypes[i]=dataInputStream.readByte();
					tileParams[i]=dataInputStream.readByte();
				}

				cellCodes=new short[backgroundLayerCount][];
				cellFlagSets = cellBytes=new byte[backgroundLayerCount][];

				short sh = 0;
				int k = 0;

				for(int i=0; i<backgroundLayerCount; i++) {
					sh=dataInputStream.readShort();
					k=0;
					short[] codes=new short[sh*3];
					byte[] bgData=new byte[dataInputStream.readShort()];
					int currentPos=0;
					// Each entry is a triple (start, length, offset into bgData). The offset is a
					// running sum, so lengths 5 and 3 give offsets 0 and 5. readTileAt walks this
					// layout.
					for(int j=0; j<codes.length; j+=3) {
						codes[j]=dataInputStream.readShort();
						codes[j+1]=dataInputStream.readShort();

						codes[j+2]=(short)currentPos;

						dataInputStream.readFully(bgData,currentPos,codes[j+1]);
						currentPos+=codes[j+1];
					}

					cellCodes[i]=codes;
					cellBytes[i]=bgData;
				}
			} catch(Exception e) {
			}
			allocateTiles(backgroundLayerCount);
			break;
		case 5:
			dataInputStream=openResource(50332560);
			try {
				short sectCount = dataInputStream.readShort();
				short[] offSet=new short[sectCount+1];
				offSet[0]=0;
				// Section offsets are running sums of the stored sizes. A zero-size section is
				// skipped and its arrays stay null.
				for(int i=0; i<sectCount; i++) {
					offSet[i+1]=(short)(offSet[i]+dataInputStream.readShort());
				}
				sectionKinds=new byte[sectCount];
				sectionGroupOffsets=new short[sectCount][];
				sectionEventIds=new byte[sectCount][];
				sectionRunOffsets=new short[sectCount][];
				sectionRunData=new byte[sectCount][];
				sectionRunValues=new short[sectCount][];
				sectionExtraOffsets=new short[sectCount][];
				sectionExtraData=new byte[sectCount][];
				short nextOff=0;
				short currOff=0;
				for(int i=0; i<sectCount; i++) {
					currOff=offSet[i];
					if(currOff>nextOff)
						dataInputStream.skip(currOff-nextOff);
					nextOff=offSet[i+1];
					if(nextOff==currOff) {
						continue;
					}
					sectionKinds[i]=dataInputStream.readByte();
					short lim = dataInputStream.readByte();

					sectionGroupOffsets[i]=new short[lim+1];
					sectionGroupOffsets[i][0] = 0;
					for(int j=0; j<lim; j++) {
						byte l = dataInputStream.readByte();

						sectionGroupOffsets[i][j+1]=(short)(sectionGroupOffsets[i][j]+l);
					}
					short groupTotal=sectionGroupOffsets[i][lim];
					sectionEventIds[i]=new byte[groupTotal];
					dataInputStream.readFully(sectionEventIds[i]);

					sectionRunOffsets[i]=new short[groupTotal+1];
					sectionExtraOffsets[i]=new short[groupTotal];
					sectionRunOffsets[i][0]=0;
					int n = 0;
					for(int j=0; j<groupTotal; j++) {
						byte b = dataInputStream.readByte();
						if(b<0) {
							sectionExtraOffsets[i][j]=(short)n;
							n+=4;
						} else {
							sectionExtraOffsets[i][j]=-1;
						}
						// The low 7 bits give a group's run count. The high bit adds 4 bytes of
						// extra data and records its offset; other groups get -1. For example,
						// bytes 0x83 and 0x02 give run offsets 0, 3, 5 and 4 extra bytes.
						sectionRunOffsets[i][j+1]=(short)(sectionRunOffsets[i][j]+(b& 127));
					}

					short runTotal=sectionRunOffsets[i][groupTotal];

					if(n>0) {
						sectionExtraData[i]=new byte[n];
						dataInputStream.readFully(sectionExtraData[i]);
					}
					sectionRunData[i]=new byte[runTotal];
					dataInputStream.readFully(sectionRunData[i]);
					sectionRunValues[i]=new short[runTotal];
					for(int j=0; j<runTotal; j++) {
						sectionRunValues[i][j]=dataInputStream.readShort();
					}
				}
				auxData=new byte[dataInputStream.readShort()];
				dataInputStream.readFully(auxData);
			}
			catch(Exception e) {
			}
			effectIds = null;
			break;

		case 6:
			try {
				for(int j=0; j<enemyIds.length; j++) {
					int enemyId=enemyIds[j];

					readString(570360099+enemyId);
				}
			}
			catch(Exception e) {
			}
			enemyIds = null;
			break;

		case 8:
			switch(gameMode) {
			case 1:
				int[] assignedN = readIntArray(622330677);
				alternateSprites=new SpriteFrame[assignedN.length];
				SpriteFrame gfx;

				for(int j = 0; j < assignedN.length; j++) {
					gfx = alternateSprites[j]=new SpriteFrame();
					{
						byte[] spriteFile = loadResourceBytes(assignedN[j]);

						gfx.load(spriteFile,0);
						gfx.load(spriteFile,2);
					}
				}
				break;
			default:
			}
			switch(gameMode) {
			case 6:
			case 2:
			case 3:
			case 4:
			case 5:
				// The array always has 6 entries. Mode 6 fills indexes 2..5, and modes 2..5 fill
				// 0..1; the rest stay null.
				modeSprites=new SpriteFrame[6];

				int boundA=0;
				int boundB=0;

				switch(gameMode) {
				case 6:
					boundA=2;
					boundB=5;
					break;
				case 2:
				case 3:
				case 4:
				case 5:
					boundA=0;
					boundB=1;
					break;
				}

				for(int pi=boundA; pi<=boundB; pi++) {
					modeSprites[pi]=new SpriteFrame();
					{
						byte[] spriteFile = loadResourceBytes(570753833+pi);

						modeSprites[pi].load(spriteFile,0);
					}
				}
				break;
			default:
			}
			break;
		case 9:
			dataInputStream=openResource(587268482+stageTable[currentStage*7+1]);
			short n = 0;
			try {
				byte umi = dataInputStream.readByte();

				n = umi;
			}
			catch(Exception e) {
				System.out.println("LevelManager.tick() : EXCEPTION : Cannot read layer count");
				e.printStackTrace();
			}

			// The & 255 turns the signed byte into a capacity of 0..255.
			int macroObjectCellSize=stageTable[currentStage*7+5]&255;
			short h = n;

			capacity = objectCapacity = macroObjectCellSize;
			segmentCount = layerCount = h;
			int n2 = 27;

			objectCount = 0;
			activeCount = 0;
			sortedCount = 0;
			comBufPos = 0;

			selectedObject = -1;
			viewScale = 256;

			layers=new Layer[objectCapacity];
			activeList=new short[objectCapacity];
			sortedList = layerWidths=new short[objectCapacity];
			comBuf = commandBuffer=new short[2*80];

			depthStarts = depthCounts=new short[layerCount+1];
			for(int i=0; i<=layerCount; i++) {
				depthCounts[i]=0;
			}

			globals=new short[n2];
			currentScriptId=-1;
			levelPhase=17;

			levelPhase=18;

			// With a 240-pixel view, this gives 30 cells across and 480 for visibleTilesWide.
			cellWidth = viewWidth >>3;
			cellHeight = viewHeight >>3;

			visibleTilesWide = viewWidth <<1;
			visibleTilesTall = viewHeight <<1;

			activeIdCount=0;
			hudBarIds=new short[10];

			// The first object is created and run before the object layers are read. The loop
			// below starts after it, so it is not initialized twice.
			int newId=addObject(0,stageTable[currentStage*7+6],0,0,0,0,0,0);

			Layer l;
			l=layers[newId];
			l.reset();
			l.init();
			runScript(newId,l);

			for(int i=0; i<n; i++) {
				int pIdx=i;
				DataInputStream umi=dataInputStream;
				{
					short objCount=0;
					try {
						objCount=umi.readShort();
						for(int j=0; j<objCount; j++) {
							int objData=0;
							boolean facingRight=false;
							objData=umi.readShort();
							// The low 14 bits are the object type. Bit 15 selects facing 1 instead
							// of 2, and bit 14 means three more shorts follow. readShort
							// sign-extends, so the 0xFFFFC000 mask keeps bit 15 visible.
							int fl=objData&0xFFFFC000;
							objData&=0x00003FFF;

							if((fl&0x00008000)!=0) {
								facingRight=true;
							} else {
								facingRight=false;
							}
							// Map units are scaled to pixels: 48 at scale 8 becomes 96. A
							// mapUnitScale of 0 throws and drops the rest of that layer's objects.
							int lx=umi.readShort()*tileSize/mapUnitScale;
							int ly=umi.readShort()*tileSize/mapUnitScale;

							short smd=0;
							short dmd=0;
							short param3=0;

							if((fl&0x00004000)!=0) {
								smd=umi.readShort();
								dmd=umi.readShort();
								param3=umi.readShort();
							}

							// These types are still read in full, so the stream stays aligned, but
							// they are never added.
							if(!(objData == 73 || objData == 74 || objData == 169 || objData == 70)) {
								addObject(pIdx,objData,lx,ly,facingRight?1:2,smd,dmd,param3);
							}
						}
					} catch(Exception e) {
					}
				}
			}

			// Initialize the remaining objects
			for(int i=newId+1; i<objectCount; i++) {
				l=layers[i];
				l.reset();
				l.init();
				runScript(i,l);
			}

			// Cells are refreshed only after every object has run its script, since maxDepth
			// depends on the resulting cellCount.
			refreshCells(true);
			drawPassCount = maxDepth = (cellCount > layerCount) ? cellCount : layerCount;
			break;
		}

		loadStep++;
	}

	/**
	 * counters must already be allocated.
	 */
	private static void resetVisits() {
		clearCounter = 0;
		for (int i = 0; i < counters.length; i++) {
			counters[i] = 0;
		}
	}

	/**
	 * Nulling these fields lets the map layer data be collected once nothing else refers to it.
	 */
	private static void releaseBuffers() {
		cellCodes = null;
		cellBytes = null;
		tileFlags = null;
		tileTypes = null;
		tileParams = null;
		System.gc();
	}

	// Finds the run holding pos by stepping from the run used last.
	private static int readTileAt(short[] offsets, byte[] tiles, int pos) {
		int lastCount = -1;

		while(true) {
			short offset = offsets[searchIndex];
			int upper = offset + offsets[searchIndex+1] - 1;

			if(pos >= offset && pos <= upper) {
				return tiles[offsets[searchIndex+2] + pos - offset] & 255;
			}

			int tableIdx = searchIndex;
			if(pos < offset && searchIndex > 0) {
				searchIndex -= 3;
			} else {
				if(pos <= upper || searchIndex >= offsets.length - 3) {
					return -1;
				}
				searchIndex += 3;
			}

			// Abort if we're not making any progress
			if(searchIndex == lastCount) {
				return -1;
			}
			lastCount = tableIdx;
		}
	}
	public static int navW;
	public static int navH;
	private static String blankText = "";
	public static byte[] byteTable;
	public static short[][] mapColsA;
	private static SpriteFrame[] frames;
	private static byte[][] cellFlagSets;
	private static byte[] tileCollision;
	public static int hitX;
	public static int hitY;
	private static int scanCount;
	private static int[] slotCounts;
	private static int chunkLength;
	private static boolean showStringIds;
	private static boolean cacheDisabled;
	private static int loadIndex;
	private static boolean loadPaused;
	private static int currentBank = -1;
	private static int blockOffset;
	private static int[] blockIds;
	private static int[] blockOffsets;
	private static Hashtable objectCache;
	private static String[] stringKeys;
	private static String[] labels;
	private static int[] archiveBanks;
	private static int[] indexTable;
	private static int selectedArchive;
	private static int[] stringRemap;
	private static SpriteFrame[] cellSprites;
	private static short[] slotIndices;
	private static byte[] typeTable;
	static int[] dynamicTable;
	private static boolean[] loadedSets;
	private static boolean[][] loadedGrid;
	private static Object[] items;
	private static int[] itemIndices;
	private static int selectedItem;

	/**
	 * Same scan as hitTestY, but cells are addressed as col * mapWidth + row, and the masks are 5
	 * and 10.
	 */
	public static boolean hitTestX(int set, int y, int x, int height, int width, int toY) {
		short[] cells = cellCodes[set];
		byte[] flagBytes = cellFlagSets[set];
		scanCount = 0;
		int col = x / tileSize;
		int cols = (x + width) / tileSize - col + 1;
		int row, rows, step, mask;
		if (toY > y) {
			row = y / tileSize;
			rows = (toY + height) / tileSize - row + 1;
			step = -mapWidth * cols + 1;
			mask = 5;
			if (row >= mapWidth) return false;
			if (row + rows > mapWidth) rows = mapWidth - row;
		} else {
			rows = (row = (y + height) / tileSize) - toY / tileSize + 1;
			step = -mapWidth * cols - 1;
			mask = 10;
			if (row < 0) return false;
			if (row - rows + 1 < 0) rows = row + 1;
		}
		int index = col * mapWidth + row;
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				int code;
				if (index >= 0 && index < mapCellCount && (code = readTileAt(cells, flagBytes, index)) >= 0 && (tileCollision[code] & mask) == mask) {
					// index % mapWidth recovers the row-axis position of the hit cell.
					hitX = index % mapWidth * tileSize;
					hitX = toY > y ? hitX - height - 1 : hitX + tileSize;
					return true;
				}
				index += mapWidth;
			}
			index += step;
		}
		return false;
	}

	/**
	 * Scans tiles in the direction of travel from y toward toY, needing both bits of mask in
	 * tileCollision: 3 moving down, 12 moving up. Cells outside the map or with a negative code
	 * are skipped.
	 */
	public static boolean hitTestY(int set, int x, int y, int width, int height, int toY) {
		short[] cells = cellCodes[set];
		byte[] flagBytes = cellFlagSets[set];
		scanCount = 0;
		int col = x / tileSize;
		int cols = (x + width) / tileSize - col + 1;
		int row, rows, step, mask;
		if (toY > y) {
			row = y / tileSize;
			rows = (toY + height) / tileSize - row + 1;
			// Moves back from the last scanned column to the first column of the next row, which
			// is below or above depending on direction.
			step = mapWidth - cols;
			mask = 3;
			if (row >= mapHeight) return false;
			if (row + rows > mapHeight) rows = mapHeight - row;
		} else {
			rows = (row = (y + height) / tileSize) - toY / tileSize + 1;
			step = -mapWidth - cols;
			mask = 12;
			if (row < 0) return false;
			if (row - rows + 1 < 0) rows = row + 1;
		}
		int index = row * mapWidth + col;
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				int code;
				if (index >= 0 && index < mapCellCount && (code = readTileAt(cells, flagBytes, index)) >= 0 && (tileCollision[code] & mask) == mask) {
					hitY = index / mapWidth * tileSize;
					// Places the box just above the tile, or just below it. With tileSize 16, row
					// 5 and height 10, moving down gives 80 - 10 - 1 = 69.
					hitY = toY > y ? hitY - height - 1 : hitY + tileSize;
					return true;
				}
				index++;
			}
			index += step;
		}
		return false;
	}

	private static int packFlags(boolean[] flagList) {
		int length = flagList.length;
		int result = 0;
		for (int i = 0; i < length; i++) {
			int bit = bitMasks[i];
			if (flagList[i]) result |= bit;
		}
		return result;
	}

	/**
	 * For example, 3 gives 7, and 32 or more gives -1.
	 */
	private static int lowBitMask(int bits) {
		int n = bits;
		int mask = 1;
		for (int i = 0; i < n; i++) mask <<= 1;
		return mask - 1;
	}

	/**
	 * Stage 0 needs slotCounts[0] of at least 4 because it writes frame[5]. Only the first 32
	 * names can be chosen by the mask in ints[1]. Stage 3 writes the chosen name's original index
	 * back into ints[3].
	 */
	private static Object[] dispatchRecord(int tag, int stage, Object[] input, Object[] output) {
		switch (stage) {
			case 0: {
				int size = 2 + slotCounts[0];
				int count = size;
				Object[] src = input;
				Object[] copy = new Object[count];
				System.arraycopy(src, 0, copy, 0, 2);
				Object[] frame = copy;
				copy[5] = input[2];
				int[] ints;
				ints = (int[])frame[1];
				String[] names;
				String[] headings;
				names = (String[])lookupRecord(0, 0, frame);
				headings = (String[])lookupRecord(0, 1, frame);
				frame[3] = names;
				frame[4] = headings;
				int bits = ints[1];
				String[] list = names;
				String first = headings == null ? null : headings[0];
				String second = headings == null ? null : headings[1];
				beginScreen(1);
				int mask = bits;
				int limit = Math.min(list.length, 32);
				int matched = 0;
				for (int i = 0; i < limit; i++) {
					int bit = bitMasks[i];
					if ((mask & bit) == bit) matched++;
				}
				Object[] picked = new Object[matched];
				int[] pickedIdx = new int[matched];
				int out = 0;
				for (int i = 0; i < limit; i++) {
					int bit = bitMasks[i];
					if ((mask & bit) == bit) {
						picked[out] = list[i];
						pickedIdx[out++] = i;
					}
				}
				items = picked;
				itemIndices = pickedIdx;
				selectedItem = 0;
				setTextSources(first, second);
				buildContent();
				int idx;
				// If ints[3] is not among the listed indices, idx ends at itemIndices.length.
				for (idx = 0; idx < itemIndices.length && ints[3] != itemIndices[idx]; idx++);
				selectItem(idx);
				output = frame;
				break;
			}
			case 1: {
				if (output != null) output[2] = input[0];
				int[] vals;
				setBox((vals = (int[])input[0])[0], vals[1], vals[2], vals[3], vals[4]);
				break;
			}
			case 2: paintScreen((Graphics)input[0]); break;
			case 3: ((int[])output[1])[3] = itemIndices[selectedItem]; break;
		}
		return output;
	}

	/**
	 * left must hold at least 41 + right.length bytes. Applying the swap twice restores both
	 * arrays.
	 */
	private static void swapBytes(byte[] left, byte[] right) {
		for (int i = 0; i < right.length; i++) {
			byte tmp = left[i + 41];
			left[i + 41] = right[i];
			right[i] = tmp;
		}
	}

	private static void loadIndexTable() {
		objectCache = new Hashtable();
		try {
			DataInputStream stream;
			indexTable = new int[(stream = openResource(538444598)).readInt()];
			for (int i = 0; i < indexTable.length; i++) indexTable[i] = stream.readInt();
			int count;
			languages = stringKeys = new String[count = stream.readUnsignedByte()];
			labels = new String[count];
			menuItemIds = archiveBanks = new int[count];
			for (int i = 0; i < count; i++) {
				stringKeys[i] = stream.readUTF();
				labels[i] = stream.readUTF();
				archiveBanks[i] = stream.readInt();
			}
			closeStream();
		} catch (IOException e) {}
	}

	private static void selectArchive(String name) {
		selectedArchive = 0;
		// "multi" selects -1. An unknown name falls back to archive 0. The cache is cleared
		// because bank 255 ids resolve per archive.
		if (!"multi".equals(name)) {
			for (int i = 0; i < stringKeys.length; i++) {
				if (stringKeys[i].equals(name)) {
					selectedArchive = i;
					break;
				}
			}
		} else {
			selectedArchive = -1;
		}
		objectCache.clear();
	}

	public static byte[] readResource(int id) {
		if ((id & 0x1f000000) == 100663296) id = indexTable[id & 0x7fff];
		byte[] data = null;
		Integer key = new Integer(id);
		// Ids of type 0x01000000 are never served from the cache.
		if ((id & 0x1f000000) != 16777216) data = (byte[])objectCache.get(key);
		DataInputStream stream;
		if (data == null && (stream = openResource(id)) != null) {
			try {
				// An archive entry is read for exactly its length and the stream stays open for
				// later entries of that bank. A standalone file is read to its end and closed.
				if (chunkLength >= 0) {
					int length = chunkLength;
					DataInputStream src = stream;
					byte[] buf = new byte[length];
					src.readFully(buf);
					data = buf;
				} else {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					int n;
					while ((n = stream.read(readBuffer)) != -1) out.write(readBuffer, 0, n);
					data = out.toByteArray();
					out.close();
					closeStream();
				}
				if (data != null && !cacheDisabled) objectCache.put(key, data);
			} catch (IOException e) {}
		}
		// With caching off, even a previously cached copy is dropped after this read.
		if (cacheDisabled) objectCache.remove(key);
		return data;
	}

	/**
	 * A type of 0x06000000 in the id's 0x1f000000 bits redirects through indexTable. Ids with bit
	 * 0x20000000 name entry (id & 0x7fff) in bank (id >>> 16 & 0xff), and bank 255 means the
	 * selected archive's bank. Any other id opens the whole file named by its low 15 bits.
	 */
	public static DataInputStream openResource(int id) {
		try {
			if ((id & 0x1f000000) == 100663296) id = indexTable[id & 0x7fff];
			chunkLength = -1;
			if ((id & 0x20000000) != 0) {
				int bank = id >>> 16 & 0xff;
				int index = id & 0x7fff;
				if (bank == 255) bank = archiveBanks[selectedArchive] & 0x7fff;
				if (bank != currentBank) seekBlock(bank, true);
				int j;
				for (j = 0; j < blockIds.length && (blockIds[j] & 0x7fff) != index; j++);
				int start = blockOffsets[j];
				int len = blockOffsets[j + 1] - start;
				// The stream only moves forward, so an entry behind the current position needs the
				// file reopened. The entry's index must be in the bank table.
				if (start < blockOffset) seekBlock(bank, true);
				int skip;
				if ((skip = start - blockOffset) > 0) archiveStream.skip(skip);
				// blockOffset now points past this entry, which lets the next entry in the same
				// bank be reached by skipping.
				blockOffset += skip + len;
				chunkLength = len;
			} else {
				seekBlock(id & 0x7fff, false);
			}
		} catch (IOException e) {}
		return archiveStream;
	}

	/**
	 * Reopens the bank file, and when readTable is set reads its header so that blockOffset ends
	 * up at the first data byte. Header size for 3 narrow entries with listed ids is 4 + 6 + 4 + 6
	 * = 20 bytes.
	 */
	private static void seekBlock(int bank, boolean readTable) {
		try {
			closeStream();
			currentBank = bank;
			String path = new StringBuffer().append("/").append(Integer.toHexString(bank & 0x7fff)).toString();
			archiveStream = new DataInputStream(GameData.class.getResourceAsStream(path));
			if (readTable) {
				int header, fixedRun, wideOffsets;
				fixedRun = ((header = archiveStream.readUnsignedShort()) & 0x8000) != 0 ? 1 : 0;
				wideOffsets = (header & 0x4000) != 0 ? 1 : 0;
				int count;
				blockIds = new int[count = archiveStream.readUnsignedShort()];
				blockOffsets = new int[count + 1];
				blockOffset = 4 + (count << 1) + 4;
				if (wideOffsets != 0 ) blockOffset += count << 1;
				int base = 0;
				if (fixedRun != 0 ) {
					base = archiveStream.readUnsignedShort();
					blockOffset += 2;
				}
				for (int k = 0; k < count; k++) {
					if (fixedRun != 0)
						blockIds[k] = base + k;
					else {
						blockIds[k] = archiveStream.readUnsignedShort();
						blockOffset += 2;
					}
					blockIds[k] |= currentBank << 16 | 0x20000000;
					blockOffsets[k] = wideOffsets != 0 ? archiveStream.readInt() : archiveStream.readUnsignedShort();
				}
				blockOffsets[count] = archiveStream.readInt();
			}
		} catch (IOException e) {}
	}

	private static void closeStream() {
		try {
			if (archiveStream != null) archiveStream.close();
		} catch (IOException e) {}
		archiveStream = null;
		// Clearing the bank and position makes the next archived open start from a fresh file.
		currentBank = -1;
		blockOffset = 0;
	}

	/**
	 * Ids 0 and 32767 return null, as does any read or decode failure. altTextEnabled remaps the
	 * id through (from, to) pairs first.
	 */
	private static String readString(int id) {
		if (altTextEnabled) {
			for (int i = 0; i < stringRemap.length; i += 2) {
				if (stringRemap[i] == id) {
					id = stringRemap[i + 1];
					break;
				}
			}
		}
		if (showStringIds && (id & 0x20000000) != 0 && (id >> 16 & 0xff) == 255) return String.valueOf(id);
		if (id != 0 && id != 32767) {
			try {
				Integer key = new Integer(id);
				Object cached;
				// Bytes and text share cache keys, so only a cached String is returned here.
				if ((cached = objectCache.get(key)) instanceof String) return (String)objectCache.get(key);
				String text = new String(readResource(id), "UTF-8");
				if (cacheDisabled) objectCache.remove(key);
				else objectCache.put(key, text);
				return text;
			} catch (Exception e) {}
		}
		return null;
	}

	/**
	 * Type 0x05000000 holds an unsigned short count followed by that many ints. Type 0x08000000
	 * lists the flagged ids of a bank's table. Any other id comes back as a one-element array.
	 */
	private static int[] readIntArray(int id) {
		if ((id & 0x1f000000) == 83886080) {
			try {
				DataInputStream stream;
				int[] values = new int[(stream = openResource(id)).readUnsignedShort()];
				for (int i = 0; i < values.length; i++) values[i] = stream.readInt();
				closeStream();
				return values;
			} catch (IOException e) {}
		}
		if ((id & 0x1f000000) == 134217728) {
			seekBlock(id, true);
			int[] values = new int[blockIds.length];
			System.arraycopy(blockIds, 0, values, 0, blockIds.length);
			closeStream();
			return values;
		}
		return new int[] {id};
	}

	private static byte[][] readResources(int[] ids) {
		byte[][] result = new byte[ids.length][];
		loadIndex = 0;
		// loadIndex shows progress to other threads. While loadPaused is set, the loop polls every
		// 100 ms before the next read.
		while (loadIndex < ids.length) {
			while (loadPaused) {
				long pause = 100L;
				try {
					Thread.sleep(pause);
				} catch (InterruptedException e) {}
			}
			result[loadIndex] = readResource(ids[loadIndex]);
			loadIndex++;
		}
		return result;
	}

	public static void evictCached(int id) {
		objectCache.remove(new Integer(id));
	}

	public static boolean hasLoadedFlags() {
		if (loadedSets != null) return true;
		return false;
	}

	public static boolean hasFrames(int set, int index) {
		if (loadedSets[set]) return loadedGrid[set][index];
		return false;
	}

	static boolean isHandle(int id) {
		if (id < 2334) return true;
		return false;
	}

	static boolean isHighlightable(int id) {
		if ((id >= 2334 ? 1 : 0) != 0 && dynamicTable[id - 2334] == -1) return true;
		return false;
	}

	private static void setSlot(int index, SpriteFrame sprite) {
		cellSprites[slotIndices[index]] = sprite;
	}

	static SpriteFrame getSlot(int index, boolean create) {
		SpriteFrame sprite = cellSprites[slotIndices[index]];
		if (create && sprite == null) {
			sprite = new SpriteFrame();
			setSlot(index, sprite);
		}
		return sprite;
	}

	static byte getHandleFlags(int index) {
		return typeTable[index];
	}

	/**
	 * frameDelays act as bucket sizes. With {4, 6} and index 5, the result is 571016127 + (1 <<
	 * 16) + 5. The index must be smaller than their sum.
	 */
	private static int encodeIndex(int index) {
		int n = 0;
		for (int rem = index; rem >= frameDelays[n]; rem -= frameDelays[n], n++);
		return 571016127 + (n << 16) + index;
	}

	/**
	 * Bit 2 passes unchanged, and bits 1 and 0 come from the value shifted by key >> 2, then the
	 * result is XORed with key. With key 4 and value 1 the result is 4 ^ 2 = 6.
	 */
	public static int computeFlags(int value, int key) {
		return key ^ (value & 4 | value << (key >> 2) & 2 | value >> (key >> 2) & 1);
	}
    private static int demoSlots;
    private static int footerHeight;
    private static int recordCount;
    private static int[] itemTextIds;
    private static byte[] recordData;
    private static int[] menuItemIds;
    private static int confirmState;
    private static int cancelState;
    private static String returnScreen;
    private static String pushArg;
    private static int[] stateStack;
    private static int stackTop;
    private static int splashEndX;
    private static int splashStartY;
    private static int splashStep;
    private static int splashCenterX;
    private static int splashCenterY;
    private static SpriteFrame[] splashFrames;
    private static int splashFrameIndex;
    private static String splashText;
    private static int blinkTimer;
    private static boolean menuMusicPlaying;
    private static boolean menuBusy;
    private static byte scrollLine;
    private static SpriteFrame customView;
    private static int displayTime;
    private static ScriptTrigger leftIcon;
    private static ScriptTrigger rightIcon;
    public static String helpLabel;
    private static SpriteFrame leftArrow;
    private static SpriteFrame downArrow;
    private static SpriteFrame rightArrow;
    private static SpriteFrame upArrow;

    /**
     * Switches screens in three steps: tear down screenState, remap the requested state (pop,
     * confirm redirects, splash stepping), then build the result. screenState still holds the old
     * screen until the very end, so the teardown and the builders can see where the switch came
     * from.
     */
    private static void setState(int state) {
        clearAllKeys();
        int selectedItem = 0;
        // Leave the current screen
        switch (screenState) {
            case 23:
                try {
                    // The settings record is always 512 bytes. writeBoolean adds 1 byte, so the
                    // loop adds 511 zeros. If the stream were already 512 bytes or more, padding
                    // would start at 0 or below and nothing would be added. A failed write is
                    // ignored and the switch carries on.
                    ByteArrayOutputStream stream = new ByteArrayOutputStream(512);
                    DataOutputStream dataStream = new DataOutputStream(stream);
                    dataStream.writeBoolean(AudioBase.vibrationOn);
                    // Pad the settings record to a fixed size
                    int padding = 512 - stream.size();
                    while (padding-- > 0) {
                        stream.write(0);
                    }
                    stream.close();
                    writeRecord(0, 1, stream.toByteArray());
                } catch (IOException ex) {
                }
                break;
            case 27:
                removeItem(helpLabel);
                break;
            // Leaving the confirm screen drops its label and resets confirmState/cancelState to 0
            // and 1. Case 6 and the "push" path set their own values before redirecting to 31.
            case 31:
                commandLabels[0] = null;
                confirmState = 0;
                cancelState = 1;
                break;
            default:
                break;
        }
        int labelFlags = 0;
        switch (state) {
            case 1:
                {
                    // Stack entry: low 16 bits hold the state, high 16 bits the selected item
                    int entry = stateStack[--stackTop];
                    state = entry & 0xffff;
                    selectedItem = entry >>> 16;
                    break;
                }
            // Case 6 reuses the generic yes/no screen 31 and puts 7 and 8 in
            // confirmState/cancelState.
            case 6:
                confirmState = 7;
                cancelState = 8;
                commandLabels[0] = readString(570360690);
                state = 31;
                break;
            // Each entry into state 14 advances one frame. After the last frame the array is
            // released and the switch goes to 17, so the state 14 builder finds focusSprite null
            // and builds nothing. splashFrames must already exist, as created in case 9.
            case 14:
                if (splashFrameIndex < splashFrames.length) {
                    focusSprite = splashFrames[splashFrameIndex];
                    splashFrameIndex++;
                    break;
                }
                splashFrames = null;
                splashFrameIndex = 0;
                focusSprite = null;
                state = 17;
                break;
            case 24:
                // Visits and progress are reset only while flags[2] is clear. Either way the
                // switch then pops back through state 1.
                if (!flags[2]) {
                    resetVisits();
                    saveCounters();
                }
                state = 1;
                break;
            case 36:
                // Only the "push" command goes through a confirmation, and it keeps commandArg in
                // pushArg. Any other command goes straight to 37.
                if ("push".equals(command)) {
                    purchaseUrl = pushArg = commandArg;
                    commandLabels[0] = readString(570360677);
                    confirmState = 38;
                    state = 31;
                    break;
                }
                state = 37;
                break;
            default:
                break;
        }
        // States of 100 and above are not menu screens. Entering any of them empties the back
        // stack and clears pausePending.
        if (state >= 100) {
            stackTop = 0;
            GameData.pausePending = false;
            // A sound still pending from screen 103 is requested again on the way out, carrying
            // the saved busy flag.
            if (screenState == 103 && currentMusic > -1) {
                requestSound(AudioBase.musicIds[currentMusic], busy);
            }
            switch (state) {
                case 100:
                    screenReady = false;
                    break;
                case 101:
                    setInputLocked(false);
                    updateLabels(8);
                    GameData.elapsedTotal = 0;
                    GameData.frameCounter = 4;
                    GameData.averageFrameTime = 77;
                    break;
                case 103:
                    clearPending();
                    AudioBase.stopAll();
                    menuMusicPlaying = false;
                    currentMusic = -1;
                    busy = false;
                    updateLabels(0);
                    blinkIndex = 0;
                    blinkTimer = 0;
                    startThread(4);
                    break;
                default:
                    break;
            }
        } else {
            // Build the new screen
            switch (state) {
                case 4:
                    {
                        buildMenu(centerX, halfBufferHeight, 0, 0, 240);
                        listeners = dispatchRecord(0, 0, new Object[]{menuItemIds, new int[]{lowBitMask(menuItemIds.length), lowBitMask(menuItemIds.length), -1, selectedItem}, null}, null);
                        labelFlags = 1;
                        break;
                    }
                case 9:
                    {
                        screenReady = false;
                        int height = background.getHeight();
                        (splashFrames = new SpriteFrame[3])[0] = new SpriteFrame(background, 0, 60, height);
                        splashFrames[1] = new SpriteFrame(background, 0, 79, height);
                        splashFrames[2] = background;
                        splashStep = 0;
                        // The addition is done before the shift: (screenWidth + width) / 2. With a
                        // 240-wide screen and a 200-wide background, splashEndX is 220 and
                        // splashCenterX is 20.
                        splashEndX = screenWidth + background.getWidth() >> 1;
                        splashStartY = (screenHeight - height) / 2;
                        splashCenterX = (screenWidth - background.getWidth()) / 2;
                        splashCenterY = splashStartY;
                        requestSound(184549632, false);
                        break;
                    }
                case 10:
                    {
                        splashStep = 0;
                        imageX = splashCenterX;
                        imageY = splashCenterY;
                        startTimer(1, 250);
                        // Mirrors the 250 ms timer just started.
                        timerIntervals[1] = 250;
                        break;
                    }
                case 11:
                    focusSprite = background;
                    startTimer(1, 800);
                    break;
                case 12:
                    {
                        // The text box sits below the background, one text line lower plus 10
                        // pixels.
                        setBox(centerX, splashCenterY + background.getHeight() + font.getHeight() + 10, background.getWidth(), 10, 16);
                        String text = splashText;
                        beginScreen(TYPE_PROGRESS_BAR);
                        displayTime = 0;
                        setTextSources(text, null);
                        buildContent();
                        startThread(0);
                        break;
                    }
                case 13:
                    splashStep = 0;
                    screenReady = false;
                    startTimer(1, 1000);
                    clearPending();
                    AudioBase.stopAll();
                    AudioBase.play(184549632);
                    menuMusicPlaying = true;
                    requestSound(184549634, false);
                    break;
                case 14:
                    if (focusSprite != null) {
                        setBox(centerX, halfBufferHeight, 0, 0, 240);
                        SpriteFrame frame = focusSprite;
                        beginScreen(TYPE_SPRITE_VIEW);
                        customView = frame;
                        displayTime = 3000;
                        buildContent();
                    }
                    break;
                case 18:
                    {
                        removeItem("In-game");
                        menuBusy = false;
                        phase = -1;
                        // Layout used by most menus: top at 220 and height of screen minus 220,
                        // half the footer and 5. A 320-high screen with a 20-pixel footer gives
                        // 320 - 220 - 10 - 5 = 85.
                        buildMenu(centerX, 220, screenWidth - 10, screenHeight - 220 - (footerHeight >> 1) - 5, 16);
                        // With flags[2] set, selection starts at index 3. A restored selection of
                        // 0 is treated the same way.
                        if (flags[2] && selectedItem == 0) {
                            selectedItem = 3;
                        }
                        // Flag order matches the twelve item ids below. Entry 10 has id 0 and is
                        // always disabled.
                        int enabled = packFlags(new boolean[]{flags[2], false, clearCounter > 0 && !flags[2], true, counters[0] > 0 || flags[2],
                                counters[7] > 0 && !flags[2], flags[0], true, true, true, false, true});
                        listeners = dispatchRecord(0, 0,
                                new Object[]{new int[]{-3, 570360159, 570360148, 570360149, 570360151, 570360150,
                                570360712, 570360691, 570360683, 570360697, 0, 570360688}, new int[]{enabled, enabled, -2, selectedItem},
                                new int[]{32767, 32767}}, null);
                        // The main menu is a root screen, so the pending push argument and the
                        // back stack are cleared.
                        pushArg = null;
                        labelFlags = 17;
                        stackTop = 0;
                        // Music is requested only if it isn't already marked playing, so returning
                        // to this menu doesn't restart it.
                        if (!menuMusicPlaying) {
                            requestSound(184549634, false);
                            menuMusicPlaying = true;
                        }
                        break;
                    }
                case 23:
                    showPrompt(-5, selectedItem);
                    labelFlags = 4;
                    break;
                case 25:
                    {
                        buildMenu(centerX, 220 + font.getHeight(), screenWidth - 10, screenHeight - 220 - (footerHeight >> 1) - 5 - font.getHeight(), 16);
                        String message;
                        // The text depends on the screen being left. Arriving from 30 shows a
                        // gameMode-specific message, with the last id as the fallback. Any other
                        // origin gets the softkey template.
                        if (screenState != 30) {
                            message = formatMessage(readString(570360714), new String[]{pauseSoftkeyText});
                        } else {
                            switch (gameMode) {
                                case 0:
                                    message = readString(570360641);
                                    break;
                                case 1:
                                    message = readString(570360652);
                                    break;
                                case 2:
                                    message = readString(570360689);
                                    break;
                                case 3:
                                    message = readString(570360644);
                                    break;
                                case 4:
                                    message = readString(570360727);
                                    break;
                                case 5:
                                    message = readString(570360646);
                                    break;
                                case 6:
                                    message = readString(570360718);
                                    break;
                                default:
                                    message = readString(570360686);
                                    break;
                            }
                        }
                        showMessage(message, readString(570360683));
                        break;
                    }
                case 26:
                    {
                        buildMenu(centerX, 220 + font.getHeight(), screenWidth - 10, screenHeight - 220 - (footerHeight >> 1) - 5 - font.getHeight(), 16);
                        String message = formatMessage(readString(570360737),
                                new String[]{"Family Guy Uncensored", midletVersion, readString(570360669), readString(570360649), readString(570360637),
                                "$Name: FAMGUY_20090320-1435_J $"});
                        showMessage(message, readString(570360697));
                        break;
                    }
                case 27:
                    {
                        stageIndex = categoryIndex;
                        // 70 pixels are kept free for the two 35-pixel icons at the sides. Each
                        // icon is centred vertically in the box: (boxHeight - 35) >> 1, so a box
                        // 95 high puts it 30 below boxY.
                        buildMenu(centerX, 220 + font.getHeight(), screenWidth - 10 - 70, screenHeight - 220 - (footerHeight >> 1) - 5 - font.getHeight(), 16);
                        leftIcon = ScriptTrigger.create(0, boxY + (boxHeight - 35 >> 1), 35, 35);
                        rightIcon = ScriptTrigger.create(screenWidth - 35, boxY + (boxHeight - 35 >> 1), 35, 35);
                        ScriptTrigger.setKindAndValue(leftIcon, 0, 64);
                        ScriptTrigger.setKindAndValue(rightIcon, 0, 32);
                        // Registered under helpLabel. Leaving screen 27 removes it again.
                        registerItem(helpLabel, new Object[]{leftIcon, rightIcon});
                        activateItem(helpLabel);
                        if (flags[2]) {
                            int arrowHeight = 4;
                            if (downArrow != null) {
                                arrowHeight = downArrow.getHeight();
                            }
                            // The addition is done before the shift: width is screenWidth - 2 *
                            // (arrowHeight + 4). The default arrow height of 4 on a 240-wide
                            // screen gives 224.
                            buildMenu(centerX, 220 + font.getHeight(), screenWidth - (arrowHeight + 3 + 1 << 1), screenHeight - 220 - (footerHeight >> 1) - 5 - font.getHeight(), 16);
                            showMessage(readString(570360185 + categoryIndex), readString(itemTextIds[categoryIndex]));
                            labelFlags = 2;
                            break;
                        }
                        // The addition is done before the shift, so n items give n + 1 low bits.
                        // For example, 3 gives 15. A count of 0 yields an empty list, and a
                        // negative count makes the array allocation throw.
                        int mask = (1 << counters[categoryIndex] + 1) - 1;
                        int[] items = new int[counters[categoryIndex]];
                        for (int i = 0; i < counters[categoryIndex]; i++) {
                            items[i] = 570360160;
                        }
                        listeners = dispatchRecord(0, 0, new Object[]{items, new int[]{mask, mask, 1, levelCursor}, new int[]{itemTextIds[categoryIndex], 32767}}, null);
                        labelFlags = 3;
                        break;
                    }
                case 28:
                    selectionImage = null;
                    leftArrow = null;
                    rightArrow = null;
                    upArrow = null;
                    stackTop = 0;
                    latchedKeys = 0;
                    break;
                case 30:
                    {
                        clearPending();
                        AudioBase.stopAll();
                        deactivateItem("In-game");
                        buildMenu(centerX, 220 + font.getHeight(), screenWidth - 10, screenHeight - 220 - (footerHeight >> 1) - 5 - font.getHeight(), 16);
                        int enabled = packFlags(new boolean[]{true, true, cheatsEnabled, true, true, true});
                        listeners = dispatchRecord(0, 0,
                                new Object[]{new int[]{570360706, 570360694, 570360161, 570360691, 570360683, 570360665},
                                new int[]{enabled, enabled, -3, selectedItem}, new int[]{570360721, 32767}}, null);
                        labelFlags = 3;
                        break;
                    }
                case 31:
                    {
                        // A label of the form "title|detail" is shown on two lines
                        String label;
                        String title = label = commandLabels[0];
                        String detail = null;
                        int separator;
                        // 124 is '|'. Only the first '|' splits, so the detail keeps any later
                        // ones. A null label leaves both parts null.
                        if (label != null && (separator = label.indexOf(124)) != -1) {
                            title = label.substring(0, separator);
                            detail = label.substring(separator + 1);
                        }
                        commandLabels[1] = title;
                        commandLabels[2] = detail;
                        int yesLabel = 570360699;
                        int noLabel = 570360731;
                        // The menu moves down an extra line only when a detail line exists.
                        int detailHeight = commandLabels[2] == null ? 0 : font.getHeight();
                        // Without frameSprite, a compact centred box a third of the screen wide is
                        // used.
                        if (selectionImage == null) {
                            buildMenu(centerX, halfBufferHeight, screenWidth / 3, 0, 176);
                        } else {
                            buildMenu(centerX, 220 + font.getHeight() + detailHeight, screenWidth - 10, screenHeight - 220 - (footerHeight >> 1) - 5, 16);
                        }
                        // Mask 3 enables both yes and no.
                        listeners = dispatchRecord(0, 0, new Object[]{new int[]{yesLabel, noLabel}, new int[]{3, 3, -6, selectedItem}, new int[]{-1, -2}},
                                null);
                        labelFlags = 1;
                        break;
                    }
                case 32:
                    {
                        // The time limit is in milliseconds and is shown in whole seconds,
                        // truncated: 90500 shows as 90.
                        String[] values = {String.valueOf(demoPlaysLeft), String.valueOf(demoTimeLimit / 1000)};
                        String message = formatMessage(replaceAll(demoInfoText, "|", "\n"), values);
                        buildMenu(centerX, 220 + font.getHeight(), screenWidth - 10, screenHeight - 220 - (footerHeight >> 1) - 5 - font.getHeight(), 16);
                        showMessage(message, null);
                        labelFlags = 3;
                        break;
                    }
                case 33:
                case 34:
                    {
                        scrollLine = 0;
                        String message = replaceAll(titleText, "|", "\n");
                        labelFlags = 3;
                        // Screen 34 is screen 33 with softkey flags 17 instead of 3.
                        if (state == 34) {
                            labelFlags = 17;
                        }
                        buildMenu(centerX, 220 + font.getHeight(), screenWidth - 10, screenHeight - 220 - (footerHeight >> 1) - 5 - font.getHeight(), 16);
                        showMessage(message, commandLabels[3]);
                        stackTop = 0;
                        break;
                    }
                case 35:
                    {
                        clearPending();
                        AudioBase.stopAll();
                        scrollLine = 0;
                        String message = replaceAll(returnScreen, "|", "\n");
                        // Command "0" gets flags 16, and anything else gets 17.
                        if ("0".equals(command)) {
                            labelFlags = 16;
                        } else {
                            labelFlags = 17;
                        }
                        buildMenu(centerX, 220 + font.getHeight(), screenWidth - 10, screenHeight - 220 - (footerHeight >> 1) - 5 - font.getHeight(), 16);
                        showMessage(message, commandLabels[3]);
                        stackTop = 0;
                        break;
                    }
                case 37:
                    {
                        String template = replaceAll(readString(570360682), "|", "\n");
                        String message = replaceAll(template, "%0s", pushArg);
                        buildMenu(centerX, 220 + font.getHeight(), screenWidth - 10, screenHeight - 220 - (footerHeight >> 1) - 5 - font.getHeight(), 16);
                        showMessage(message, null);
                        break;
                    }
                case 38:
                case 40:
                    screenReady = false;
                    stackTop = 0;
                    break;
                case 41:
                    {
                        buildMenu(centerX, 220 + font.getHeight(), screenWidth - 10, screenHeight - 220 - (footerHeight >> 1) - 5 - font.getHeight(), 16);
                        if (resultType == 1) {
                            labelFlags = 17;
                        } else {
                            labelFlags = 1;
                        }
                        String message = readString(resultTextId);
                        // Type 2 appends one extra line to the message.
                        if (resultType == 2) {
                            message = new StringBuffer().append(message).append("\n").append(readString(570360158)).toString();
                        }
                        showMessage(message, readString(resultTitleId));
                        break;
                    }
                case 42:
                    {
                        buildMenu(centerX, 220 + font.getHeight(), screenWidth - 10, screenHeight - 220 - (footerHeight >> 1) - 5 - font.getHeight(), 16);
                        int count = recordCount;
                        // Items up to and including the terminating entry
                        int itemCount = 0;
                        for (int i = 0; i < count; i++) {
                            itemCount++;
                            if (itemTextIds[recordData[i * 7]] == 570360098) {
                                break;
                            }
                        }
                        int[] items = new int[itemCount];
                        for (int i = 0; i < itemCount; i++) {
                            items[i] = itemTextIds[recordData[i * 7]];
                            if (items[i] == 570360098) {
                                break;
                            }
                        }
                        // One enabled bit per item: 4 items give 15.
                        int mask = (1 << itemCount) - 1;
                        listeners = dispatchRecord(0, 0, new Object[]{items, new int[]{mask, mask, 1, selectedItem}, new int[]{570360151, 32767}}, null);
                        labelFlags = 3;
                        break;
                    }
                case 43:
                    {
                        buildMenu(centerX, 220 + font.getHeight(), screenWidth - 10, screenHeight - 220 - (footerHeight >> 1) - 5 - font.getHeight(), 16);
                        // counters[7] to counters[15] enable items itemTextIds[7] to
                        // itemTextIds[15], in the same order.
                        int enabled = packFlags(new boolean[]{counters[7] > 0, counters[8] > 0, counters[9] > 0, counters[10] > 0, counters[11] > 0,
                                counters[12] > 0, counters[13] > 0, counters[14] > 0, counters[15] > 0});
                        int[] items = new int[9];
                        for (int i = 0; i < items.length; i++) {
                            items[i] = itemTextIds[i + 7];
                        }
                        listeners = dispatchRecord(0, 0, new Object[]{items, new int[]{enabled, enabled, 1, levelCursor}, new int[]{570360150, 32767}}, null);
                        labelFlags = 3;
                        break;
                    }
                case 44:
                    blinkIndex = 0;
                    blinkTimer = 0;
                    startThread(5);
                    break;
                // States 45 and 46 set 3 and fall through. 47 then replaces it with 2, and 48 and
                // 49 with 16. Only 47 to 49 build a message box, while all five wrap their text.
                case 45:
                case 46:
                    labelFlags = 3;
                case 47:
                case 48:
                case 49:
                    {
                        if (state == 48 || state == 49) {
                            labelFlags = 16;
                        } else if (state == 47) {
                            labelFlags = 2;
                        }
                        String text = null;
                        if (state == 46) {
                            text = apPhoneNumberText;
                        } else if (state == 49 || state == 48 || state == 47) {
                            if (state == 49) {
                                text = apPhoneNumberFail;
                            } else if (state == 48) {
                                text = apPhoneNumberSucceed;
                            } else if (state == 47) {
                                text = apPhoneNumberError;
                            }
                            buildMenu(centerX, 220 + font.getHeight(), screenWidth - 10, screenHeight - 220 - (footerHeight >> 1) - 5 - font.getHeight(), 16);
                            showMessage(text, commandLabels[3]);
                            stackTop = 0;
                        } else if (state == 45) {
                            text = apUpgradeOptionsText;
                        }
                        char[][] lines;
                        // Wrapped to five sixths of the screen width, 200 pixels on a 240-wide
                        // screen. wrap returns text, line starts and line lengths, in that order.
                        textChars = (lines = font.wrap(text, screenWidth * 5 / 6))[0];
                        lineStarts = lines[1];
                        lineLengths = lines[2];
                        break;
                    }
                default:
                    break;
            }
            // Any screen reached with entries still on the stack also gets the back label bit 2.
            if (stackTop > 0) {
                labelFlags |= 2;
            }
            updateLabels(labelFlags);
            // The new screen is always drawn in full.
            dirty = true;
            needsFullRedraw = true;
        }
        // A state of 1 here means "go back". Case 24 sets it, as does a popped entry that was
        // itself 1. The recursive call pops the stack and restores both the screen and its
        // selection. It also runs the teardown again, because screenState was not changed.
        if (state == 1) {
            setState(state);
            return;
        }
        // Assigned last on purpose. The teardown switch and the checks on screenState == 103 and
        // screenState != 30 must see the screen being left.
        screenState = state;
    }

    private static void pushState() {
        // Packs the current screen into the low 16 bits and the menu's selected index (slot 3 of
        // the int[] in listeners[1]) into the high 16 bits. Case 1 of setState unpacks it the same
        // way. For example, screen 18 with item 3 selected is stored as 3 << 16 | 18 = 196626.
        // There is no bounds check, so pushing past stateStack's length throws.
        stateStack[stackTop++] = screenState | ((int[]) listeners[1])[3] << 16;
    }

    private static void setOption(boolean enable) {
        // Cleared so that the main menu requests its music again the next time it is built.
        menuMusicPlaying = false;
        boolean soundWasOn = AudioBase.soundEnabled;
        boolean vibrationWasOn = AudioBase.vibrationOn;
        // Both trailing terms start with false & and are always false. The sound flag ends up true
        // only when disabling while sound was off. The vibration flag ends up true only when enabling
        // while vibration was off. Every other call leaves both cleared.
        AudioBase.soundEnabled = !enable && !soundWasOn || false & enable & soundWasOn;
        AudioBase.vibrationOn = enable && !vibrationWasOn || false & vibrationWasOn;
        // Turning vibration on from off stops all audio first, then vibrates for 800 ms.
        if (enable && !vibrationWasOn) {
            clearPending();
            AudioBase.stopAll();
            AudioBase.vibrateFor(800);
            return;
        }
        // Disabling with sound on only stops audio. Disabling with sound off requests a sound
        // instead. Enabling while vibration was already on makes no audio calls.
        if (!enable) {
            if (soundWasOn) {
                clearPending();
                AudioBase.stopAll();
                return;
            }
            requestSound(184549633, false);
        }
    }

    private static boolean bFocusGained = true;

    private static String baseUrl;

    private static String savedText;

    private static String phoneNumber = "";

    private static short[] objectIds;


    private static short[] objectXs;

    private static short[] objectYs;

    private static short[] objectStates;

    public static final byte[] levelSpeeds = {6, 14, 26, 31, 39, 42, 47, 52};

    public static byte[] mapBytes;

    public static short[][] mapRowsA;

    public static byte[][] mapColBytes;

    public static short[][] mapExtraA;

    public static short[][] mapExtraC;

    public static byte[][] mapExtraBytes;

    private static SpriteFrame[] mainSprites;

    private static int bufferWidth;

    private static int bufferHeight;

    private static int bufferCols;

    private static int bufferRows;

    private static int[][] typeIndices;

    public static int[] typeCounts;

    private static int[] loadedSounds;

    private static boolean stageLoaded;

    private static byte[] cellTypes;

    private static short[] tileImageIds;

    private static byte[] tileAttributes;

    static int[] itemIds;

    static short[] itemXs;

    static short[] itemYs;

    static byte[] itemTypes;

    private static short[] groupCounts;

    private static boolean[] stageCached;

    private static short[] stageValues;

    static byte[][] stageBytes;

    private static short[] layerValues;

    static byte[][] layerBytes;

    static short[][][] layerTiles;

    static int[][][] layerFlags;

    static short[][][] animFrames;

    static int[][][] animDurations;

    private static byte[] stageModes;

    private static boolean[][] interactables;

    private static byte[][][] stageTriggerData;

    static byte[][] tileTriggers;




    private static int loadSteps;

    private static int messageScrollStart;

    private static String bannerText;

    private static int activeLevel;

    private static boolean levelReady;

    private static boolean pressed;

    private static boolean released;

    private static Hashtable actionTable;

    private static Vector activeActions;

    public static int keyBufferCount;

    private static int inputTimer;

    private static boolean doubleTapped;

    private static boolean inputConsumed;

    private static byte swipeDirX;

    private static byte swipeDirY;

    private static int tapState;

    private static int lastCommand;

    private static int[] keyBuffer;

    private static int inputStep;

    private static byte messageMode;

    private static boolean messageActive;

    private static int scrollLines;

    private static int scrollLimit;

    // The same tables under the names SpriteAnimation reads them by.
    static short[] widthTable;
    static short[] heightTable;
    static byte[] highlightKeys;
    static short[][] altParts;
    static byte[][] altKinds;
    static short[][] altOffsetX;
    static short[][] altOffsetY;
    static byte[][] partCounts;
    static short[][][] partSubIndices;
    static int[][][] partSubOffsets;
    static byte[][] partsPerFrame;
    static short[][][] partIndices;
    static int[][][] partOffsets;
    static short[][][] frameIndices;
    static int[][][] frameDurations;
    static byte[][] slotPalette;

    public static void loadAssets() {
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
        viewCols = bufferCols = bufferWidth / 16;
        viewRows = bufferRows = bufferHeight / 16;
        allocateTiles(1);

        // -- LOAD SHARED TABLES
        if (!hasLoadedFlags()) {
            try {
                DataInputStream tablesStream = openResource(50332581);
                evictCached(50332581);

                // The read order below must match the resource layout exactly. Each anim table is
                // a short length followed by that many bytes, then 15 frame delays come after all
                // the tables.
                animTables = new byte[15][];
                for (int i = 0; i < 15; i++) {
                    animTables[i] = new byte[tablesStream.readShort()];
                    tablesStream.readFully(animTables[i]);
                }

                frameDelays = new short[15];
                for (int i = 0; i < 15; i++) {
                    frameDelays[i] = tablesStream.readShort();
                }

                cellIndexes = new short[1156];
                swapTableIndexes = cellTypes = new byte[1156];
                cellSprites = new SpriteFrame[1156];
                // Cell entries are interleaved as a short then a byte per cell, not as two
                // separate blocks.
                for (int i = 0; i < 1156; i++) {
                    cellIndexes[i] = tablesStream.readShort();
                    cellTypes[i] = tablesStream.readByte();
                }

                slotTypes = slotIndices = tileImageIds = new short[2334];
                slotStates = typeTable = new byte[2334];
                tileAttributes = new byte[2334];
                // Each tile entry is a short image id, a type byte and an attribute byte, read in
                // that order.
                for (int i = 0; i < 2334; i++) {
                    tileImageIds[i] = tablesStream.readShort();
                    typeTable[i] = tablesStream.readByte();
                    tileAttributes[i] = tablesStream.readByte();
                }

                colors = dynamicTable = itemIds = new int[112];
                widthTable = itemXs = new short[112];
                heightTable = itemYs = new short[112];
                highlightKeys = itemTypes = new byte[112];
                // Each item entry is 11 bytes in the stream: int, short, short, byte.
                for (int i = 0; i < 112; i++) {
                    itemIds[i] = tablesStream.readInt();
                    itemXs[i] = tablesStream.readShort();
                    itemYs[i] = tablesStream.readShort();
                    itemTypes[i] = tablesStream.readByte();
                }

                groupCounts = new short[10];
                groupTables = new short[10][];
                altParts = new short[10][];
                altKinds = groupTypes = new byte[10][];
                altOffsetX = new short[10][];
                altOffsetY = new short[10][];

                // Each group starts with its entry count. An empty group gets zero-length arrays,
                // and every entry then carries five fields in fixed order.
                for (short i = 0; i < 10; i++) {
                    short entryCount = tablesStream.readShort();
                    groupCounts[i] = entryCount;
                    groupTables[i] = new short[entryCount];
                    altParts[i] = new short[entryCount];
                    groupTypes[i] = new byte[entryCount];
                    altOffsetX[i] = new short[entryCount];
                    altOffsetY[i] = new short[entryCount];
                    for (int j = 0; j < entryCount; j++) {
                        groupTables[i][j] = tablesStream.readShort();
                        altParts[i][j] = tablesStream.readShort();
                        groupTypes[i][j] = tablesStream.readByte();
                        altOffsetX[i][j] = tablesStream.readShort();
                        altOffsetY[i][j] = tablesStream.readShort();
                    }
                }

                // per-stage caches, filled on demand
                loadedSets = spriteLoaded = stageCached = new boolean[25];
                frameCounts = stageValues = new short[25];
                partCounts = framePartCounts = stageBytes = new byte[25][];
                partSubIndices = cellTiles = new short[25][][];
                partSubOffsets = cellFlags = new int[25][][];
                bgCounts = layerValues = new short[25];
                partsPerFrame = bgKinds = layerBytes = new byte[25][];
                partIndices = bgTiles = layerTiles = new short[25][][];
                partOffsets = bgFlags = layerFlags = new int[25][][];
                extraCounts = new short[25];
                extraIds = new short[25][];
                frameIndices = extraTiles = animFrames = new short[25][][];
                frameDurations = extraDelays = animDurations = new int[25][][];
                groupPartCounts = stageModes = new byte[25];
                loadedGrid = groupPartLoaded = interactables = new boolean[25][];
                groupPartMasks = stageTriggerData = new byte[25][][];
                slotPalette = groupPartTables = tileTriggers = new byte[25][];

                tablesStream.close();
            } 
            catch (Exception ex) {
            }

        }

        // -- LOAD CURRENT STAGE
        try {
            currentStage = 0;

            DataInputStream stageStream = openResource(587334502);

            recordCount = stageStream.readShort();

            // Records are a fixed 7 bytes each, so 10 records read 70 bytes. Record i starts at
            // byte i * 7.
            int size = recordCount * 7;
            stageTable = recordData = new byte[size];
            stageStream.readFully(recordData, 0, size);

            // each record is 7 bytes; the first byte is its type
            for (int i = 0; i < recordCount; i++) {
                byte recordType = recordData[i * 7];
                // Records whose type is above 15, or whose type bucket is already full, stay in
                // recordData but are not indexed.
                if (recordType <= 15 && typeCounts[recordType] < typeIndices[recordType].length) {
                    typeCounts[recordType]++;
                    typeIndices[recordType][typeCounts[recordType] - 1] = i;
                }
            }
        } 
        catch (Exception ex) {
        }

        // Buffers and anim sets are dropped and a collection requested before the intro images and
        // the screen-sized image are allocated.
        releaseBuffers();
        animSets = null;
        System.gc();

        // -- COMPOSE INTRO IMAGES
        stageLoaded = true;

        splashFrames = new SpriteFrame[introParts.length];

        for (int i = 0; i < introParts.length; i++) {
            splashFrames[i] = new SpriteFrame(
                    loadResourceBytes(introParts[i]));
            loadProgress++;
        }

        // At least two intro parts are needed. The first n - 2 are kept as they are and the final
        // slot holds the merged image, so the result is one shorter than introParts.
        SpriteFrame[] introFrames = new SpriteFrame[introParts.length - 1];
        if (introParts.length > 2) {
            for (int i = 0; i < introParts.length - 2; i++) {
                introFrames[i] = splashFrames[i];
            }
        }

        // the last two parts are merged into one screen-sized image
        Image introImage = Image.createImage(screenWidth, screenHeight);
        Graphics g = introImage.getGraphics();
        g.drawImage(splashFrames[introParts.length - 2].image, 0, 0, 0);
        // Shift binds looser than minus, so the x is (screenWidth - width) / 2. With 240 and 100
        // that gives 70. The part is centred and sits on the bottom edge.
        g.drawImage(splashFrames[introParts.length - 1].image,
                screenWidth - splashFrames[introParts.length - 1].getWidth()
                >> 1, screenHeight
                - splashFrames[introParts.length - 1].getHeight(), 0);

        introFrames[introParts.length - 2] = new SpriteFrame(introImage);

        splashFrames = introFrames;

        stageLoaded = false;
    }

    /**
     * Source 0 builds one text per id in p[0], chosen by the hint mode in p[1][2]. Source 1 builds
     * the two softkey texts from p[5] and returns null when p[5] is null.
     */
    private static Object[] lookupRecord(int dest, int source, Object[] p) {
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
                                    + " " + (AudioBase.soundEnabled ? readString(570360698) : readString(570360673));
                        } else if (i == 1) {
                            usedText = readString(570360681)
                                    + " " + (AudioBase.vibrationOn ? readString(570360698) : readString(570360673));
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
        // clear. stackTop must be at least 1 here.
        int option = packFlags(new boolean[]{true, noVibration ? false : true,
                (stateStack[stackTop - 1] & 0xffff) == 18 && !flags[2]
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
        layers = null;
        objectXs = null;
        objectYs = null;
        objectStates = null;
        objectIds = null;
        globals = null;
        objectCount = 0;

        System.gc();

        mapBytes = null;
        mapRowsA = null;
        sectionEventIds = null;
        mapColsA = null;
        mapColBytes = null;
        mapExtraA = null;
        auxData = null;
        mapExtraC = null;
        mapExtraBytes = null;

        System.gc();

        // free cached tile images
        for (int i = 0; i < 2334; i++) {
            setSlot(i, null);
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
                AudioBase.unloadSound(AudioBase.sampleIds[loadedSounds[i]]);
            }
            loadedSounds = null;
        }
        // -1 means no level is active. Loading a level is needed before levelReady can be true
        // again.
        activeLevel = -1;
        levelReady = false;

        System.gc();
    }

    private static void advanceMessage() {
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
                currentMode = moveDir = messageMode;
                messageType = 0;

                currentLabel = null;
                closeMessage();
                // The dialog entry is removed here so that resumeGame can register it again.
                // registerItem refuses a key that is already present.
                removeItem(dialogKey);
                activateItem("In-game");
            }
        }
    }

    private static void resumeGame() {
        dirty = true;

        if (messageType > 0) {
            messageMode = (byte) messageType;
            currentMode = moveDir = messageMode;
            setBox(messageBoxX, messageBoxY, messageBoxWidth, messageBoxHeight, 0);
            showMessage(currentLabel, null);
            messageActive = true;
            // This is set after showMessage, so the saved scroll position is the one in force.
            scrollOffset = messageScrollStart;

            deactivateItem("In-game");
            labelSprite = ScriptTrigger.create(35, 0,
                    screenWidth - 70, screenHeight);
            ScriptTrigger.setKindAndValue(labelSprite, 1, 53);
            registerItem(dialogKey, new Object[]{labelSprite});
            activateItem(dialogKey);
        }
    }

    private static void updateLoading(int iTime) {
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
        // Screen 46 types the number into codeInput.
        phoneNumber = codeInput;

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

        newPointerX = x;
        newPointerY = y;
        pendingDown = true;

        pressed = true;
        pendingPress = true;
    }

    public final static void handleRelease(int x, int y) {
        if (screenState == 103) {
            return;
        }

        newPointerX = x;
        newPointerY = y;

        dragging = false;
        pendingDown = false;
        released = true;
        pendingRelease = true;
    }

    public final static void handleDrag(int x, int y) {
        if (screenState == 103) {
            return;
        }

        newPointerX = x;
        newPointerY = y;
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

    public final static void fireTrigger(ScriptTrigger trigger,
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
    // --- screen types ----------------------------------------------------
    private static final int TYPE_MESSAGE_SCREEN = 2;
    private static final int TYPE_PROGRESS_BAR = 3;
    private static final int TYPE_SPRITE_VIEW = 4;

    private static String invalidPhoneNumFromMIDlet = null;
    private static String limitedVersionInfoFromMIDlet = null;
    private static boolean hasVersionLimits = true;
    private static int comBufPos;

    private static short comBuf[];
    public static int maxStageStar[], curStageStar[];
    private static int backgroundVariant;
    private static int stageIndex;
    private static ScriptTrigger triggers[];
    private static int usedSlots[];
    private static int usedSlotCount;
    private static int textOffsetY;
    private static int textAreaHeight;
    private static int screenType;
    private static int progress;
    private static int blinkClock;
    private static char[] upperLabel;
    private static char[] lowerLabel;
    private static ScriptTrigger leftButton;
    private static int boxFlags;
    private static boolean screenReady;
    private static int axisResult[];
    private static char textLayout[][];
    private static int visibleLines;
    private static boolean useDefaultBox;
    private static SpriteFrame headerImage;
    private static SpriteFrame selectionImage;
    private static SpriteFrame topEdge;
    private static SpriteFrame bottomEdge;
    private static SpriteFrame edgeRight;
    private static SpriteFrame topLeftCorner;
    private static SpriteFrame topRightCorner;
    private static SpriteFrame bottomLeftCorner;
    private static SpriteFrame bottomRightCorner;
    private static int xSpeedShift;
    private static int xSpeedMask;
    private static int xFractionShift;
    private static int ySpeedShift;
    private static int ySpeedMask;
    private static int yFractionShift;

    private static void beginScreen(int type) {
        screenReady = false;
        screenType = type;
        if (useDefaultBox) {
            boxX = 0;
            boxY = 0;
            boxWidth = screenWidth;
            boxHeight = screenHeight;
            boxFlags = 0;
        } else {
            // the box set by setBox is used once, then the full screen again
            useDefaultBox = true;
        }
        customView = null;
        items = null;
        textLayout = null;
        progress = 0;
        setTextSources(null, null);
    }

    private static void setTextSources(String topText, String bottomText) {
        upperLabel = null;
        lowerLabel = null;
        if (topText != null) {
            upperLabel = topText.toCharArray();
        }
        if (bottomText != null) {
            lowerLabel = bottomText.toCharArray();
        }
    }

    /**
     * Shows a text message under the given title
     */
    private static void showMessage(String text, String title) {
        beginScreen(TYPE_MESSAGE_SCREEN);
        items = new String[] {text};
        setTextSources(title, null);
        buildContent();
    }

    private static void buildContent() {
        String text = null;
        switch (screenType) {
            case 1: {
                // process menu items
                StringBuffer b = new StringBuffer(200);
                for (int i = 0; i < items.length; i++) {
                    // Each item starts with 0xB so paintScreen centres it, and ends with a newline
                    // so it gets its own line.
                    b.append((char)0xB).append(items[i]).append('\n');
                }
                text = b.toString();
            }
            break;
            case TYPE_MESSAGE_SCREEN: {
                // process text lines
                text = (String)items[0];
            }
            break;
            case TYPE_PROGRESS_BAR: {
                // initialize progress bar
                layoutBox(boxWidth, boxHeight);
            }
            break;
            case TYPE_SPRITE_VIEW: {
                layoutBox(customView.getWidth(), customView.getHeight());
            }
            break;
        }
        if (text != null) {
            layoutText(text);
        }
        screenReady = true;
        refreshScreen();
    }

    private static void setVisibleLines(int count) {
        visibleLines = count;
        // At least one line is always shown, even when the box is shorter than a line.
        if (visibleLines < 1)
            visibleLines = 1;
    }

    /**
     * Lays out the given text across the available space in the current box
     */
    private static void layoutText(String text) {
        if (text != null) {
            // textLayout holds [0] the chars, [1] line starts, [2] line lengths and [3] line
            // widths. The 4 pixels are the box padding.
            textLayout = font.wrap(text, boxWidth - 4);
            int k = textLayout[1].length;
            setVisibleLines(Math.min(k, (boxHeight - 4) / font.getHeight()));
            if (visibleLines == k || moveDir != 0) {
                    textOffsetY = 0;
                    textAreaHeight = 0;
                    // Drops any earlier scroll touch zones before new ones may be registered.
                    removeItem(dialogKey);
            } else {
                    // text does not fit: leave room for the scroll arrows
                    int buttonLabelWidth = boxWidth;
                    int topBarHeight = 4;
                    if (downArrow != null) {
                            topBarHeight = downArrow.getHeight();
                    }
                    int L = topBarHeight;
                    // Reserves an arrow height above and below the text. Example: box 200, arrow
                    // 8, font 16 gives (200-4-16)/16 = 11 lines.
                    setVisibleLines((boxHeight - 4 - (L << 1)) / font.getHeight());
                    textOffsetY = topBarHeight + 2;
                    textAreaHeight = visibleLines * font.getHeight() + 2;
                    removeItem(dialogKey);
                    if (screenType == TYPE_MESSAGE_SCREEN) {
                        // 35-pixel touch zones above and below the text area carry values 256 and
                        // 128. The lower one is narrowed so it stays clear of the bottom corners
                        // when the box reaches the bottom 35 pixels.
                        leftButton = ScriptTrigger.create(centerX - (buttonLabelWidth >> 1), boxY + textOffsetY - 35, buttonLabelWidth, 35);
                        if (boxY + boxHeight > screenHeight - 35 && buttonLabelWidth > screenWidth - 70) {
                            buttonLabelWidth = screenWidth - 70 - 2;
                        }
                        labelSprite = ScriptTrigger.create(centerX - (buttonLabelWidth >> 1), boxY + textAreaHeight + textOffsetY, buttonLabelWidth, 35);
                        ScriptTrigger.setKindAndValue(leftButton, 0, 256);
                        ScriptTrigger.setKindAndValue(labelSprite, 0, 128);
                        registerItem(dialogKey, new Object[]{leftButton, labelSprite});
                        activateItem(dialogKey);
                    }
            }
            textHeight = k * font.getHeight();
            scrollLimit = textHeight;
            scrollLines = visibleLines;
            scrollOffset = 0;
            int e;
            // Flag 0x40 must be read here, because layoutBox clears boxFlags.
            if ((boxFlags & 0x40) != 0) {
                // shrink the box to the widest line
                e = 0;
                for (int i = 0; i < textLayout[3].length; i++) {
                    e = Math.max(textLayout[3][i], e);
                }
            } else {
                e = boxWidth;
            }
            layoutBox(e + 4, visibleLines * font.getHeight() + 4);
        }
    }

    private static void selectItem(int itemIndex) {
        if (screenType != 1) {
            return;
        }
        // Wraps in both directions; with 5 items, index -1 selects 4 and index 5 selects 0.
        selectedItem = (itemIndex + items.length) % items.length;
        if (textHeight > boxHeight - 4) {
            int itemHeight = font.getHeight();
            int v = scrollOffset % itemHeight;
            // topItem is the first fully visible line. bottomItem drops one more line when the
            // partial line at the bottom is cut off.
            int topItem = scrollOffset / itemHeight + (v > 0 ? 1 : 0);
            int bottomItem = topItem + (visibleLines - (((itemHeight - v) % itemHeight > (boxHeight - 4) % itemHeight ? 2 : 1)));
            if (selectedItem < topItem) {
                scrollOffset = selectedItem * itemHeight;
            } else if (selectedItem > bottomItem) {
                scrollOffset = (selectedItem - visibleLines + 1) * itemHeight;
            }
        }
    }

    private static void paintScreen(Graphics g) {
        if (!screenReady) {
            return;
        }

        // With nothing new to draw, waits 85 ms to limit the frame rate.
        if (!dirty) {
            try {
                Thread.sleep(85L);
            } catch (InterruptedException e1) {
                // nothing to draw yet; just skip this frame
            }
            return;
        }

        int i = boxX;
        int j = boxY;
        int k = boxWidth;
        int l = boxHeight;
        if (moveDir > 0) {
            if (edgeLeft != null) {
                int tileEnd = i + (k / topEdge.getWidth()) * topEdge.getWidth();
                for (int x = i - 1; x < tileEnd; x += topEdge.getWidth()) {
                    topEdge.draw(g, x, j, 36, 0);
                    bottomEdge.draw(g, x, j + l, 20, 0);
                }

                topEdge.draw(g, i + k, j, 40, 0);
                bottomEdge.draw(g, i + k, j + l, 24, 0);
                for (int y = 0; y < l; y += edgeLeft.getHeight()) {
                    edgeLeft.draw(g, i, j + y, 24, 0);
                    edgeRight.draw(g, i + k, j + y, 20, 0);
                }

                topLeftCorner.draw(g, i, j, 40, 0);
                topRightCorner.draw(g, i + k, j, 36, 0);
                bottomLeftCorner.draw(g, i, j + l, 24, 0);
                bottomRightCorner.draw(g, i + k, j + l, 20, 0);
            } else {
                g.setColor(0);
                // Without border sprites, draws the frame as nested rounded rects, outer black
                // width borderWidth.
                g.fillRoundRect(i - borderWidth, j - borderWidth, k + (borderWidth << 1), l + (borderWidth << 1), 5, 5);
                g.setColor(5291499);
                g.fillRoundRect(i - (borderWidth >> 1), j - (borderWidth >> 1), k + borderWidth, l + borderWidth, 5, 5);
            }

            g.setColor(5448036);
            g.fillRoundRect(i - 1, j - 1, k + 2, l + 2, 5, 5);
        } else {
            // Screen state 14 gets a white or coloured fill chosen by backgroundVariant; other
            // states get black.
            if (screenType != TYPE_PROGRESS_BAR)
                fillBackground(g, screenState == 14 ? (backgroundVariant == 1 ? 0xffffff : 14421516) : 0);
            if (headerImage != null)
                headerImage.draw(g, screenWidth - headerImage.getWidth() >> 1, 0);
        }

        // paint labels above the box
        if (upperLabel != null || lowerLabel != null) {
            int yd = font.getHeight() + 2;
            int xl = i + (k >> 1);
            int labelY = j;
            // The lower label sits one line above the box and the upper label one line higher.
            if (lowerLabel != null) {
                labelY -= yd;
                font.drawChars(g, lowerLabel, xl, labelY);
            }
            if (upperLabel != null) {
                font.drawChars(g, upperLabel, xl, labelY - yd);
            }
        }

        if (screenState == 27) {
            // left/right arrows while other stages can be chosen
            if (stageIndex > 0) {
                if (leftArrow != null) {
                    leftArrow.draw(g, 3 - arrowOffset, boxY + (boxHeight >> 1), 6, 0);
                } else {
                    drawArrow(g, (byte)2, 3 - arrowOffset, boxY + (boxHeight >> 1), 0xffffff);
                }
            }
            // The right arrow appears only if some later stage up to 6 has a nonzero star count.
            for (int s = stageIndex + 1; s < 7; s++) {
                if (curStageStar[s] > 0) {
                    if (rightArrow != null) {
                        rightArrow.draw(g, screenWidth - 3 + arrowOffset, boxY + (boxHeight >> 1), 10, 0);
                    } else {
                        drawArrow(g, (byte)3, screenWidth - 3 + arrowOffset, boxY + (boxHeight >> 1), 0xffffff);
                    }
                    break;
                }
            }
        }

        switch (screenType) {
            case 1: {
                // menu: highlight the selected item
                if (selectionImage != null) {
                    selectionImage.draw(g, centerX, (j + selectedItem * font.getHeight() - scrollOffset) - 3 + textOffsetY, 17, 0);
                } else {
                    g.setColor(15991300);
                    g.fillRect(i, j + selectedItem * font.getHeight() - scrollOffset + textOffsetY, k, font.getHeight());
                }
            }
            break;
            case TYPE_MESSAGE_SCREEN:
                break;
            case TYPE_PROGRESS_BAR: {
                // progress bar
                g.setClip(i, j, k, l);
                g.setColor(0);
                g.fillRect(i, j, k - 1, l - 1);
                g.setColor(15906560);
                g.drawRect(i, j, k - 1, l - 1);
                g.fillRect(i + 1, j + 2, ((k - 4) * progress) / 100, l - 4);
                // Stays dirty so the bar is redrawn every frame while progress changes.
                dirty = true;
                return;
            }
            case TYPE_SPRITE_VIEW: {
                // sprite view
                customView.draw(g, i, j);
                return;
            }
            default:
                return;
        }

        if (textLayout != null) {
            if (visibleLines != textLayout[1].length && moveDir == 0) {
                if (scrollOffset > 0 || screenType == 1) { // for menu show arrows always
                    if (downArrow != null) {
                        upArrow.draw(g, centerX, j - arrowOffset, 17, 0);
                    } else {
                        drawArrow(g, (byte)0, centerX, j - arrowOffset, 0xffffff);
                    }
                }

                if (scrollOffset < textHeight - textAreaHeight || screenType == 1 /*
                                                                     * for menu
                                                                     * show
                                                                     * arrows
                                                                     * always
                                                                     */) {
                    if (downArrow != null) {
                        downArrow.draw(g, centerX, j + textOffsetY + textAreaHeight + arrowOffset, 17, 0);
                    } else {
                        drawArrow(g, (byte)1, centerX, j + textOffsetY + textAreaHeight + arrowOffset, 0xffffff);
                    }
                }
            }

            int L = font.getHeight();
            int lineY = j + textOffsetY;
            int firstLine = scrollOffset / L;
            int lastLine = firstLine + visibleLines;

            for (int line = firstLine; line < lastLine; line++) {
                boolean flag = true;
                int anchor = Graphics.TOP | Graphics.LEFT;
                int lineX = i;
                int skip = 0;
                char atext[] = textLayout[0];
                char lineStarts[] = textLayout[1];
                char lineLengths[] = textLayout[2];
                if (line >= lineStarts.length)
                    break;

                // leading control characters set alignment and blinking
                for (;;) {
                    boolean stop = false;
                    // Leading control chars are consumed until a printable char appears, and skip
                    // shortens the drawn text by the same count.
                    switch (atext[lineStarts[line] + skip]) {
                        case 3: {
                            // Control 3 hides the line for the second half of each 500-tick blink
                            // period.
                            flag = blinkClock % 500 < 250 ? true : false;
                        }
                        break;
                        case 0xB: {
                            anchor = Graphics.TOP | Graphics.HCENTER;
                            lineX = i + (k >> 1) - ((k % 2) << 1);
                        }
                        break;
                        case 0xC: {
                            anchor = Graphics.TOP | Graphics.RIGHT;
                            lineX += boxWidth - 4;
                        }
                        break;
                        default: {
                            stop = true;
                        }
                        break;
                    }
                    if (stop)
                        break;
                    skip++;
                }

                if (flag)
                    font.drawChars(g, atext, lineStarts[line] + skip, lineLengths[line] - skip, lineX, lineY, i, j, k, l, anchor);
                lineY += L;
            }

            if (moveDir > 0) {
                if (downArrow != null) {
                    downArrow.draw(g, boxX + (boxWidth >> 1), boxY + boxHeight + arrowOffset + (borderWidth >> 1), 33, 0);
                } else {
                    drawArrow(g, (byte)1, boxX + (boxWidth >> 1), boxY + boxHeight + arrowOffset - 8, 5291499);
                }
            }
        }
    }

    private static void setBox(int x, int y, int width, int height, int layoutFlags) {
        screenReady = false;
        boxX = x;
        boxY = y;
        boxWidth = width;
        boxHeight = height;
        boxFlags = layoutFlags;
        // Horizontal uses 0x10 centre, 2 end, 0x100/0x40 grow; vertical uses 0x20, 8, 0x200/0x80.
        computeAxisSize(boxX, boxWidth, screenWidth, (boxFlags & 0x10) != 0, (boxFlags & 2) != 0, (boxFlags & 0x100) != 0, (boxFlags & 0x40) != 0);
        boxX = axisResult[0];
        boxWidth = axisResult[1];
        computeAxisSize(boxY, boxHeight, screenHeight, (boxFlags & 0x20) != 0, (boxFlags & 8) != 0, (boxFlags & 0x200) != 0, (boxFlags & 0x80) != 0);
        boxY = axisResult[0];
        boxHeight = axisResult[1];
        // Makes the next beginScreen keep this box instead of resetting to full screen.
        useDefaultBox = false;
    }

    private static void layoutBox(int width, int height) {
        computeAxisPosition(boxX, boxWidth, width, (boxFlags & 0x10) != 0, (boxFlags & 2) != 0, (boxFlags & 0x40) != 0);
        boxX = axisResult[0];
        boxWidth = axisResult[1];
        computeAxisPosition(boxY, boxHeight, height, (boxFlags & 0x20) != 0, (boxFlags & 8) != 0, (boxFlags & 0x80) != 0);
        boxY = axisResult[0];
        boxHeight = axisResult[1];
        // Flags are consumed here, so a second layout pass keeps the box as it is.
        boxFlags = 0;
    }

    /**
     * Centre (0x10/0x20) takes half the size off pos, end alignment (2/8) takes the whole size
     * off, and grow flags stretch the size first. Example: a centred grow at pos 120 on a 240
     * screen gives size 240 and pos 0; an end-aligned grow at pos 200 gives size 200 and pos 0.
     */
    private static void computeAxisSize(int pos, int size, int max, boolean centered, boolean alignEnd, boolean growOnX, boolean growOnY) {
        if (growOnX || growOnY) {
            if (centered) {
                size = max;
            } else if (alignEnd) {
                size = pos;
            } else {
                size = max - pos;
            }
        }
        if (centered) {
            pos -= size >> 1;
        } else if (alignEnd) {
            pos -= size;
        }
        axisResult[0] = pos;
        axisResult[1] = size;
    }

    /**
     * Fits the box to content size maxSize only when the shrink flag is set. When centred, the box
     * shifts by half the size difference so its centre stays put, and when end-aligned by the whole
     * difference so its end stays put.
     */
    private static void computeAxisPosition(int pos, int size, int maxSize, boolean centered, boolean alignEnd, boolean resize) {
        if (resize) {
            if (centered) {
                pos += (size - maxSize) >> 1;
            } else if (alignEnd) {
                pos += size - maxSize;
            }
            size = maxSize;
        }
        axisResult[0] = pos;
        axisResult[1] = size;
    }

    public static void loadSprites() {
        topEdge = new SpriteFrame(loadResourceBytes(33555353));
        bottomEdge = new SpriteFrame(loadResourceBytes(33555341));
        edgeLeft = new SpriteFrame(loadResourceBytes(33555288));
        edgeRight = new SpriteFrame(loadResourceBytes(33555300));
        topLeftCorner = new SpriteFrame(loadResourceBytes(33555284));
        topRightCorner = new SpriteFrame(loadResourceBytes(33555275));
        bottomLeftCorner = new SpriteFrame(loadResourceBytes(33555308));
        bottomRightCorner = new SpriteFrame(loadResourceBytes(33555363));
        // The border width used by the fallback frame comes from the corner sprite's height.
        borderWidth = topEdge.getHeight();
    }

    /**
     * Four rows forming a 7-pixel-wide triangle: 0 points up with its apex at y, 1 points down
     * with its apex at y+4, 2 points left with its apex at x, and 3 points right with its apex at
     * x+4.
     */
    private static void drawArrow(Graphics g, byte arrowType, int x, int y, int color) {
        g.setColor(color);
        switch (arrowType) {
            case 0: {
                for (int i = 0; i < 4; i++) {
                    g.drawLine(x - i, y + i, x + i, y + i);
                }
            }
            break;
            case 1: {
                for (int i = 0; i < 4; i++) {
                    g.drawLine(x - i, (y - i) + 4, x + i, (y - i) + 4);
                }
            }
            break;
            case 2: {
                for (int i = 0; i < 4; i++) {
                    g.drawLine(x + i, y - i, x + i, y + i);
                }
            }
            break;
            case 3: {
                for (int i = 0; i < 4; i++) {
                    g.drawLine((x - i) + 4, y - i, (x - i) + 4, y + i);
                }
            }
            break;
        }
    }

    private static void recordActorSprite(Layer actor, byte data[], int offset) {
        // The first read takes the command offset, and each later read with -1 continues from
        // where the previous one stopped, so the order of reads matches the script layout.
        int commandId = actor.readByteArg(data, offset, false);
        int offsetX = actor.readShortArg(data, -1, true);
        int offsetY = actor.readShortArg(data, -1, true);
        int spriteId = actor.readByteArg(data, -1, false);
        int frame = actor.readShortArg(data, -1, true);
        int triggerIndex = actor.readShortArg(data, -1, true);
        int altOffsetY = actor.readShortArg(data, -1, true);
        short x = 0, y = 0;
        // Offsets are relative to the actor only when state[0] >= 1; otherwise they are used as
        // absolute positions.
        if (actor.state[0] >= 1) {
            x = actor.state[11];
            y = actor.state[12];
        }
        if (commandId == 155) {
            // pick a random slot 0..7 that has not been used yet
            int slot = -1;
            // Retries until it finds a slot not yet in usedSlots, so usedSlotCount must be below 8
            // before a command 155 arrives.
            while (slot == -1) {
                // Scales a non-negative random int into 0..7 in equal bands of Integer.MAX_VALUE/8
                // + 1.
                slot = 0 + (Math.abs(random.nextInt()) / ((Integer.MAX_VALUE / 8) + 1));
                for (int n = 0; n < usedSlotCount; n++) {
                    if (usedSlots[n] == slot) {
                        slot = -1;
                    }
                }
            }
            usedSlots[usedSlotCount] = slot;
            usedSlotCount++;
            // The slot decides the placement: 0, 3 and 5 mirror x; 1 and 6 centre on x; 3 and 4
            // keep the actor's y; 5 to 7 use the alternate y offset.
            if (slot == 0 || slot == 3 || slot == 5) {
                offsetX = -offsetX;
            } else if (slot == 1 || slot == 6) {
                offsetX = 0;
            }
            if (slot == 3 || slot == 4) {
                offsetY = 0;
            } else if (slot > 4) {
                offsetY = altOffsetY;
            }
            // The trigger is centred on the spot and converted to screen coordinates by
            // subtracting the camera.
            ScriptTrigger.setPosition(triggers[triggerIndex], ((x + offsetX) - cameraX - (triggers[triggerIndex].width >> 1)), ((y + offsetY) - cameraY - (triggers[triggerIndex].height >> 1)));
        }
        // Each call appends one 8-short record, so comBuf needs room for 8 more entries at
        // comBufPos.
        comBuf[comBufPos] = actor.state[2];
        comBuf[comBufPos + 1] = (short)commandId;
        comBuf[comBufPos + 2] = (short)((x + offsetX));
        comBuf[comBufPos + 3] = (short)((y + offsetY));
        comBuf[comBufPos + 4] = (short)spriteId;
        comBuf[comBufPos + 5] = (short)frame;
        comBuf[comBufPos + 6] = (short)triggerIndex;
        comBuf[comBufPos + 7] = (short)altOffsetY;
        comBufPos += 8;
    }


    private static void onGameUpdate(Layer mod, byte scriptData[], int i) {
        removeItem("In-game");
        keypadTriggersSet = false;
        moveDir = 0;
        currentMode = messageMode = moveDir;
        if (phase == 1) {
            int stage  = stageIndex;
            // The run counts as one star more than already earned. Reaching the stage maximum
            // gives result kind 3. Landing between the current and maximum count adds a star to
            // both counters and saves, and anything lower gives kind 0.
            int stars = levelCursor + 1;
            resultTitleId = 570360153;
            if (stars == maxStageStar[stage]) {
                resultType = 3;
                resultTextId = 570360157;
            } else if (stars < maxStageStar[stage] && stars >= curStageStar[stage]) {
                resultType = 2;
                resultTextId = 570360155;
                curStageStar[stage]++;
                levelCursor++;
                saveCounters();
            } else {
                resultType = 0;
                resultTextId = 570360155;
            }
            transitionPending = true;
            nextScreen = 41;
            GameData.playNextState = 44;
            return;
        } else if (phase == 2) {
            transitionPending = true;
            nextScreen = 43;
            GameData.playNextState = 44;
            return;
        } else if (phase == 0) {
            if (scriptData == null) {
                // Without script data the game moves on to the stage after the current one.
                GameData.level = currentStage + 1;
            } else {
                GameData.level = mod.readByteArg(scriptData, i, false);
            }
            int t = clearCounter;
            // In the demo the limit check runs before the star update, so the stage that hits the
            // limit is not credited.
            if (flags[2] && t == demoGameLimit) {
                transitionPending = true;
                returnScreen = demoTimeExpPrompt;
                nextScreen = 35;
                GameData.playNextState = 44;
                return;
            }
            // On the first clear, stages 0 to 6 get two stars when their maximum exceeds one and
            // one star otherwise; stages 7 to 15 get one. Stages that already have stars are left
            // unchanged.
            if (-1 < t && t < 7 && curStageStar[t] == 0) {
                if (maxStageStar[t] > 1) {
                    curStageStar[t] += 2;
                } else {
                    curStageStar[t]++;
                }
            }
            if (7 <= t && t <= 15 && curStageStar[t] == 0)
                curStageStar[t]++;
            // The story continues from the next stage.
            clearCounter = GameData.level;
            saveCounters();
            GameData.playNextState = 100;
            return;
        }
    }

    /**
     * Moves an actor by an offset within the current screen
     */
    private static void applyMotion(Layer mod, byte scriptData[], int cmdIdx) {
        int dx = mod.readShortArg(scriptData, cmdIdx, true);
        int dy = mod.readShortArg(scriptData, -1, true);
        int dist;
        if ((dist = mod.readByteArg(scriptData, -1, true) * tileSize) < 0) {
            dist = -dist;
        }
        // Velocities are 16.16 fixed point: offsets become dx << 16 and the per-step distance
        // becomes |arg| * tileSize << 10. The argument must be nonzero, since a zero speed is used
        // as a divisor below.
        int dx_pix = dx << 16;
        int dy_pix = dy << 16;
        int speed = dist << 10;
        int matSpeed;
        int adx_pix = dx_pix < 0 ? -dx_pix : dx_pix;
        int ady_pix = dy_pix < 0 ? -dy_pix : dy_pix;
        // The step count comes from the longer axis, so both axes finish together. Example: dx=3,
        // dy=1, arg=1, tileSize=16 gives speed 16384, steps = 196608/16384 + 1 = 13, x velocity
        // 196608/13 = 15123 and y velocity 65536/13 = 5041.
        int steps = (matSpeed = adx_pix > ady_pix ? adx_pix / speed + 1 : ady_pix / speed + 1);
        int matVelX = adx_pix / matSpeed;
        int matVelY = ady_pix / matSpeed;
        int matX = 0;
        int matY = 0;
        if (dx_pix != 0) {
            // The velocity is split across two shorts, state[18] holding the high half and
            // state[21] the low half. The new step velocity is added to any velocity already
            // stored.
            matX = mod.state[18] << 16 | mod.state[21] & 0xffff;
            matVelX += matX;
            mod.state[18] = (short)(matVelX >> 16);
            mod.state[21] = (short)matVelX;
        }
        if (dy_pix != 0) {
            matY = mod.state[19] << 16 | mod.state[22] & 0xffff;
            matVelY += matY;
            mod.state[19] = (short)(matVelY >> 16);
            mod.state[22] = (short)matVelY;
        }
        mod.state[26] = (short)steps;
        // The target adds the old velocity's travel over the same number of steps, so an actor
        // that is already moving ends where both motions together take it.
        int toX = mod.state[11] + ((dx_pix + matX * steps) >> 16);
        int toY = mod.state[12] + ((dy_pix + matY * steps) >> 16);
        mod.state[27] = (short)toX;
        mod.state[28] = (short)toY;
        if (dx_pix != 0) {
            // 0x1000/0x2000 mark a move toward a target on x/y, and 0x200/0x400 mark a nonzero
            // speed on that axis. applyXSpeed and applyYSpeed clear the target bits again.
            mod.flags |= 0x1200;
            if (dx_pix > 0) {
                // Bits 1 and 2 of state[17] are kept mutually exclusive for x, as bits 4 and 8 are
                // for y.
                mod.state[17] |= 2;
                mod.state[17] &= 0xfffe;
            } else {
                mod.state[17] |= 1;
                mod.state[17] &= 0xfffd;
            }
        }
        if (dy_pix != 0) {
            mod.flags |= 0x2400;
            if (dy_pix > 0) {
                mod.state[17] |= 8;
                mod.state[17] &= 0xfffb;
            } else {
                mod.state[17] |= 4;
                mod.state[17] &= 0xfff7;
            }
        }
    }

    private static void applyXSpeed(Layer mod, byte scriptData[], int i) {
        int spd;
        // A zero speed clears both speed words and the x-speed flag, so the actor stops on x.
        if ((spd = mod.readByteArg(scriptData, i, true) * tileSize) == 0) {
            mod.state[18] = 0;
            mod.state[21] = 0;
            mod.flags &= 0xfffffdff;
        } else {
            // split the speed into integer and fractional parts
            mod.state[18] = (short)(spd >> xSpeedShift);
            mod.state[21] = (short)((spd & xSpeedMask) << (xFractionShift - xSpeedShift));
            mod.flags |= 0x200;
        }
        mod.flags &= 0xffffefff;
    }

    private static void applyYSpeed(Layer mod, byte scriptData[], int i) {
        int spd;
        if ((spd = mod.readByteArg(scriptData, i, true) * tileSize) == 0) {
            mod.state[19] = 0;
            mod.state[22] = 0;
            mod.flags &= 0xfffffbff;
        } else {
            // Same split as applyXSpeed, using the y shift, mask and fraction words.
            mod.state[19] = (short)(spd >> ySpeedShift);
            mod.state[22] = (short)((spd & ySpeedMask) << (yFractionShift - ySpeedShift));
            mod.flags |= 0x400;
        }
        mod.flags &= 0xffffdfff;
    }

    private static String getText(int id) {
        return readString(id);
    }

    private static boolean hasRecord(int id) {
        return hasRecordStore(id);
    }

    private static byte[] loadRecord(int id, int record) {
        return readRecord(id, record);
    }

    public static boolean hasStoredData(int id) {
        return hasRecordStore(id);
    }

    public static byte[] readStore(int id, int record) {
        return readRecord(id, record);
    }

    public static boolean writeStore(int id, int record, byte[] data) {
        return writeRecord(id, record, data);
    }

    // The detail of the activity, such as the level name, kept as the status text.
    private static void setActivityDetail(String detail) {
        statusText = detail;
    }

    private static void markFlags(int mask) {
        pressKey(mask);
    }

    // Select or down while a message waits turns its page, or closes it after the last page.
    // Event 125 then goes to the layers only once the message has closed.
    private static void togglePause() {
        advanceMessage();
        pauseEventMuted = messageActive;
    }

    // Closes the in-game message box that showMessage opened.
    private static void closeMessage() {
        screenReady = false;
        textLayout = null;
        dirty = true;
        needsFullRedraw = true;
    }

    // The screen built by buildContent is drawn on the next paint.
    private static void refreshScreen() {
        dirty = true;
    }
}

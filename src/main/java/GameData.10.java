import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class GameData {
    public static final boolean[] flags = new boolean[3];
    private static String pendingText = null;
    private static String pauseSoftkeyText = null;
    public static boolean paused = false;
    private static boolean active = true;
    private static boolean suspended = false;
    public static int screenHeight;
    public static int screenWidth;
    private static int halfBufferHeight;
    private static int centerX;
    private static String statusText = null;
    public static String titleText;
    public static String demoInfoText;
    private static int demoSlots;
    private static int demoTimeLimit;
    private static String apPhoneNumberText;
    private static String apPhoneNumberError;
    private static String apPhoneNumberSucceed;
    private static String apPhoneNumberFail;
    private static String apUpgradeOptionsText;
    private static String command;
    private static String commandArg;
    private static boolean cheatsEnabled;
    private static String midletVersion;
    private static boolean needsFullRedraw = true;
    public static byte[][] tileData;
    private static SpriteFrame[] spriteFrames;
    private static int[] barValues;
    private static int animFrame;
    private static int footerHeight;
    private static int recordCount;
    private static int gameMode;
    public static int clearCounter;
    private static int selectedIndex;
    public static int[] counters;
    private static int[] itemTextIds;
    private static byte[] recordData;
    private static int[] menuItemIds;
    private static Object[] listeners;
    private static String[] commandLabels;
    private static int animStateA;
    private static int animStateB;
    private static byte messageType;
    private static int screenState;
    private static Font2 textFont;
    private static int confirmState;
    private static int cancelState;
    private static String returnScreen;
    private static String pushArg;
    private static int[] stateStack;
    private static int stackTop;
    private static int splashX;
    private static int splashY;
    private static int splashEndX;
    private static int splashStartY;
    private static int splashStep;
    private static int splashCenterX;
    private static int splashCenterY;
    private static SpriteFrame background;
    private static SpriteFrame focusSprite;
    private static SpriteFrame[] splashFrames;
    private static int splashFrameIndex;
    private static String splashText;
    private static int blinkIndex;
    private static int blinkTimer;
    public static byte phase;
    private static int currentItem;
    private static int pendingSound;
    private static boolean busy;
    private static boolean menuMusicPlaying;
    private static char[] lineEnds;
    private static char[] lineStarts;
    private static char[] wrappedText;
    private static boolean menuBusy;
    private static byte scrollLine;
    private static Font2 font;
    private static SpriteFrame customView;
    private static int displayTime;
    private static ScriptTrigger leftIcon;
    private static ScriptTrigger rightIcon;
    public static String helpLabel;
    private static int boxY;
    private static int boxHeight;
    private static boolean acceptInput;
    private static boolean dirty;
    private static SpriteFrame frameSprite;
    private static SpriteFrame leftSprite;
    private static SpriteFrame downArrow;
    private static SpriteFrame rightSprite;
    private static SpriteFrame upArrow;

    /**
     * Switches screens in three steps: tear down screenState, remap the requested state (pop,
     * confirm redirects, splash stepping), then build the result. screenState still holds the old
     * screen until the very end, so the teardown and the builders can see where the switch came
     * from.
     */
    private static void runState(int state) {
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
                    dataStream.writeBoolean(AudioBase.musicEnabled);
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
                    resetProgress();
                }
                state = 1;
                break;
            case 36:
                // Only the "push" command goes through a confirmation, and it keeps commandArg in
                // pushArg. Any other command goes straight to 37.
                if ("push".equals(command)) {
                    pushArg = commandArg;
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
        // stack and sets Gameplay.active to false.
        if (state >= 100) {
            stackTop = 0;
            Gameplay.active = false;
            // A sound still pending from screen 103 is requested again on the way out, carrying
            // the saved busy flag.
            if (screenState == 103 && pendingSound > -1) {
                requestState(SoundTable.ids[pendingSound], busy);
            }
            switch (state) {
                case 100:
                    acceptInput = false;
                    break;
                case 101:
                    setTracking(false);
                    updateLabels(8);
                    Gameplay.stage = 0;
                    Gameplay.spawnX = 4;
                    Gameplay.spawnY = 77;
                    break;
                case 103:
                    clearPending();
                    AudioBase.stopAll();
                    menuMusicPlaying = false;
                    pendingSound = -1;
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
                        acceptInput = false;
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
                        requestState(184549632, false);
                        break;
                    }
                case 10:
                    {
                        splashStep = 0;
                        splashX = splashCenterX;
                        splashY = splashCenterY;
                        startTimer(1, 250);
                        // Mirrors the 250 ms timer just started.
                        barValues[1] = 250;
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
                        setBox(centerX, splashCenterY + background.getHeight() + textFont.getHeight() + 10, background.getWidth(), 10, 16);
                        String text = splashText;
                        beginScreen(3);
                        displayTime = 0;
                        setTextSources(text, null);
                        buildContent();
                        startThread(0);
                        break;
                    }
                case 13:
                    splashStep = 0;
                    acceptInput = false;
                    startTimer(1, 1000);
                    clearPending();
                    AudioBase.stopAll();
                    AudioBase.play(184549632);
                    menuMusicPlaying = true;
                    requestState(184549634, false);
                    break;
                case 14:
                    if (focusSprite != null) {
                        setBox(centerX, halfBufferHeight, 0, 0, 240);
                        SpriteFrame frame = focusSprite;
                        beginScreen(4);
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
                            requestState(184549634, false);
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
                        showItem(helpLabel);
                        if (flags[2]) {
                            int arrowHeight = 4;
                            if (downArrow != null) {
                                arrowHeight = downArrow.getHeight();
                            }
                            // The addition is done before the shift: width is screenWidth - 2 *
                            // (arrowHeight + 4). The default arrow height of 4 on a 240-wide
                            // screen gives 224.
                            buildMenu(centerX, 220 + font.getHeight(), screenWidth - (arrowHeight + 3 + 1 << 1), screenHeight - 220 - (footerHeight >> 1) - 5 - font.getHeight(), 16);
                            showMessage(readString(570360185 + currentItem), readString(itemTextIds[currentItem]));
                            labelFlags = 2;
                            break;
                        }
                        // The addition is done before the shift, so n items give n + 1 low bits.
                        // For example, 3 gives 15. A count of 0 yields an empty list, and a
                        // negative count makes the array allocation throw.
                        int mask = (1 << counters[currentItem] + 1) - 1;
                        int[] items = new int[counters[currentItem]];
                        for (int i = 0; i < counters[currentItem]; i++) {
                            items[i] = 570360160;
                        }
                        listeners = dispatchRecord(0, 0, new Object[]{items, new int[]{mask, mask, 1, selectedIndex}, new int[]{itemTextIds[currentItem], 32767}}, null);
                        labelFlags = 3;
                        break;
                    }
                case 28:
                    frameSprite = null;
                    leftSprite = null;
                    rightSprite = null;
                    upArrow = null;
                    stackTop = 0;
                    animFrame = 0;
                    break;
                case 30:
                    {
                        clearPending();
                        AudioBase.stopAll();
                        hideItem("In-game");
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
                        if (frameSprite == null) {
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
                        String[] values = {String.valueOf(demoSlots), String.valueOf(demoTimeLimit / 1000)};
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
                    acceptInput = false;
                    stackTop = 0;
                    break;
                case 41:
                    {
                        buildMenu(centerX, 220 + font.getHeight(), screenWidth - 10, screenHeight - 220 - (footerHeight >> 1) - 5 - font.getHeight(), 16);
                        if (messageType == 1) {
                            labelFlags = 17;
                        } else {
                            labelFlags = 1;
                        }
                        String message = readString(animStateB);
                        // Type 2 appends one extra line to the message.
                        if (messageType == 2) {
                            message = new StringBuffer().append(message).append("\n").append(readString(570360158)).toString();
                        }
                        showMessage(message, readString(animStateA));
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
                        listeners = dispatchRecord(0, 0, new Object[]{items, new int[]{enabled, enabled, 1, selectedIndex}, new int[]{570360150, 32767}}, null);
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
                        // screen. wrap returns text, line starts and line ends, in that order.
                        wrappedText = (lines = textFont.wrap(text, screenWidth * 5 / 6))[0];
                        lineStarts = lines[1];
                        lineEnds = lines[2];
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
            runState(state);
            return;
        }
        // Assigned last on purpose. The teardown switch and the checks on screenState == 103 and
        // screenState != 30 must see the screen being left.
        screenState = state;
    }

    private static void pushState() {
        // Packs the current screen into the low 16 bits and the menu's selected index (slot 3 of
        // the int[] in listeners[1]) into the high 16 bits. Case 1 of runState unpacks it the same
        // way. For example, screen 18 with item 3 selected is stored as 3 << 16 | 18 = 196626.
        // There is no bounds check, so pushing past stateStack's length throws.
        stateStack[stackTop++] = screenState | ((int[]) listeners[1])[3] << 16;
    }

    private static void setMusicEnabled(boolean enable) {
        // Cleared so that the main menu requests its music again the next time it is built.
        menuMusicPlaying = false;
        boolean soundWasOn = AudioBase.soundEnabled;
        boolean musicWasOn = AudioBase.musicEnabled;
        // Both trailing terms start with false & and are always false. The sound flag ends up true
        // only when disabling while sound was off. The music flag ends up true only when enabling
        // while music was off. Every other call leaves both cleared.
        AudioBase.soundEnabled = !enable && !soundWasOn || false & enable & soundWasOn;
        AudioBase.musicEnabled = enable && !musicWasOn || false & musicWasOn;
        // Turning music on from off stops all audio first, then starts music with 800.
        if (enable && !musicWasOn) {
            clearPending();
            AudioBase.stopAll();
            AudioBase.startMusic(800);
            return;
        }
        // Disabling with sound on only stops audio. Disabling with sound off requests a sound
        // instead. Enabling while music was already on makes no audio calls.
        if (!enable) {
            if (soundWasOn) {
                clearPending();
                AudioBase.stopAll();
                return;
            }
            requestState(184549633, false);
        }
    }
}

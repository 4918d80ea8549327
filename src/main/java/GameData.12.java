import java.util.Random;
import javax.microedition.lcdui.Graphics;

public final class GameData {
    // --- screen types ----------------------------------------------------
    private static final int TYPE_MESSAGE_SCREEN = 2;
    private static final int TYPE_PROGRESS_BAR = 3;
    private static final int TYPE_SPRITE_VIEW = 4;

    // --- miscellaneous state ---------------------------------------------
    public static final boolean[] flags = new boolean[3];

    private static String invalidPhoneNumFromMIDlet = null;
    private static String limitedVersionInfoFromMIDlet = null;
    public static boolean paused2 = false;
    private static boolean hasVersionLimits = true;
    public static int screenHeight;
    public static int screenWidth;
    private static int centerX;
    public static String demoTimeExpPrompt;
    private static int demoGameLimit;
    private static String apPhoneNumberFail;
    private static String apUpgradeOptionsText;
    private static String blankText = "";
    private static int comBufPos;

    private static short comBuf[];

    public static byte tileData[][];
    private static SpriteFrame spriteFrames[];
    private static SpriteFrame alternateSprites[];

    public static int cameraX = 0, cameraY = 0;

    private static Random random;

    public static int currentStage;
    private static int playedStage;
    private static int earnedStars;
    public static int maxStageStar[], curStageStar[];
    public static int tileSize;
    private static int resultTitleId;
    private static int resultTextId;
    private static byte resultKind;
    private static int screenState;
    private static String returnScreen;
    private static int backgroundVariant;
    public static byte phase;
    private static int stageIndex;
    private static int nextScreen;
    public static boolean transitionPending;
    private static ScriptTrigger triggers[];
    private static boolean busy2;
    private static int usedSlots[];
    private static int usedSlotCount;
    private static byte moveDir;
    private static int textOffsetY;
    private static int textAreaHeight;
    private static Font2 font;
    private static SpriteFrame customView;
    private static Object items[];
    private static int screenType;
    private static int progress;
    private static int blinkClock;
    private static char[] upperLabel;
    private static char[] lowerLabel;
    private static ScriptTrigger leftButton;
    private static ScriptTrigger labelSprite;
    public static String dialogKey;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static int boxFlags;
    private static boolean screenReady;
    private static int axisResult[];
    private static int selectedItem;
    private static char textLayout[][];
    private static int visibleLines;
    private static int textHeight;
    private static int scrollOffset;
    private static boolean dirty;
    private static boolean useDefaultBox;
    private static SpriteFrame headerImage;
    private static SpriteFrame selectionImage;
    private static SpriteFrame upArrow;
    private static SpriteFrame downArrow;
    private static SpriteFrame leftArrow;
    private static SpriteFrame rightArrow;
    private static SpriteFrame cornerTopLeft;
    private static SpriteFrame cornerBottomLeft;
    private static SpriteFrame edgeLeft;
    private static SpriteFrame edgeRight;
    private static SpriteFrame cornerTopRight;
    private static SpriteFrame cornerBottomRight;
    private static SpriteFrame edgeBottom;
    private static SpriteFrame edgeTop;
    private static int borderWidth;
    private static int arrowOffset;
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
            textLayout = font.wrapText(text, boxWidth - 4);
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
                    if (screenType == 2) {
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

    private static void scrollToItem(int itemIndex) {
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
                int tileEnd = i + (k / cornerTopLeft.getWidth()) * cornerTopLeft.getWidth();
                for (int x = i - 1; x < tileEnd; x += cornerTopLeft.getWidth()) {
                    cornerTopLeft.draw(g, x, j, 36, 0);
                    cornerBottomLeft.draw(g, x, j + l, 20, 0);
                }

                cornerTopLeft.draw(g, i + k, j, 40, 0);
                cornerBottomLeft.draw(g, i + k, j + l, 24, 0);
                for (int y = 0; y < l; y += edgeLeft.getHeight()) {
                    edgeLeft.draw(g, i, j + y, 24, 0);
                    edgeRight.draw(g, i + k, j + y, 20, 0);
                }

                cornerTopRight.draw(g, i, j, 40, 0);
                cornerBottomRight.draw(g, i + k, j, 36, 0);
                edgeBottom.draw(g, i, j + l, 24, 0);
                edgeTop.draw(g, i + k, j + l, 20, 0);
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
                headerImage.paint(g, screenWidth - headerImage.getWidth() >> 1, 0);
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
                customView.paint(g, i, j);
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
                    font.drawClipped(g, atext, lineStarts[line] + skip, lineLengths[line] - skip, lineX, lineY, i, j, k, l, anchor);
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
     * shifts by half the size difference so its centre stays put.
     */
    private static void computeAxisPosition(int pos, int size, int maxSize, boolean centered, boolean alignEnd, boolean resize) {
        if (resize) {
            if (centered) {
                pos += (size - maxSize) >> 1;
            } else if (alignEnd) {
                pos = size - maxSize;
            }
            size = maxSize;
        }
        axisResult[0] = pos;
        axisResult[1] = size;
    }

    public static void loadSprites() {
        cornerTopLeft = new SpriteFrame(loadResourceBytes(33555353));
        cornerBottomLeft = new SpriteFrame(loadResourceBytes(33555341));
        edgeLeft = new SpriteFrame(loadResourceBytes(33555288));
        edgeRight = new SpriteFrame(loadResourceBytes(33555300));
        cornerTopRight = new SpriteFrame(loadResourceBytes(33555284));
        cornerBottomRight = new SpriteFrame(loadResourceBytes(33555275));
        edgeBottom = new SpriteFrame(loadResourceBytes(33555308));
        edgeTop = new SpriteFrame(loadResourceBytes(33555363));
        // The border width used by the fallback frame comes from the corner sprite's height.
        borderWidth = cornerTopLeft.getHeight();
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
        comBuf[comBufPos] = (short)actor.state[2];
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
        busy2 = false;
        moveDir = 0;
        if (phase == 1) {
            int stage  = stageIndex;
            // The run counts as one star more than already earned. Reaching the stage maximum
            // gives result kind 3. Landing between the current and maximum count adds a star to
            // both counters and saves, and anything lower gives kind 0.
            int stars = earnedStars + 1;
            resultTitleId = 570360153;
            if (stars == maxStageStar[stage]) {
                resultKind = 3;
                resultTextId = 570360157;
            } else if (stars < maxStageStar[stage] && stars >= curStageStar[stage]) {
                resultKind = 2;
                resultTextId = 570360155;
                curStageStar[stage]++;
                earnedStars++;
                saveProgress();
            } else {
                resultKind = 0;
                resultTextId = 570360155;
            }
            transitionPending = true;
            nextScreen = 41;
            GameState.mode = 44;
            return;
        } else if (phase == 2) {
            transitionPending = true;
            nextScreen = 43;
            GameState.mode = 44;
            return;
        } else if (phase == 0) {
            if (scriptData == null) {
                // Without script data the game moves on to the stage after the current one.
                GameState.nextStage = currentStage + 1;
            } else {
                GameState.nextStage = mod.readByteArg(scriptData, i, false);
            }
            int t = playedStage;
            // In the demo the limit check runs before the star update, so the stage that hits the
            // limit is not credited.
            if (flags[2] && t == demoGameLimit) {
                transitionPending = true;
                returnScreen = demoTimeExpPrompt;
                nextScreen = 35;
                GameState.mode = 44;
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
            GameState.mode = 100;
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
}

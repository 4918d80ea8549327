import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Shared static state of the game, the frame painting for the current screen, the pause and
// start handling, and the add and remove logic for the object table. Members used here but
// declared in other parts of the class:
//   private static void resetClip(Graphics graphics)
//   private static void fillBackground(Graphics graphics, int value)
//   private static int readTileAt(short[] cells, byte[] codes, int index)
//   private static void drawText(Graphics graphics)
//   private static void paintScreen(Graphics graphics)
//   private static String formatPhone()
//   private static void dispatchRecord(int first, int second, Object[] args, Object[] extra)
//   private static void addItem(int index)
//   private static void removeItem(int index)

public final class GameData {
    public static final boolean[] flags = new boolean[3];
    private static int sleepMillis = 0;
    private static boolean allowMirror = false;
    private static String pendingText = null;
    private static long lastTime = -9223372036854775807L;
    public static int selectedIndex = -1;
    public static boolean paused = false;
    public static boolean paused2 = false;
    private static int hudOffset = 0;
    private static GameLoop actionSource;
    public static GameMIDletFAMGUY midlet;
    public static Thread[] threads = new Thread[6];
    public static int currentThread;
    private static boolean active = true;
    private static boolean idle = true;
    private static boolean paused3 = false;
    public static int screenHeight;
    public static int screenWidth;
    private static int centerX;
    private static boolean hasBackBuffer;
    private static Image backBuffer = null;
    private static Graphics activeGraphics = null;
    private static long lastFrameTime;
    private static long lastTick;
    public static Thread loaderThread;
    private static String apSubscribeText;
    private static String apUnlimitedText;
    private static boolean displayEnabled = true;
    private static boolean needsFullRedraw = true;
    private static int pendingState = -1;
    private static boolean pendingFlag = false;
    /**
     * Starting near Long.MIN_VALUE means requestState starts audio at once until startGame sets a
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
    private static short[] activeIds;
    private static int activeCount2;
    private static SpriteFrame[] hudSprites;
    private static SpriteFrame[] alternateSprites;
    public static int cameraX = 0;
    public static int cameraY = 0;
    private static int viewCols;
    private static int viewRows;
    private static int cellCount;
    private static int[] cellOffsetX;
    private static int[] cellOffsetY;
    private static int[] cellWidths;
    private static int[] cellHeights;
    private static int animFrame;
    private static boolean mirrorLayout;
    private static SpriteFrame fontHolder;
    private static int leftSlot;
    private static int rightSlot;
    private static int rightKeyMargin;
    private static int leftKeyMargin;
    private static int bonusLives;
    private static int gameMode;
    private static int drawPassCount;
    public static int tileSize;
    private static int mapWidth;
    private static int mapHeight;
    private static short[][] cellCodes;
    private static byte[][] cellBytes;
    private static byte[] baseTiles;
    private static byte[] overlayTiles;
    private static SpriteFrame[] animSets;
    private static int tileReadState;
    private static boolean threadStopped;
    private static Object[] listeners;
    private static int screenState;
    private static BitmapFont font;
    private static int imageX;
    private static int imageY;
    private static int progressValue;
    private static int backgroundX;
    private static int backgroundY;
    private static SpriteFrame background;
    private static SpriteFrame focusSprite;
    private static boolean soundOnResume;
    private static char[] lineLengths;
    private static char[] lineStarts;
    private static char[] textChars;
    private static int cursorX;
    private static int cursorY;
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
                if (hasBackBuffer && graphics != activeGraphics) {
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
                                            int startCol = cellWidths[i];
                                            int startRow = cellHeights[i];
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
                                                if (((layer = layers[id]).state & 0x4) != 0x0) {
                                                    if ((layer.state & 0x8) != 0x0) {
                                                        short posX = layer.attributes[11];
                                                        short posY = layer.attributes[12];
                                                        short lift = layer.attributes[13];
                                                        layer.sprite.draw(graphics, posX - cameraX, posY + lift - cameraY);
                                                        if (id == cursorTarget) {
                                                            int targetX = posX - cameraX;
                                                            // The target point is raised by half the cursor
                                                            // height, and the cursor box is then centred on it.
                                                            // The box moves only in game modes 1, 3, 4 and 5.
                                                            int targetY = posY + lift - cameraY - (cursorHeight >> 1);
                                                            cursorX = targetX;
                                                            cursorY = targetY;
                                                            if (cursor != null && (gameMode == 1 || gameMode == 5 || gameMode == 3 || gameMode == 4)) {
                                                                ScriptTrigger.moveTo(cursor, targetX - (cursorWidth >> 1), targetY - (cursorHeight >> 1));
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
                                                if (activeCount2 > 0) {
                                                    for (int hud = 0; hud < activeCount2; ++hud) {
                                                        Layer bar;
                                                        short kind = (bar = layers[activeIds[hud]]).attributes[44];
                                                        int barX = bar.attributes[45];
                                                        short barY = bar.attributes[46];
                                                        // This writes total into the filled attribute
                                                        // itself, so for kinds 0, 2 and 4 the change
                                                        // outlasts this frame.
                                                        if (allowMirror && (kind == 0 || kind == 2 || kind == 4)) {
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
                                    background.draw(graphics, backgroundX, backgroundY);
                                    break;
                                case 13: {
                                    needsFullRedraw = true;
                                    graphics.setColor(0);
                                    background.draw(graphics, backgroundX, backgroundY);
                                    // The band thickness grows with progressValue. With a height
                                    // of 90 and progressValue 500 it is 180000 / 1000 / 10 / 3 + 1
                                    // = 7 px, and with progressValue 0 it is 1 px.
                                    final int thickness = (background.height() * progressValue << 2) / 1000 / 10 / 3 + 1;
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
                    if (bonusLives > 0) {
                        resetClip(graphics);
                        final int iconWidth = fontHolder.width() / 3;
                        int slot;
                        // fontHolder is used as a strip three icons wide, and slot picks one of
                        // them. A slot of -1 leaves that side empty, and mirrorLayout swaps the
                        // two sides.
                        if ((slot = (mirrorLayout ? rightSlot : leftSlot)) != -1) {
                            fontHolder.draw(graphics, iconWidth * slot, iconWidth, bonusLives, 0 + leftKeyMargin, screenHeight - bonusLives);
                        }
                        if ((slot = (mirrorLayout ? leftSlot : rightSlot)) != -1) {
                            fontHolder.draw(graphics, iconWidth * slot, iconWidth, bonusLives, screenWidth - iconWidth - rightKeyMargin, screenHeight - bonusLives);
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
                    if (paused3) {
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
        AudioBase.stop();
        if (!idle) {
            if (handler) {
                loaderThread = null;
                idle = true;
                threadStopped = true;
            }
            GameState.ready = true;
            animFrame = 0;
            needsFullRedraw = true;
            dirty = true;
        }
        paused3 = true;
    }

    /**
     * A thread is started only while idle, so repeated calls without a pause in between start no
     * extra threads.
     */
    protected static void startGame() {
        dirty = true;
        // With a positive deadlineOffset, the requestState call below is queued into pendingState
        // instead of starting audio immediately.
        if (deadlineOffset > 0) {
            deadline = System.currentTimeMillis() + deadlineOffset;
        }
        if (idle) {
            idle = false;
            threadStopped = false;
            if (soundOnResume) {
                requestState(184549634, false);
            }
            lastFrameTime = System.currentTimeMillis();
            lastTick = 1000L;
            (loaderThread = new Thread(actionSource)).start();
        }
    }

    /**
     * Returns the default only when the property is absent. A present value is trimmed and may
     * come back empty.
     */
    private static String getAppProperty2(final String s, final String s2) {
        final String appProperty;
        if ((appProperty = ((MIDlet) midlet).getAppProperty(s)) == null) {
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
    private static void requestState(final int pending, final boolean pendingFlag) {
        if (System.currentTimeMillis() >= deadline) {
            clearPending();
            AudioBase.start(pending, pendingFlag);
        } else {
            pendingState = pending;
            GameData.pendingFlag = pendingFlag;
        }
    }

    private static void clearPending() {
        pendingState = -1;
        pendingFlag = false;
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
        // initialize runs after the attributes are filled, and the object enters the active list
        // before addItem sees it.
        layer.initialize();
        layer.setFrame(0);
        activateObject(index);
        addItem(index);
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
        removeItem(i);
        --objectCount;
        if (currentScriptId == i) {
            currentScriptId = -1;
        }
        if (cursorTarget == i) {
            cursorTarget = -1;
        }
        // The slot is cleared last, because deactivateObject and removeItem still read layers[i].
        layers[i] = null;
    }

    /**
     * Bit 0x80 marks membership, and attributes[1] holds the position in activeList. A second
     * activation is ignored, and activeList needs room for one more entry.
     */
    private static void activateObject(int n) {
        final Layer lb;
        if (((lb = layers[n]).state & 0x80) == 0x0) {
            activeList[activeCount] = (short) n;
            lb.attributes[1] = (short) activeCount;
            ++activeCount;
            lb.state |= 0x80;
        }
    }

    /**
     * Removal keeps the order. Later entries shift down one place and their stored positions are
     * rewritten. For example, removing 9 from [4, 9, 2] gives [4, 2] with layers[2].attributes[1]
     * set to 1.
     */
    private static void deactivateObject(int i) {
        final Layer lb;
        if (((lb = layers[i]).state & 0x80) != 0x0) {
            int position = lb.attributes[1];
            lb.attributes[1] = -1;
            lb.state &= 0xFFFFFF7F;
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

}

public final class GameData {
    public static final boolean[] switches = new boolean[3];
    private static boolean allowMirror = false;
    private static String pendingText = null;
    private static String lastText = null;
    public static boolean active = false;
    public static boolean busy = false;
    private static boolean firstRun = true;
    public static int state;
    private static String extraText = null;
    private static boolean cheatsEnabled;
    private static int objectCount;
    private static Layer[] layers;
    private static int activeCount;
    private static short[] activeList;
    private static boolean lookAheadEnabled;
    public static int followOffsetX;
    public static int followOffsetY;
    private static int cellWidth;
    private static int cellHeight;
    private static int viewWidth;
    private static int viewHeight;
    private static int cellLeft;
    private static int cellTop;
    private static int cellRight;
    private static int cellBottom;
    public static int viewScale;
    private static int keysHeld;
    private static int keysLatched;
    private static int keysPressed;
    private static int keysClicked;
    private static boolean inputLocked = true;
    public static int resultX;
    public static int resultY;
    private static int changedMask;
    private static int changedSides;
    public static int cameraX = 0;
    public static int cameraY = 0;
    public static int screenWidth;
    public static int screenHeight;

    // Indices of values
    static final int LAYER_LINK_COLLIDERS = 41;
    static final int LAYER_ID = 31;
    static final int LV0 = 33;
    static final int LV1 = 32;
    static final int LV2 = 34;
    static final int LAYER_IMG_WIDTH = 8;
    static final int LAYER_IMG_HEIGHT = 9;
    static final int LAYER_COLHOT_Y = 12;
    static final int LAYER_COLHOT_X = 11;
    static final int LAYER_COLBOX_HEIGHT = 7;
    static final int LAYER_COLBOX_WIDTH = 6;
    static final int LAYER_LINE_X = 49;
    static final int LAYER_LINE_Y = 50;

    // Activates objects entering the cells around the view and deactivates those leaving them
    private static void updateVisibleCells(boolean force) {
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
                    int x1 = layer.attrs[LAYER_COLHOT_X] + layer.attrs[LAYER_COLBOX_WIDTH];
                    int y1 = layer.attrs[LAYER_COLHOT_Y] + layer.attrs[LAYER_COLBOX_HEIGHT];
                    int x2 = x1 + layer.attrs[LAYER_IMG_WIDTH];
                    int y2 = y1 + layer.attrs[LAYER_IMG_HEIGHT];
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
    private static void updateFollowOffset(int index) {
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
     * Leaves keysPressed and keysClicked untouched.
     */
    private static void clearKeys() {
        keysHeld = 0;
        keysLatched = 0;
    }

    /**
     * Locking drops held, pressed and clicked keys but leaves keysLatched.
     */
    private static void setInputLocked(boolean locked) {
        inputLocked = locked;
        if (locked) {
            keysHeld = 0;
            keysPressed = 0;
            keysClicked = 0;
        }
    }

    private static void keyPressed(int keyMask) {
        if (!inputLocked) {
            keysPressed |= keyMask;
            keysHeld |= keyMask;
        }
    }

    private static void keyReleased(int keyMask) {
        if (!inputLocked) {
            // A click is a key both pressed and released while input was unlocked. keysPressed is
            // not cleared on release.
            keysClicked |= keysPressed & keyMask;
            keysHeld &= ~keyMask;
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
            Layer masterObj = (Layer) layers[linked];
            moveBy(masterObj, linked, sx, sy);
        } else {
            int numActive = activeCount;
            short[] activeObjectsA = activeList;
            for (int i = 0; i < numActive; i++) {
                int k = activeObjectsA[i];
                Layer z = (Layer) layers[k];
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
        int acc0 = layer.attrs[LV1],
                acc1 = layer.attrs[LV0],
                acc2 = layer.attrs[LV2];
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

            // lv0set, from the LV1 attribute, stops the mover. lv2set pushes the other object.
            // lv1set only reports the hit. lv3collide tells whether the other object also reacts
            // to this one's ID.
            boolean lv0set = (acc0 & otherBit) != 0;
            boolean lv1set = (acc1 & otherBit) != 0;
            boolean lv2set = (acc2 & otherBit) != 0;
            boolean lv3collide = ((checking.attrs[LV1] | checking.attrs[LV0] | checking.attrs[LV2]) & (1 << layerId)) != 0;
            if (!lv0set && !lv1set && !lv2set && !lv3collide) {
                continue;
            }

            // set x,y,w,h for collision check
            int offX = checking.attrs[LAYER_COLBOX_WIDTH];
            int offY = checking.attrs[LAYER_COLBOX_HEIGHT];
            int boxW = checking.attrs[LAYER_IMG_WIDTH];
            int boxH = checking.attrs[LAYER_IMG_HEIGHT];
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
                        int otherX1 = checking.attrs[LAYER_COLBOX_WIDTH] + checking.attrs[LAYER_COLHOT_X];
                        int otherY1 = checking.attrs[LAYER_COLBOX_HEIGHT] + checking.attrs[LAYER_COLHOT_Y];
                        int otherX2 = otherX1 + checking.attrs[LAYER_IMG_WIDTH];
                        int otherY2 = otherY1 + checking.attrs[LAYER_IMG_HEIGHT];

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
                                linked = tryLink(k, index, -1, -1);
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
                if (GameData.cheatsEnabled && GameData.allowMirror && layer.type == 0x19) {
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
}

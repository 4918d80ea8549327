/*
 * Plays and draws layered sprite animations stored in GameData tables. An animation is a list of
 * segment durations: start sums them into totalLength, and advance moves a position forward or
 * back through the segments, looping or clamping at the ends. currentValue then gives the frame
 * for the current segment. renderParts walks that frame's parts and sub-parts, swapping in the
 * slot's palette alternatives, and drawPart either draws each piece (mode 0) or grows the static
 * bounds box (mode 2). render and computeBounds pass the screen offset and Graphics through static
 * fields, so their calls must not overlap.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteAnimation {
    int group;
    int slot;
    int frame;
    /**
     * Added to frame when indexing the duration and frame tables; changing it restarts the
     * animation.
     */
    int frameOffset;
    /**
     * Bit 2 mirrors x, bit 1 mirrors y and bit 4 swaps the axes; drawPart applies them.
     */
    int flags;
    private int highlightKey;
    /**
     * Id of the frame whose highlighted part box is held in cacheX to cacheHeight, or -1 when none
     * is held.
     */
    int cacheKey;
    int cacheX;
    int cacheY;
    int cacheWidth;
    int cacheHeight;
    private int[] durations;
    boolean looping;
    /**
     * +1 when playing forward, -1 when reversed.
     */
    private int direction;
    /**
     * Elapsed time within the animation, from 0 to totalLength.
     */
    private int position;
    /**
     * previousPosition and targetPosition bound the current segment; targetPosition is the edge
     * reached next in the current direction.
     */
    private int previousPosition;
    private int targetPosition;
    private int segmentCount;
    private int segmentIndex;
    private int totalLength;
    private static int offsetX;
    private static int offsetY;
    private static Graphics currentGraphics;
    /**
     * Filled by computeBounds as minX, minY, maxX, maxY, width, height.
     */
    public static int[] bounds;

    static {
        bounds = new int[6];
    }

    public SpriteAnimation() {
        this(0, 0);
    }

    private SpriteAnimation(int group, int slot) {
        super();
        this.setGroupAndSlot(0, 0);
    }

    public final boolean isReady() {
        // Playback needs loaded flags, frames for the group and slot, and a prior start that set
        // durations.
        return GameData.hasLoadedFlags() && GameData.hasFrames(this.group, this.slot) && this.durations != null;
    }

    public final void setGroupAndSlot(int group, int slot) {
        this.group = group;
        this.slot = slot;
        // Changing the sprite drops any recorded highlight box.
        this.cacheKey = -1;
    }

    public final void start(int frame, boolean looping, int flags) {
        this.frame = frame;
        // The frame entry holds one duration per segment.
        this.durations = GameData.frameDurations[this.group][this.frame + this.frameOffset];
        this.segmentCount = this.durations.length;
        int total = 0;

        for(int i = 0; i < this.segmentCount; ++i) {
            total += this.durations[i];
        }

        this.totalLength = total;
        this.looping = looping;
        // Sets segment 0 with previousPosition 0, so playback begins at the start.
        this.resetSegment(1);
        this.position = this.previousPosition;
        this.direction = 1;
        this.flags = flags;
    }

    public final void setFrameOffset(int frameOffset) {
        this.frameOffset = frameOffset;
        // Re-runs start with the current settings so the durations match the new offset.
        this.start(this.frame, this.looping, this.flags);
    }

    public final void setFlags(int flags) {
        this.flags = flags;
    }

    public final boolean advance(int delta) {
        // A finished animation or a zero delta leaves everything unchanged.
        if (!this.isFinished() && delta != 0) {
            this.position += this.direction * delta;

            // Loops because one delta may cross several segments. For example, with durations
            // {100,50}, position 0 and delta 160, the position first passes 100 into segment 1
            // with target 150, then passes 150 on the last segment.
            while(this.direction > 0 && this.position >= this.targetPosition || this.direction < 0 && this.position <= this.targetPosition) {
                if (this.segmentIndex == (this.direction > 0 ? this.segmentCount - 1 : 0)) {
                    // Without looping, the position clamps to the end and the method reports
                    // completion with true.
                    if (!this.looping) {
                        this.position = this.direction > 0 ? this.totalLength : 0;
                        return true;
                    }

                    // Looping carries the overshoot into the next pass, so 160 on a total of 150
                    // becomes 10 in segment 0.
                    this.position -= this.direction * this.totalLength;
                    this.resetSegment(this.direction);
                    continue;
                }

                // Steps to the neighbouring segment and shifts the window by that segment's
                // duration.
                this.segmentIndex += this.direction;
                this.previousPosition = this.targetPosition;
                this.targetPosition += this.direction * this.durations[this.segmentIndex];
            }
        }

        // false means the animation is still running or has just looped.
        return false;
    }

    public final void render(Graphics graphics, int x, int y) {
        // Static so renderParts and drawPart can read them without passing them down.
        offsetX = x;
        offsetY = y;
        currentGraphics = graphics;
        this.renderParts(0);
        // Cleared after drawing so the Graphics is not held.
        currentGraphics = null;
    }

    public final void computeBounds() {
        // Starts with an inverted box so the first part sets every edge.
        bounds[0] = 2147483647;
        bounds[1] = 2147483647;
        bounds[2] = -2147483648;
        bounds[3] = -2147483648;
        this.renderParts(2);
        // The size counts both edges, so edges 10 and 20 give 11.
        bounds[4] = bounds[2] - bounds[0] + 1;
        bounds[5] = bounds[3] - bounds[1] + 1;
    }

    public final void setHighlightKey(int highlightKey) {
        this.highlightKey = highlightKey;
        this.cacheKey = -1;
    }

    public final void reverse() {
        // Swaps the segment edges and flips direction, so playback runs backwards from the current
        // position.
        int previous = this.previousPosition;
        this.previousPosition = this.targetPosition;
        this.targetPosition = previous;
        this.direction = -this.direction;
    }

    public final boolean isFinished() {
        // Finished means not looping, on the last segment for the current direction, and exactly
        // at its far edge.
        return !this.looping && this.segmentIndex == (this.direction > 0 ? this.segmentCount - 1 : 0) && this.position == this.targetPosition;
    }

    public final int currentValue() {
        return GameData.frameIndices[this.group][this.frame + this.frameOffset][this.segmentIndex];
    }

    private void renderParts(int mode) {
        // The frame id for the current segment selects the part lists.
        short frameId = GameData.frameIndices[this.group][this.frame + this.frameOffset][this.segmentIndex];
        short[] parts = GameData.partIndices[this.group][frameId];
        int[] offsets = GameData.partOffsets[this.group][frameId];
        byte[] altKinds = null;
        short[] altParts = null;
        short[] altOffsetX = null;
        short[] altOffsetY = null;
        byte palette;
        // -1 means the slot has no palette, so parts are drawn as stored.
        if ((palette = GameData.slotPalette[this.group][this.slot]) != -1) {
            altParts = GameData.altParts[palette];
            altKinds = GameData.altKinds[palette];
            altOffsetX = GameData.altOffsetX[palette];
            altOffsetY = GameData.altOffsetY[palette];
        }

        byte[] partCounts = GameData.partCounts[this.group];
        short[][] subIndices = GameData.partSubIndices[this.group];
        int[][] subOffsets = GameData.partSubOffsets[this.group];

        // Parts are drawn from last to first, and so are the sub-parts within each part.
        for(int partIndex = GameData.partsPerFrame[this.group][frameId] - 1; partIndex >= 0; --partIndex) {
            int part = parts[partIndex];
            int packed;
            // Each offset packs x in the high 16 bits and a signed y in the low 16 bits, so
            // 0x0003FFFE gives x 3 and y -2.
            short baseY = (short)(packed = offsets[partIndex]);
            int baseX = packed >> 16;
            short[] subParts = subIndices[part];
            int[] subPartOffsets = subOffsets[part];
            if (palette == -1) {
                for(int sub = partCounts[part] - 1; sub >= 0; --sub) {
                    int subPart = subParts[sub];
                    int subOffset;
                    this.drawPart(mode, frameId, subPart, baseX + ((subOffset = subPartOffsets[sub]) >> 16), baseY + (short)subOffset);
                }
            } else {
                byte count;
                // The sub-part list holds the base entries first, then count entries per slot, so
                // slot n's alternatives begin at count * n.
                int altBase = (count = partCounts[part]) * this.slot;

                for(int sub = count - 1; sub >= 0; --sub) {
                    int subPart = subParts[sub];
                    int subOffset;
                    int subX = (subOffset = subPartOffsets[sub]) >> 16;
                    int partY = baseY + (short)subOffset;
                    int partX = baseX + subX;
                    short alt;
                    // -1 means this sub-part has no alternative.
                    if ((alt = subParts[altBase + sub]) == -1) {
                        this.drawPart(mode, frameId, subPart, partX, partY);
                    } else {
                        byte altKind = altKinds[alt];
                        short altPart = altParts[alt];
                        short altX = altOffsetX[alt];
                        short altY = altOffsetY[alt];
                        // Kind 0 replaces the sub-part, kind 1 draws the alternative on top of it,
                        // and any other kind draws the alternative underneath.
                        if (altKind == 0) {
                            this.drawPart(mode, frameId, altPart, partX + altX, partY + altY);
                        } else if (altKind == 1) {
                            this.drawPart(mode, frameId, subPart, partX, partY);
                            this.drawPart(mode, frameId, altPart, partX + altX, partY + altY);
                        } else {
                            this.drawPart(mode, frameId, altPart, partX + altX, partY + altY);
                            this.drawPart(mode, frameId, subPart, partX, partY);
                        }
                    }
                }
            }
        }

    }

    private void drawPart(int mode, int frameKey, int part, int x, int y) {
        boolean isHandle;
        int width;
        int height;
        // Handle parts take their size from the slot's sprite, and bit 4 of their handle flags
        // swaps width and height.
        if (isHandle = GameData.isHandle(part)) {
            SpriteFrame sprite = GameData.getSlot(part, false);
            if ((GameData.getHandleFlags(part) & 4) == 0) {
                width = sprite.getWidth();
                height = sprite.getHeight();
            } else {
                width = sprite.getHeight();
                height = sprite.getWidth();
            }
        } else {
            // Non-handle parts index the shape tables from 2334 on.
            int index;
            width = GameData.widthTable[index = part - 2334];
            height = GameData.heightTable[index];
        }

        // Mirroring uses the far edge, so x 5 with width 10 becomes -15.
        if ((this.flags & 2) != 0) {
            x = -(x + width);
        }

        if ((this.flags & 1) != 0) {
            y = -(y + height);
        }

        // The swap runs after mirroring, so the coordinates exchanged are the already mirrored
        // ones.
        if ((this.flags & 4) != 0) {
            int swap = x;
            x = y;
            y = swap;
            swap = width;
            width = height;
            height = swap;
        }

        // Records the first matching part's box per frame; the cacheKey check stops later matching
        // parts in the same frame from overwriting it.
        if (this.highlightKey > 0 && this.cacheKey != frameKey && GameData.isHighlightable(part) && this.highlightKey == GameData.highlightKeys[part - 2334]) {
            this.cacheKey = frameKey;
            this.cacheX = x;
            this.cacheY = y;
            this.cacheWidth = width;
            this.cacheHeight = height;
        }

        int screenX = x + offsetX;
        int screenY = y + offsetY;
        if (mode == 0) {
            // In draw mode, parts lying fully outside the screen are skipped.
            if (screenX + width < 0 || screenX >= GameData.screenWidth || screenY + height < 0 || screenY >= GameData.screenHeight) {
                return;
            }

            if (isHandle) {
                SpriteFrame sprite = GameData.getSlot(part, false);
                Graphics graphics = currentGraphics;
                int drawFlags = GameData.computeFlags(this.flags, GameData.getHandleFlags(part));
                // Anchor 20 is TOP|LEFT.
                sprite.draw(graphics, screenX, screenY, 20, drawFlags);
            } else {
                int color;
                // A colour of -1 means the shape is not drawn.
                if ((color = GameData.colors[part - 2334]) != -1) {
                    currentGraphics.setColor(color);
                    currentGraphics.fillRect(screenX, screenY, width, height);
                }
            }
        } else if (mode != 1) {
            int edge = bounds[0];
            if (screenX < edge) {
                edge = screenX;
            }

            bounds[0] = edge;
            edge = bounds[2];
            // The right edge uses x + width, one past the last pixel; the bottom edge does the
            // same.
            if (screenX + width >= edge) {
                edge = screenX + width;
            }

            bounds[2] = edge;
            edge = bounds[1];
            if (screenY < edge) {
                edge = screenY;
            }

            bounds[1] = edge;
            edge = bounds[3];
            if (screenY + height >= edge) {
                edge = screenY + height;
            }

            bounds[3] = edge;
        }

    }

    private void resetSegment(int direction) {
        // Direction 1 places the window on the first segment; any other value places it on the
        // last, counting down from totalLength.
        if (direction == 1) {
            this.segmentIndex = 0;
            this.previousPosition = 0;
            this.targetPosition = this.durations[0];
        } else {
            this.segmentIndex = this.segmentCount - 1;
            this.previousPosition = this.totalLength;
            this.targetPosition = this.totalLength - this.durations[this.segmentCount - 1];
        }

    }
}

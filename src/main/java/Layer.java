/*
 * One game object of a level: its attribute array, flag word, sprite, event script state and the
 * per-tick movement that drives the GameData movement and collision helpers. The object's script
 * is section `type` of the loaded script table; events are bits of pendingEvents run by GameData.
 */
public final class Layer
{
    // ---------------------------------------------------------------------------------------------
    // Attributes and flags
    // ---------------------------------------------------------------------------------------------

    /** The attribute array; params, attrs, vars and state are the same array. */
    public short[] attributes;
    public short[] params;
    public short[] attrs;
    public short[] vars;
    public short[] state;

    /**
     * Flag word: 2 alive, 4 visible, 8 animated, 0x20 restart requested, 0x40 script pending,
     * 0x80 active, 0x100 in the draw list, 0x200/0x400 moving on x/y, 0x800 lift moving, 0x1000/0x2000
     * moving towards a target on x/y, 0x4000 lift gravity, 0x8000 has a collision id, 0x10000 stop/
     * report/push masks, 0x20000 overlap mask, 0x40000 line mask, 0x80000 tile collision,
     * 0x100000/0x200000 world bounds (+margin), 0x800000/0x1000000 screen bounds (+margin),
     * 0x4000000 linked to, 0x8000000 links to, 0x10000000 being carried, 0x20000000 may link,
     * 0x40000000 falling, 0x80000000 event 57 at the animation end.
     */
    public int flags;

    /** Object type (the constructor argument); kind is the same value. */
    public int type;
    public int kind;

    /** Created by script opcode 16; null until then. */
    public SpriteAnimation sprite;

    // ---------------------------------------------------------------------------------------------
    // Script state
    // ---------------------------------------------------------------------------------------------

    public short[] stateRanges;
    public byte[] eventIds;
    public short[] handlerRanges;
    public short[] conditionOffsets;
    public byte[] conditionMasks;
    public byte[] opcodes;
    public byte[] operands;
    public short[] operandOffsets;

    /** Pending events, bit e of byte e >> 3. */
    public byte[] pendingEvents;
    public byte[] stateStack;
    public int stackTop;
    /** (kind << 16) | target state; kinds 2 replace, 3 push, 4 pop. Applied by GameData.runScript. */
    public int pendingTransition;
    /** Value stored by opcode 33. */
    public int scriptValue;

    /** Shared operand cursor of readArg and readValue. */
    public static int readPos;

    private static final short[] NO_STATES = { 0, 0 };
    private static final short[] NO_HANDLERS = { 0 };

    public Layer(int type)
    {
        this.type = type;
        this.kind = type;
        attributes = new short[64];
        params = attributes;
        attrs = attributes;
        vars = attributes;
        state = attributes;
        attributes[1] = -1;
        attributes[10] = -1;
        attributes[37] = -1;
        attributes[41] = -1;
        pendingEvents = new byte[32];
        stateStack = new byte[16];

        short[][] ranges = GameData.sectionGroupOffsets;
        if (ranges != null && type >= 0 && type < ranges.length && ranges[type] != null && ranges[type].length > 1)
        {
            attributes[0] = GameData.sectionKinds[type];
            stateRanges = ranges[type];
            eventIds = GameData.sectionEventIds[type];
            handlerRanges = GameData.sectionRunOffsets[type];
            conditionOffsets = GameData.sectionExtraOffsets[type];
            // null when no handler of the section has a condition mask
            conditionMasks = GameData.sectionExtraData != null ? GameData.sectionExtraData[type] : null;
            opcodes = GameData.sectionRunData[type];
            operandOffsets = GameData.sectionRunValues[type];
        }
        else
        {
            stateRanges = NO_STATES;
            eventIds = new byte[0];
            handlerRanges = NO_HANDLERS;
            conditionOffsets = new short[0];
            opcodes = new byte[0];
            operandOffsets = new short[0];
        }
        operands = GameData.auxData != null ? GameData.auxData : new byte[0];
    }

    // ---------------------------------------------------------------------------------------------
    // Events and states
    // ---------------------------------------------------------------------------------------------

    public void sendEvent(int e)
    {
        pendingEvents[(e >> 3) & 31] |= (byte) (1 << (e & 7));
        flags |= 0x40;
    }

    public void sendCommand(int e)
    {
        sendEvent(e);
    }

    public void queueEvent(int e)
    {
        sendEvent(e);
    }

    /**
     * Posts event e to this object. GameData.runScript calls enterState(0) after it has put the new
     * state on the stack, so this must not touch the stack: event 0 is the entry event of the
     * state now on top. Script opcode 11 uses it to send any event to itself.
     */
    public void enterState(int e)
    {
        sendEvent(e);
    }

    /** Restarts the script: only the base state 0 on the stack, nothing pending or requested. */
    public void reset()
    {
        stackTop = 0;
        stateStack[0] = 0;
        pendingTransition = 0;
        for (int i = 0; i < pendingEvents.length; i++)
            pendingEvents[i] = 0;
    }

    /** Makes the object alive (flag 2, which every event sender and the tick require) and posts the entry event of its current state. */
    public void init()
    {
        flags |= 2;
        sendEvent(0);
    }

    /** Makes s the only state on the stack and posts its entry event. */
    public void setFrame(int s)
    {
        stackTop = 0;
        stateStack[0] = (byte) s;
        pendingTransition = 0;
        sendEvent(0);
    }

    // ---------------------------------------------------------------------------------------------
    // Operands
    // ---------------------------------------------------------------------------------------------

    public int readArg(byte[] d, int off, boolean signed)
    {
        if (off != -1)
            readPos = off;
        int v = d[readPos++];
        return signed ? v : v & 0xFF;
    }

    public int readByteArg(byte[] d, int off, boolean signed)
    {
        return readArg(d, off, signed);
    }

    public int readValue(byte[] d, int off, boolean signed)
    {
        if (off != -1)
            readPos = off;
        int hi = d[readPos++];
        int lo = d[readPos++];
        int v;
        if (hi == -128)
            v = evalOperand((byte) lo);
        else
            v = (hi << 8) | (lo & 0xFF);
        return signed ? (short) v : v & 0xFFFF;
    }

    public int readShortArg(byte[] d, int off, boolean signed)
    {
        return readValue(d, off, signed);
    }

    public int evalOperand(byte code)
    {
        if (code >= 0)
            return attributes[code];
        return GameData.globals[-code - 1];
    }

    // ---------------------------------------------------------------------------------------------
    // Movement
    // ---------------------------------------------------------------------------------------------

    private int get32(int hi, int lo)
    {
        return (attributes[hi] << 16) | (attributes[lo] & 0xFFFF);
    }

    private void put32(int hi, int lo, int v)
    {
        attributes[hi] = (short) (v >> 16);
        attributes[lo] = (short) v;
    }

    /** Speed (16.16 per tick at 77 ms) scaled by GameData.viewScale (256 = 1.0). */
    private static int scaled(int speed)
    {
        return (int) (((long) speed * GameData.viewScale) >> 8);
    }

    /**
     * One tick of the object: moves it by its speeds, runs the collision tests its flags ask for,
     * carries the objects linked to it, swings a line object and keeps the camera on it when it
     * is the tracked object. dt (the frame time) is not needed: speeds are scaled by viewScale.
     */
    public void update(int index, int dt)
    {
        short[] a = attributes;
        if (a[0] < 1)
            return;
        boolean carried = (flags & 0x10000000) != 0;
        int oldX = a[11];
        int oldY = a[12];
        int posX = get32(11, 14);
        int posY = get32(12, 15);

        // ---- displacement in 16.16
        int dx = 0;
        int dy = 0;
        if ((flags & 0x200) != 0)
        {
            int v = scaled(get32(18, 21));
            if (!carried)
            {
                if ((flags & 0x1000) != 0)
                {
                    if (a[27] < oldX)
                        v = -v;
                }
                else if ((a[17] & 3) == 1)
                    v = -v;
            }
            dx = v;
        }
        if ((flags & 0x400) != 0)
        {
            int v = scaled(get32(19, 22));
            if (!carried)
            {
                if ((flags & 0x2000) != 0)
                {
                    if (a[28] < oldY)
                        v = -v;
                }
                else if ((a[17] & 0xC) == 4)
                    v = -v;
            }
            dy = v;
        }
        if (!carried && (flags & 0x40000000) != 0)
            dy += scaled(get32(24, 25));

        int newPosX = posX + dx;
        int newPosY = posY + dy;
        int nx = newPosX >> 16;
        int ny = newPosY >> 16;

        // ---- collisions, on the box (x + [6], y + [7], [8], [9])
        int offX = a[6];
        int offY = a[7];
        int w = a[8];
        int h = a[9];
        int bx = oldX + offX;
        int by = oldY + offY;
        int nbx = nx + offX;
        int nby = ny + offY;
        boolean blockedX = false;
        boolean blockedY = false;

        if ((flags & 0x80000) != 0 && (nbx != bx || nby != by))
        {
            int set = a[2];
            if (set >= 0 && set < GameData.cellCount)
            {
                int sides = 0;
                if (nbx != bx && GameData.hitTestX(set, bx, by, w, h, nbx))
                {
                    sides |= nbx < bx ? 1 : 2;
                    nbx = GameData.hitX;
                    blockedX = true;
                }
                if (nby != by && GameData.hitTestY(set, nbx, by, w, h, nby))
                {
                    sides |= nby < by ? 4 : 8;
                    nby = GameData.hitY;
                    blockedY = true;
                }
                if (sides != 0)
                {
                    sendEvent(58);
                    if ((sides & 1) != 0)
                        sendEvent(59);
                    else if ((sides & 2) != 0)
                        sendEvent(60);
                    if ((sides & 4) != 0)
                        sendEvent(61);
                    else if ((sides & 8) != 0)
                        sendEvent(62);
                }
            }
        }

        if ((flags & 0x10000) != 0 && (nbx != bx || nby != by))
        {
            if (GameData.collideStatic(this, index, bx, by, w, h, nbx, nby))
            {
                if (GameData.resultX != nbx)
                    blockedX = true;
                if (GameData.resultY != nby)
                    blockedY = true;
                nbx = GameData.resultX;
                nby = GameData.resultY;
            }
        }

        if ((flags & 0x40000) != 0 && a[36] != 0 && a[0] != 7 && (nbx != bx || nby != by))
        {
            // The point that meets line objects is the sprite centre, as in GameData.moveActor
            // (which hangs a caught object on the line by that point); without a sprite it is
            // the centre of the box.
            int cx;
            int cy;
            if (sprite != null)
            {
                cx = sprite.cacheX + (sprite.cacheWidth >> 1) - offX;
                cy = sprite.cacheY + (sprite.cacheHeight >> 1) - offY;
            }
            else
            {
                cx = w >> 1;
                cy = h >> 1;
            }
            if (GameData.reflectOffSegment(this, index, a[36], bx + cx, by + cy, nbx + cx, nby + cy))
            {
                nbx = GameData.resultX - cx;
                nby = GameData.resultY - cy;
            }
        }

        if ((flags & 0x20000) != 0 && a[35] != 0)
            GameData.moveAndCollide(this, index, a[35], nbx, nby, w, h);

        if ((flags & 0x100000) != 0)
        {
            if (GameData.clampToRect(this, nbx, nby, w, h, 0, 0, GameData.worldWidth, GameData.worldHeight, 79, (flags & 0x200000) != 0))
            {
                nbx = GameData.resultX;
                nby = GameData.resultY;
            }
        }
        if ((flags & 0x800000) != 0)
        {
            if (GameData.clampToRect(this, nbx, nby, w, h, GameData.cameraX, GameData.cameraY, GameData.viewWidth, GameData.viewHeight, 84, (flags & 0x1000000) != 0))
            {
                nbx = GameData.resultX;
                nby = GameData.resultY;
            }
        }

        // ---- new position (keeping the fraction unless a test moved the object)
        nx = nbx - offX;
        ny = nby - offY;
        if (nx != (newPosX >> 16))
            newPosX = nx << 16;
        if (ny != (newPosY >> 16))
            newPosY = ny << 16;
        put32(11, 14, newPosX);
        put32(12, 15, newPosY);

        if (!carried)
        {
            // ---- moves towards a target (opcodes 26 and 27)
            if ((flags & 0x3000) != 0)
            {
                boolean done = false;
                if (a[26] > 0)
                    a[26]--;
                if ((flags & 0x1000) != 0)
                {
                    int tx = a[27];
                    if (blockedX || a[26] <= 0 || (dx >= 0 ? nx >= tx : nx <= tx))
                    {
                        if (!blockedX && !blockedY)
                            put32(11, 14, tx << 16);
                        stopX();
                        done = true;
                    }
                }
                if ((flags & 0x2000) != 0)
                {
                    int ty = a[28];
                    if (blockedY || a[26] <= 0 || (dy >= 0 ? ny >= ty : ny <= ty))
                    {
                        if (!blockedX && !blockedY)
                            put32(12, 15, ty << 16);
                        stopY();
                        done = true;
                    }
                }
                if (done && (flags & 0x3000) == 0)
                    sendEvent(56);
            }

            // ---- jump arc on the lift (opcode 27)
            if ((flags & 0x4800) != 0)
            {
                int v = get32(20, 23);
                int lift = get32(13, 16);
                if ((flags & 0x800) != 0)
                    lift += scaled(v);
                if ((flags & 0x4000) != 0)
                    v += scaled(get32(29, 30));
                if (v > 0 && lift >= 0)
                {
                    lift = 0;
                    v = 0;
                    flags &= ~0x4800;
                }
                put32(20, 23, v);
                put32(13, 16, lift);
            }

            // ---- swing of a line object
            if (a[0] == 7)
                GameData.moveActor(this, index);
        }

        // ---- carry the objects linked to this one
        int movedX = a[11] - oldX;
        int movedY = a[12] - oldY;
        if ((flags & 0x4000000) != 0 && (movedX != 0 || movedY != 0))
            GameData.moveGroup(this, index, movedX, movedY);

        // ---- camera
        if (index == GameData.currentScriptId && !GameData.cameraLocked)
            GameData.setScrollTarget(a[11] + GameData.followOffsetX, a[12] + a[13] + GameData.followOffsetY, 0);
    }

    private void stopX()
    {
        attributes[18] = 0;
        attributes[21] = 0;
        flags &= ~0x1200;
    }

    private void stopY()
    {
        attributes[19] = 0;
        attributes[22] = 0;
        flags &= ~0x2400;
    }
}

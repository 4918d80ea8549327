/*
 * One game object of a level: its attribute array, flag word, sprite, event script state and the
 * per-tick movement that drives the GameData movement and collision helpers.
 *
 * ==================================================================================================
 * SCRIPT TABLE BINDING (object type -> script section)
 * ==================================================================================================
 * new Layer(type) binds section number `type` of resource /390 (0x03000390), which advanceStage
 * step 5 has loaded into GameData (one array per section i):
 *
 *   file (per section, see data.md 4.14)      GameData array              Layer field
 *   s8 kind                                   sectionKinds[i]             attributes[0]
 *   s8 stateCount; stateCount x s8 events     sectionGroupOffsets[i]      stateRanges  (running sums,
 *                                                                          stateCount+1 entries)
 *   E x u8 event id                           tileData[i]                 eventIds
 *   E x u8 (low 7 bits = op count,            sectionRunOffsets[i]        handlerRanges (running sums,
 *           bit 7 = has condition mask)                                    E+1 entries)
 *                                             sectionExtraOffsets[i]      conditionOffsets (-1 = none)
 *   4 bytes per masked handler                sectionExtraData[i]         conditionMasks
 *   R x u8 opcode                             sectionRunData[i]           opcodes
 *   R x s16 operand offset                    sectionRunValues[i]         operandOffsets
 *   (after all sections) s16 len; len bytes   auxData (one shared pool)   operands
 *
 * No conversion is needed: step 5 already stores the running sums. A type with no section (index
 * out of range, or a section of size 0) gets attributes[0] = 0 and one state with no events, so no
 * script ever runs for it. Handler h of event entry e runs the ops [handlerRanges[e],
 * handlerRanges[e+1]); a handler whose conditionOffsets[e] >= 0 runs only when bit (type & 31) of
 * the 4 mask bytes conditionMasks[off..off+3] is set (byte (type&31)>>3, bit (type&7)), LSB first.
 *
 * ==================================================================================================
 * EVENTS
 * ==================================================================================================
 * sendEvent(e) = sendCommand(e) = queueEvent(e) = enterState(e): set bit e of pendingEvents and flag
 * 0x40; GameData's tick then runs the script of the object (runScript walks the state stack from
 * the top; the first handler found for a pending event consumes it).
 *   0        entry of a state: posted by every goto/push/pop (opcodes 5/6/7, GameData calls
 *            enterState(0) after changing the stack) and on creation (init/initialize/setFrame),
 *            so the base state 0's event-0 handler is the object's start-up code. A pushed state
 *            without an event-0 handler lets the event reach the states below it (their start-up
 *            code runs again): give such states an event-0 handler, even one with 0 ops.
 *   1, 2     not sent by anything
 *   3..23    key pressed, 24..44 key released (key bits 16..16777216 of the key word)
 *   45 action key; 46 left, 47 right, 48 up, 49 down pressed; 50 all directions released,
 *   51 horizontal released, 52 vertical released, 53 any direction pressed, 54 horizontal pressed,
 *   55 vertical pressed                                     (only to the player object)
 *   56       (this file) a move towards a target (opcodes 26/27) has ended
 *   57       animation ended (after opcode 17, or 18 when the animation changed)
 *   58 blocked by an object or a solid tile (opcode 41 slots 0-2, opcode 37); 59 blocked on the left,
 *            60 right, 61 top, 62 bottom; 63+n touched the object whose id (opcode 40) is n (0..15)
 *   79..83   (this file) world edge (opcode 38): 79 any, 80 left, 81 right, 82 top, 83 bottom
 *   84..88   (this file) screen edge (opcode 39): 84 any, 85 left, 86 right, 87 top, 88 bottom
 *   96 overlaps an object of mask slot 3 (opcode 41 slot 3), 97 is overlapped by one, 98+n
 *            overlapped by the object with id n
 *   114 crossed / was crossed by a line object (kind 7); 115 linked; 120..123 swing ends;
 *   124 a message opened; 125 pause toggled
 *
 * ==================================================================================================
 * OPERAND ENCODING (bytes of the shared pool `operands`, read from operandOffsets[op])
 * ==================================================================================================
 * A handler op reads its operands in order with a shared cursor, static Layer.readPos:
 *   readArg(d, off, signed)   (alias readByteArg)  : 1 byte. off != -1 first moves the cursor to
 *                             off; the byte at the cursor is read and the cursor advances by 1.
 *                             signed -> -128..127, unsigned -> 0..255.
 *   readValue(d, off, signed) (alias readShortArg) : 2 bytes, same cursor rule, big-endian:
 *                             signed -> -32768..32767, unsigned -> 0..65535,
 *                             EXCEPT a first byte 0x80: then the value is the variable named by the
 *                             second byte (see evalOperand), e.g. 80 05 = vars[5], 80 FF = globals[0].
 *                             (So the constants 0x8000..0x80FF cannot be written directly.) This
 *                             is forced by opcode 51 (target = left OP right, both read with
 *                             readValue), which is otherwise unable to read a variable.
 *   evalOperand(code)         : one raw byte naming a variable: code >= 0 -> attributes[code];
 *                             code < 0 -> GameData.globals[-code - 1] (-1 = globals[0]); the same
 *                             convention as the raw target byte of opcodes 9, 10, 42 and 51.
 * Operand layouts used by the interpreter (b = readArg byte, s = signed, u = unsigned,
 * V = readValue 2 bytes, t = raw target byte):
 *   0  spawn (queued, runs after the tick): b type(u) V dx V dy b facing(u) V p3 V p4 V p5 ->
 *      an object of `type` at (x+dx, y+dy) (absolute when this kind is 0), attributes[17] = facing
 *      (1 = left/mirrored, 2 = right), attributes[3..5] = p3..p5, owner/layer = own attributes[2];
 *      (if spawnLayer = addObject); type 155 is special   1 = same + b layer(u) (owner override)
 *   2  (none) remove self     5/6/7 b state: goto / push / pop-and-replace      9, 10 t V
 *   11 b event to self        12 b event, b type: event to all objects of type  13 b event to linked
 *   15 b visible              16 b anim, b variant      17 b frame, b loop, b restart   18 b anim
 *   20 b(s) x dir (-1 left, 1 right, 0 none)     21 b(s) y dir (-1 up, 1 down)
 *   22 b(s) x speed, 23 b(s) y speed (x tileSize, see update)   25 b(s) speed on facing axes/0 stop
 *   26 V dx V dy b(s) speed: move to x+dx,y+dy        27 = 26 + V height: jump (vars[26] >= 2)
 *   28 b snap b lock (camera follows)   29 b cell b x b y   30 b result  31 b touch   32 b toggle
 *   33 V(u) value   34 t draw-order key index (>= 0)   35 b fall speed (x tileSize)
 *   36 V(s) box x, V(s) box y, V(u) w, V(u) h (relative to x,y)   37 b on, b (ignored): tile collision
 *   38 b(s) 0 = keep in world, 1 = same allowing the box fully outside, other = off   39 same, screen
 *   40 b(s) id (>= 0: own collision id 0..15, clears slots; < 0 off)
 *   41 b(s) bit (id 0..15, < 0 clears the slot), b slot: 0 = stop at, 1 = report, 2 = push,
 *      3 = overlap test, 4 = line objects (slot 3 needs a sprite)
 *   42 t (store own index)  43 b(s) target to link to   44 unlink  45 b(s) link id bit  46 b(s) side
 *   47 b(s) distance (< 0 starts a chain), t left variable, b comparison (0 == 1 != 2 > 3 < 4 >= 5 <=),
 *      V right: if false skip `distance` ops        48 b(s) distance: skip if an earlier test passed
 *   49 b(s) distance, b chance (of 128)   50 b(s) distance   51 t target, V left, b op (+ - * / % & | ^),
 *      V right    52 b next stage   54 b text, b position, b type   56 b music, b loop   58 V(u) sound
 *   59 b(s) a [b(s) b, b(s) c]
 *
 * ==================================================================================================
 * ATTRIBUTES (one short[] seen as attributes / params / attrs / vars / state)
 * ==================================================================================================
 *  0 kind (>=1 has a position, >=2 has a facing, 7 = line/swing object)  1 slot in the active list
 *  2 object layer (owner)  3..5 level data  6,7 box offset  8,9 box size  10 slot in the draw list
 * 11,12 x,y  13 lift (drawn y offset, jump height)  14,15,16 fractions of 11,12,13
 * 17 facing bits (1 left, 2 right, 4 up, 8 down)  18/21 x speed, 19/22 y speed, 20/23 lift speed,
 * 24/25 fall speed, 29/30 lift gravity (each pair = 16.16 high/low)  26 steps left of a move
 * 27,28 move target  31 collision id  32 stop mask, 33 report mask, 34 push mask, 35 overlap mask,
 * 36 line mask  37 last sprite frame hit  38 link fraction  39 link id mask  40 link sides
 * 41 link partner  42..51 line/swing object (length, limits, heading, velocity, arm vector)
 *
 * ==================================================================================================
 * MOVEMENT (update, once per tick for every alive active object with attributes[0] >= 1)
 * ==================================================================================================
 * Speeds are magnitudes per tick (a tick is 77 ms at GameData.viewScale 256; a larger viewScale
 * scales them up); the sign comes from the facing bits: x moves left when attributes[17] & 3 == 1,
 * else right; y moves up when attributes[17] & 12 == 4, else down. A negative speed reverses that.
 *   22/23 x/y speed (flag 0x200/0x400): GameData.applyXSpeed/applyYSpeed store arg*tileSize split
 *         by xSpeedShift k, xSpeedMask, xFractionShift (y likewise), i.e. arg*tileSize/2^k px a
 *         tick. Those GameData fields were never assigned in the pieces (k = 0: arg 1 = 16 px a
 *         tick); proposed k = 6, mask 0x3F, fraction shift 16, the unit of opcode 26 (arg 4 = 1 px).
 *   25    arg != 0: that speed on each axis whose facing bit is set; 0: stop both axes.
 *   26    move by (dx, dy) at |arg|*tileSize/64 px a tick; ends (event 56) on reaching the target,
 *         when blocked, or after attributes[26] ticks; the position snaps to the target.
 *   27    = 26 plus a jump: attributes[13] (drawn y offset) rises and falls back to 0 meanwhile.
 *   35    fall: arg*tileSize/256 px a tick downwards (flag 0x40000000), on top of 23.
 * Then, on the box (x + attributes[6], y + attributes[7], attributes[8] x attributes[9]), in order:
 *   tiles (37 on; map layer = attributes[2]): stop before solid tiles, events 58 + 59..62;
 *   objects (41 slots 0..2): GameData.collideStatic (stop / report / push), events 58..78;
 *   line objects (41 slot 4): GameData.reflectOffSegment, events 114, 63+n (may link);
 *   overlap (41 slot 3, every tick even when still): GameData.moveAndCollide, events 96..113;
 *   world (38) then screen (39) bounds: GameData.clampToRect, events 79..83 / 84..88.
 * An object others are linked to (0x4000000) carries them by its own displacement (moveGroup);
 * a kind 7 object then swings (GameData.moveActor); the camera object (opcode 28, unless locked)
 * gets GameData.setScrollTarget(x + followOffsetX, y + lift + followOffsetY).
 * Collisions between objects need: the other object alive, opcode 40 on it (id n, flag 0x8000),
 * and bit n in the mover's mask (41 bit n, slot).
 *
 * Minimal player (section of its type, kind 2): state 0 with handlers
 *   event 0  : 31 01 (becomes the object that gets the keys, see GameData playerIndex),
 *              28 00 00 (camera follows), 15 01 (visible), 16 aa vv (sprite), 36 box, 40 00 (id 0)
 *   event 46 : 20 FF, 22 ss      event 47 : 20 01, 22 ss      event 51 : 22 00   (left/right/none)
 *   event 48 : 21 FF, 23 ss      event 49 : 21 01, 23 ss      event 52 : 23 00   (up/down/none)
 * and a reacting object: event 0: 15 01, 16 .., 36 box, 40 01, 41 00 03 (overlap test against
 * id 0); event 96 (it overlaps the player): e.g. 52 nn (go to stage nn: level end) or 11 ee.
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
            eventIds = GameData.tileData[type];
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

    public void initialize()
    {
        init();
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

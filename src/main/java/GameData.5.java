import java.util.Random;

/**
 * Static game state, together with the event script interpreter for layers.
 */
public final class GameData
{
    public static final boolean[] flags = new boolean[3];
    private static String pendingText = null;
    private static long lastTime = -9223372036854775807L;
    public static int selectedIndex = -1;
    public static boolean paused = false;
    public static boolean paused2 = false;
    private static int extraPercentA = 0;
    private static int pvcTimer = 0;
    private static int bvsTimer = 0;
    public static int currentThread;
    private static boolean active = true;
    private static boolean paused3 = false;
    public static int screenHeight;
    public static int screenWidth;
    private static int centerX;
    private static long lastFrameTime;
    private static long lastTickB;
    private static long frameStartTime;
    public static String titleText;
    public static String demoPlayExpText;
    public static String demoTimeExpPrompt;
    public static String carrierDeviceId;
    private static int retryCount = 0;
    private static long deadline = -9223372036854775807L;
    private static Layer[] layers;
    private static int activeCount;
    private static short[] activeList;
    private static int selectedSlot;
    private static int commandTop;
    /**
     * Command records are eight shorts each, and commandTop indexes the next free record.
     */
    private static short[] commandBuffer;
    public static short[] globals;
    public static int currentScriptId;
    private static boolean cameraLocked;
    private static int eventPos;
    private static int eventEnd;
    private static int touchScriptId;
    private static boolean scriptToggle;
    /**
     * Holds at most 10 script ids (see opcode 59).
     */
    private static short[] activeIds;
    private static int activeCount2;
    private static SpriteFrame[] frameSprites;
    private static int snapScroll = 0;
    private static int cellCount;
    public static int scriptResult;
    private static int[] cellPosX;
    private static int[] cellPosY;
    private static int gameMode;
    public static int[] counters;
    public static int tileSize;
    private static int animStateA;
    private static int animStateB;
    private static byte resultType;
    private static int screenState;
    private static int messageType;
    private static int boxY;
    private static int boxX;
    private static int boxHeight;
    private static int boxWidth;
    private static String currentLabel;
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
    private static ScriptTrigger cursor;
    private static ScriptTrigger touchNode2;
    private static ScriptTrigger touchNode3;
    private static ScriptTrigger touchNode4;
    private static ScriptTrigger touchNode5;
    private static ScriptTrigger[] touchNodes;
    private static boolean busy2;
    private static int triggerCount;
    private static byte wideMessageType;
    private static byte moveDir;
    private static Font2 font;
    private static ScriptTrigger labelSprite;
    public static String dialogKey;
    private static boolean dirty;
    private static SpriteFrame edgeLeft;
    private static int borderWidth;
    /**
     * Shared by all handlers, so an else-if chain can span several opcodes.
     */
    private static boolean conditionResult;
    private static Random random2;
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
        layer.stateFlags &= ~0x40;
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
                    // consumed whether or not this handler runs. Later entries and deeper states
                    // no longer see it.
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
                            eventPos = eventEnd;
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
                                commandBuffer[commandTop - 8] = (short)value;
                                break;
                            }

                            case 2: // '\002'
                                // Only fields 1 and 4 are written. The other six shorts of the
                                // record keep whatever the buffer already held.
                                commandBuffer[commandTop + 1] = -1;
                                commandBuffer[commandTop + 4] = (short)scriptId;
                                commandTop += 8;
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
                                    layer.stateFlags |= 4;
                                else
                                    layer.stateFlags &= ~4;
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
                                sprite.setAnimation(animation, variant);
                                short facing = 0;
                                if(layer.vars[0] >= 2)
                                    facing = layer.vars[17];
                                // Bit 0 of vars[17] is the direction opcode 20 sets for a negative
                                // value, and it selects transform 2, as opcode 20 does. The facing
                                // is honoured only when vars[0] is at least 2.
                                sprite.setFrame(0, true, (facing & 1) != 0 ? 2 : 0);
                                // Flag 8 mirrors whether the new animation is already finished.
                                if(sprite.isFinished())
                                    layer.stateFlags |= 8;
                                else
                                    layer.stateFlags &= ~8;
                                break;
                            }

                            case 17: // '\021'
                            {
                                // Requires the sprite created by an earlier opcode 16.
                                SpriteAnimation sprite = layer.sprite;
                                int frame = layer.readArg(data, offset, false);
                                int loop = layer.readArg(data, -1, false);
                                int restart = layer.readArg(data, -1, false);
                                sprite.setFrame(frame, loop != 0, sprite.transform);
                                if(restart != 0)
                                    sprite.restart();
                                // Bit 31 is set whenever the frame is set, whereas opcode 18 sets
                                // it only on an actual animation change.
                                layer.stateFlags |= 0x80000000;
                                break;
                            }

                            case 18: // '\022'
                            {
                                int animation = layer.readArg(data, offset, false);
                                SpriteAnimation sprite = layer.sprite;
                                if(animation != sprite.animation)
                                {
                                    sprite.changeAnimation(animation);
                                    layer.stateFlags |= 0x80000000;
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
                                        layer.sprite.setTransform(0);
                                } else
                                if(direction < 0)
                                {
                                    layer.vars[17] |= 1;
                                    layer.vars[17] &= ~2;
                                    if(layer.sprite != null)
                                        layer.sprite.setTransform(2);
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
                                layer.stateFlags |= 0x4800;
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
                                    // not while busy2 is set by gameMode 6; opcode 53 clears it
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
                                     layer.kind == 140) && !busy2)
                                    {
                                        // The old "In-game" item is removed and touchNodes cleared
                                        // first, so modes that create no triggers leave nothing
                                        // registered.
                                        removeItem((Object) "In-game");
                                        touchNodes = null;
                                        resetInput();
                                        if(layer.kind != 83 && layer.kind != 213 && layer.kind != 140)
                                        {
                                            // gameMode 6 uses fixed triggers and does not read the
                                            // sprite size.
                                            if(gameMode != 6 && layer.sprite != null)
                                            {
                                                layer.sprite.updateBounds();
                                                spriteWidth =
                                                  SpriteAnimation.bounds[4];
                                                spriteHeight =
                                                  SpriteAnimation.bounds[5];
                                                // Kind 82 uses twice the sprite width.
                                                if(layer.kind == 82)
                                                    spriteWidth <<= 1;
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
                                                busy2 = true;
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
                                            if(touchNodes != null)
                                            {
                                                registerItem("In-game", touchNodes);
                                                activateItem((Object) "In-game");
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
                                            activateItem((Object) "In-game");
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
                                break;
                            }

                            case 35: // '#'
                            {
                                int speed;
                                // Flag 0x40000000 tracks whether the speed is nonzero.
                                if((speed = layer.readArg(data, offset, false) * tileSize) != 0)
                                    layer.stateFlags |= 0x40000000;
                                else
                                    layer.stateFlags &= 0xbfffffff;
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
                                    layer.stateFlags |= 0x80000;
                                else
                                    layer.stateFlags &= ~0x80000;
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
                                    layer.stateFlags |= 0x100000;
                                    if(mode == 1)
                                        layer.stateFlags |= 0x200000;
                                } else
                                {
                                    layer.stateFlags &= ~0x700000;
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
                                    layer.stateFlags |= 0x800000;
                                    if(mode == 1)
                                        layer.stateFlags |= 0x1000000;
                                } else
                                {
                                    layer.stateFlags &= 0xfc7fffff;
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

                                    layer.stateFlags |= 0x8000;
                                } else
                                {
                                    layer.stateFlags &= ~0x78000;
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
                                            layer.stateFlags |= 0x10000;
                                        } else
                                        {
                                            if(slot == 3)
                                            {
                                                // Slot 3 requires a sprite; slot 4 works without
                                                // one.
                                                layer.stateFlags |= 0x20000;
                                                layer.sprite.adjustAttachments(1);
                                                // vars[37] is reset to -1 whenever the attachments
                                                // change.
                                                layer.vars[37] = -1;
                                            } else
                                            if(slot == 4)
                                            {
                                                layer.stateFlags |= 0x40000;
                                                if(layer.sprite != null)
                                                {
                                                    layer.sprite.adjustAttachments(1);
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
                                                layer.stateFlags &= ~0x10000;
                                        } else
                                        {
                                            if(slot == 3)
                                            {
                                                layer.stateFlags &= ~0x20000;
                                                layer.sprite.adjustAttachments(-1);
                                                layer.vars[37] = -1;
                                            } else
                                            if(slot == 4)
                                            {
                                                layer.stateFlags &= ~0x40000;
                                                if(layer.sprite != null)
                                                {
                                                    layer.sprite.adjustAttachments(-1);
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
                                if(extraPercentA > 0)
                                {
                                    // extraPercentA is added to vars[11] as it is, only for kinds
                                    // 232 and 132, and before linking.
                                    if(layer.kind == 232)
                                        layer.vars[11] += extraPercentA;
                                    if(layer.kind == 132)
                                        layer.vars[11] += extraPercentA;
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
                                if(((self = layers[scriptId]).stateFlags & 0x8000000) != 0)
                                {
                                    self.stateFlags &= 0xf7ffffff;
                                    short partnerId = self.vars[41];
                                    Layer partner;
                                    // If the partner still has a partner of its own, only its
                                    // 0x4000000 flag is cleared.
                                    if((partner = layers[partnerId]).vars[41] >= 0)
                                    {
                                        partner.stateFlags &= 0xfbffffff;
                                        break;
                                    }
                                    // relink the partner when exactly one other linked layer still points at it
                                    int linked = 0;
                                    short lastLinked = -1;
                                    for(int i = 0; i < activeCount; i++)
                                    {
                                        short otherId = activeList[i];
                                        Layer other;
                                        if(((other = layers[otherId]).stateFlags & 0x8000000) != 0 && other.vars[41] == partnerId)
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
                                    layer.stateFlags |= 0x20000000;
                                    layer.vars[39] |= (short)(1 << bit);
                                } else
                                {
                                    layer.stateFlags &= 0xdfffffff;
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
                                    randomRoll = random2.nextInt() & 0x7f;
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
                                removeItem((Object) "In-game");
                                busy2 = false;
                                // In phase 2 the game goes to screen 43 and skips the result setup
                                // below.
                                if(phase == 2)
                                {
                                    transitionPending = true;
                                    nextScreen = 43;
                                    GameState.hudMessageExpiry = 44;
                                    break;
                                }
                                if(gameMode == 15)
                                {
                                    // counters[15] is only ever raised from 0 to 1, so repeating
                                    // this does not count twice.
                                    if(counters[15] == 0)
                                        counters[15]++;
                                    animStateA = 570360153;
                                    animStateB = 570360156;
                                    resultType = 3;
                                    saveRecords();
                                } else
                                {
                                    animStateA = 570360152;
                                    animStateB = 570360154;
                                    resultType = 1;
                                }
                                transitionPending = true;
                                nextScreen = 41;
                                GameState.hudMessageExpiry = 44;
                                break;

                            case 54: // '6'
                            {
                                int textIndex = layer.readArg(data, offset, false);
                                int position = layer.readArg(data, -1, false);
                                // Message types start at 1 because the argument is offset by one.
                                int type = layer.readArg(data, -1, false) + 1;
                                clearPending2();
                                notifyNodes(124, 3, 0);
                                dirty = true;
                                messageType = type;
                                moveDir = (byte)type;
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
                                setBox(boxX, boxY, boxWidth, boxHeight, 0);
                                showMessage(currentLabel, null);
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
                                activateItem((Object) dialogKey);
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
                                    pauseGame(MenuData.musicIds[music], loop != 0);
                                break;
                            }

                            case 57: // '9'
                                clearPending();
                                AudioBase.stopMusic();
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
                                    for(int i = 0; i < activeCount2; i++)
                                        if(activeIds[i] == scriptId)
                                        {
                                            for(int j = i; j < activeCount2 - 1; j++)
                                                activeIds[j] = activeIds[j + 1];

                                            activeCount2--;
                                        }

                                } else
                                {
                                    int second = layer.readArg(data, -1, true);
                                    int third = layer.readArg(data, -1, true);
                                    // The list holds at most 10 ids. When it is full, the request
                                    // is dropped and the layer's vars are left unchanged.
                                    if(activeCount2 < 10)
                                    {
                                        Layer target;
                                        (target = layers[scriptId]).vars[44] = (short)first;
                                        target.vars[45] = (short)second;
                                        target.vars[46] = (short)third;
                                        activeIds[activeCount2++] = (short)scriptId;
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
}

import java.util.Stack;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class GameData {
  public static final boolean[] flags = new boolean[3];
  private static String pendingText = null;
  private static String pauseSoftkeyText = null;
  public static int selectedIndex = -1;
  public static boolean paused = false;
  public static boolean paused2 = false;
  private static GameLoop actionSource;
  public static GameMIDletFAMGUY midlet;
  public static Thread[] threads = new Thread[6];
  public static int currentThread;
  public static Display display;
  public static int screenHeight;
  public static int screenWidth;
  private static String statusText = null;
  private static long lastFrameTime;
  private static long frameStartTime;
  private static Thread workerThread;
  public static String demoTimeExpPrompt;
  private static String apUrl;
  private static String apPhoneNumberText;
  private static Layer[] layers;
  private static int activeCount;
  private static short[] activeList;
  public static int currentScriptId;
  public static int followOffsetX;
  public static int followOffsetY;
  public static int viewScale;
  public static int sweepDeltaX;
  public static int sweepDeltaY;
  private static int changedMask;

  private static int scrollMode = 0;
  private static int scrollSpeed = 16;
  public static int cameraX = 0;
  public static int cameraY = 0;
  private static int targetCameraX = 0;
  private static int targetCameraY = 0;

  public static int viewWidth;
  public static int viewHeight;
  private static int cellCount;
  public static int lastCellIndex;
  private static int[] parallaxX;
  private static int[] parallaxY;
  private static int[] cellOffsetX;
  private static int[] cellOffsetY;
  private static int[] cellWidths;
  private static int[] cellHeights;
  private static byte[] sineTable;

  private static boolean[] timerActive;

  private static int[] timerValues;

  private static int[] barValues;

  private static Stack graphicsClipStack;

  private static boolean clearOnRelease;
  private static int heldKeys;
  private static int animFrame;
  private static int triggeredKeys;

  private static int leftKeyCode;
  private static int rightKeyCode;
  private static int backKeyCode;
  private static boolean keysSwapped;
  private static Command leftCommand;
  private static Command rightCommand;
  private static char[] leftLabel;
  private static char[] rightLabel;
  private static char[] leftLabelB;
  private static char[] rightLabelA;
  private static char[] rightLabelC;
  private static char[] rightLabelB;
  private static char[] labelAltE;
  private static TextRenderer fontHolder;

  private static int leftLabelIndex;
  private static int rightLabelIndex;
  private static int leftPriority;
  private static int rightPriority;
  private static int[] keyRemap;
  private static char[] noLabel;
  private static int labelHeight;

  public static int currentStage;
  private static int gameMode;
  private static byte[] stageTable;

  private static int stageTicks;
  public static int worldWidth;
  public static int worldHeight;
  private static int[] indexTable;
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
                && other.sprite.frame >= 0
                && other.sprite.frame == other.sprite.currentValue()
                && other.sprite.frame != other.attributes[37]) {
              int cwx = other.sprite.offsetX + (other.sprite.width >> 1);
              int cwy = other.sprite.offsetY + (other.sprite.height >> 1);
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
                  other.attributes[37] = (short) other.sprite.frame;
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
            - parent.sprite.offsetX
            - (parent.sprite.width >> 1)
            - parent.attributes[11];
        int dy = layer.attributes[12] + ((stepY * fx) >> 16)
            - parent.sprite.offsetY
            - (parent.sprite.height >> 1)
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

  private static int readUnsignedShort(byte[] data) {
      // Bytes 2 and 3, big-endian, read as 0..65535.
      return (short)(((data[2] << 8) & '\uff00') | (data[3] & 255)) & '\uffff';
  }

  private static void allocateTiles(int count) {
    cellCount = count;
    lastCellIndex = count - 1;
    parallaxX = new int[cellCount];
    parallaxY = new int[cellCount];
    cellOffsetX = new int[cellCount];
    cellOffsetY = new int[cellCount];
    cellWidths = new int[cellCount];
    cellHeights = new int[cellCount];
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
              cellWidths[i] = dx / 16;
              cellHeights[i] = dy / 16;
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
             closeStore((RecordStore)null);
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
      barValues[idx] = 0;
      timerValues[idx] = value;
      timerActive[idx] = true;
  }

  private static boolean tickTimer(int idx, int dt) {
    boolean expired = false;
    if(timerActive[idx]) {
        timerValues[idx] -= dt;
        if(timerValues[idx] <= 0) {
            // A positive barValues entry is a repeat interval. Adding it keeps the overshoot, so a
            // repeating timer does not drift. With 0 the timer is one-shot.
            if(barValues[idx] > 0) {
                timerValues[idx] += barValues[idx];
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
     int[] clip = (int[])((int[])graphicsClipStack.pop());
     g.setClip(clip[0], clip[1], clip[2], clip[3]);
  }

  private static void resetClip(Graphics g) {
     g.setClip(0, 0, screenWidth, screenHeight);
  }

  private static void clearAllKeys() {
     for(int i = 0; i < 32; ++i) {
        clearFlags(1 << i);
     }

     triggeredKeys = 0;
     animFrame = 0;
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
      if(gameMode == 6 && keyCode > 48 && keyCode < 57 && !digitKeysEnabled) {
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
          animFrame = 0;
          clearFlags(keyCommand);
      }
  }

  private static int mapKeyCode(int keyCode) {
    int mapped = 0;
    switch(keyCode) {
    case 35:
        mapped = 1024;
        break;
     case 42:
        mapped = 512;
        break;
     case 48:
        mapped = 1048576;
        break;
     case 49:
        mapped = 524288;
        break;
     // Digits 2, 4, 5, 6 and 8 set their own bit plus the bit of the matching game action (UP 256,
     // LEFT 64, FIRE 16, RIGHT 32, DOWN 128).
     case 50:
        mapped = 262400;
        break;
     case 51:
        mapped = 131072;
         break;
     case 52:
         mapped = 65600;
         break;
     case 53:
         mapped = 16810000;
         break;
     case 54:
         mapped = 16416;
         break;
     case 55:
         mapped = 8192;
         break;
     case 56:
         mapped = 4224;
         break;
     case 57:
         mapped = 2048;
         break;
    default:
       int action = 0;

       try {
          action = ((Canvas)actionSource).getGameAction(keyCode);
       } catch (Exception ignored) {
          ;
       }

       switch(action) {
       case 1:
           mapped = 256;
           break;
       case 2:
           mapped = 64;
           break;
       case 3:
       case 4:
       case 7:
       // Unlisted actions, and 0 when getGameAction throws, map to 33554432.
       default:
           mapped = 33554432;
           break;
       case 5:
           mapped = 32;
           break;
       case 6:
           mapped = 128;
           break;
       case 8:
           mapped = 16777232;
           break;
       case 9:
           mapped = 8;
           break;
       case 10:
           mapped = 4;
           break;
       case 11:
           mapped = 2;
           break;
       case 12:
           mapped = 1;
       }
    }

    return mapped;
  }

  private static boolean isPressed(int mask) {
     return (animFrame & mask) != 0;
  }

  private static boolean isHeld(int mask) {
     return (heldKeys & mask) != 0;
  }

  public static void addTrigger(int flags) {
     triggeredKeys |= flags;
  }

  private static void markPressed(int flag) {
     if(flag != 4194304 && flag != 2097152) {
        animFrame |= flag;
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
        leftLabel = labelAltE;
        leftLabelIndex = 0;
        break;
     case 4:
        leftLabel = leftLabelB;
        leftLabelIndex = 0;
        break;
     default:
        leftLabel = noLabel;
        leftLabelIndex = -1;
     }

     switch(flags & 26) {
     case 2:
        rightLabel = rightLabelA;
        rightLabelIndex = 1;
        break;
     case 8:
        rightLabel = rightLabelB;
        rightLabelIndex = 1;
        break;
     case 16:
        rightLabel = rightLabelC;
        rightLabelIndex = 2;
        break;
     default:
        rightLabel = noLabel;
        rightLabelIndex = -1;
     }

     labelHeight = fontHolder.getHeight();
  }

   public static final boolean isStageReady() {
      // True once 10 ticks have passed since setStage.
      return stageTicks >= 10;
   }

   public static void setStage(int stage) {
      stageTicks = 0;
      currentStage = stage;
      // stageTable holds 7 bytes per stage; the first is the game mode.
      gameMode = stageTable[currentStage * 7];
   }
}

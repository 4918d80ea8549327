import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameData
{

	public static final boolean[] flags = new boolean[3];
	private static boolean godMode = false;
	private static String debugMessage = null;
	private static long debugMessageUntil = -9223372036854775807L;
	private static String auxText = null;
	public static boolean ready = false;
	private static GameLoop canvas;
	public static GameMIDletFAMGUY midlet;
	private static int pauseThreshold = 0;
	public static Thread[] threads = new Thread[6];
	private static boolean repaintPending = true;
	private static boolean suspended = true;
	private static boolean frameDrawn = false;
	public static int screenHeight;
	public static int screenWidth;
	private static boolean useBackBuffer;
	private static Image backBuffer = null;
	private static Graphics backGraphics = null;
	private static String exitUrl = null;
	private static long lastFrameTime;
	private static long lastDelta;
	private static long totalTime;
	public static int frameMode = 0;
	public static Thread mainThread;
	private static Thread loopThread;
	private static boolean demoPlayUsed = false;
	public static String buyUrl;
	public static String buyPrompt;
	public static String demoPlaysExpiredText;
	public static String demoTimeExpiredText;
	private static int demoPlayLimit;
	private static int demoPlaysLeft;
	private static int demoTimeLimit;
	private static int demoTimeUsed;
	private static int demoLevel;
	private static String infoText;
	private static String labelText;
	private static String noteText;
	private static String hintText;
	private static String titleText;
	private static String codeInput = "";
	private static boolean firstOptionSelected = true;
	private static String purchaseMethod;
	private static int minFrameDelay;
	private static boolean cheatsEnabled;
	private static int replayDelay = 0;
	private static int pendingSound = -1;
	private static boolean pendingSoundLoop = false;
	private static long pendingSoundTime = -9223372036854775807L;
	private static int pendingSoundCount = 0;
	private static long stopSoundTime = Long.MAX_VALUE;
	private static Scene[] scenes;
	public static short[] playerStats;
	public static int speedScale;
	public static final byte[] stepTable = {6, 14, 26, 31, 39, 42, 47, 52};
	private static int dialogTimer;
	private static boolean[] timerActive;
	private static int prevKeyEvents;
	private static int keyRepeatTimer;
	private static int keyEvents;
	private static boolean softKeysSwapped;
	private static char[] softLabelLeft;
	private static char[] softLabelRight;
	private static char[] menuLabel;
	private static char[] selectLabel;
	private static char[] backLabel;
	private static int leftSoftKey;
	private static int rightSoftKey;
	private static int countdown;
	private static int dialogMode;
	public static int savedLevel;
	private static int levelCursor;
	private static int[][] levelTable;
	public static int[] unlockAll;
	public static int[] unlockedLevels;
	private static byte[] dialogData;
	private static int loadedCount;
	private static String[] languages;
	private static int languageIndex;
	private static Object[] menu;
	private static String[] dialogText;
	private static byte endChoice;
	private static int state;
	private static BitmapFont font;
	private static boolean confirmed;
	private static int yesState;
	private static int noState;
	private static String demoMessage;
	private static String purchaseUrl;
	private static int returnCount;
	private static int countdownTimer;
	private static int drawX;
	private static int drawY;
	private static int splashWidth;
	private static int splashBounce;
	private static int splashTime;
	private static int baseX;
	private static int baseY;
	private static Sprite logoSprite;
	private static Sprite splashSprite;
	private static Sprite[] splashFrames;
	private static int loadStep;
	private static int loadTotal;
	private static int savedScrollMode;
	private static int savedScroll;
	private static String loadingText;
	private static int gameFrame;
	public static byte gameMode;
	private static int categoryIndex;
	private static int musicIndex;
	private static boolean musicLoop;
	private static int afterLoadState;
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
	private static byte scrollMode;
	private static int listTop;
	private static int listHeight;
	private static BitmapFont listFont;
	private static int timerDuration;
	private static int listMode;
	private static int loadPercent;
	private static int listTime;
	public static String levelName;
	private static int listX;
	private static int listY;
	private static int listWidth;
	private static boolean listActive;
	private static int selectedIndex;
	private static char[][] listLines;
	private static int visibleRows;
	private static int contentHeight;
	private static int scrollY;
	private static boolean listTouched;
	private static int repeatTimer;
	private static Sprite backgroundSprite;
	private static Sprite frameSprite;
	private static Sprite arrowSprite;
	private static Sprite iconSprite;
	private static Sprite buttonSprite;
	private static Sprite cursorSprite;
	private static int animFrame;
	private static int animTimer;

	public static void runLoop()
	{
		Thread currentThread = Thread.currentThread();

		// only one thread may run the loop at a time
		synchronized (canvas)
		{
			// Any thread other than mainThread returns at once. mainThread polls every 50 ms,
			// holding the canvas lock, until the previous loop thread sets loopThread back to null
			// on exit.
			while (loopThread != null)
			{
				if (mainThread != currentThread)
				{
					return;
				}
				try
				{
					Thread.sleep(50L);
				} catch (InterruptedException interruptedexception)
				{
				}
			}
			loopThread = currentThread;
		}
		do
		{
			frameDrawn = false;
			long now;
			long delta;
			// wait until at least 10 ms have passed since the last frame
			while ((delta = (now = System.currentTimeMillis()) - lastFrameTime) < 10L)
			{
			}
			lastFrameTime = now;
			// A frame gap longer than pauseThreshold ms during play pauses the game. A
			// pauseThreshold of 0 disables this.
			if (pauseThreshold > 0 && delta > pauseThreshold && state == 101)
			{
				pauseGame(false);
			}
			// A scheduled sound plays once its time has passed. A pendingSound of -1 only clears
			// the schedule.
			if (pendingSoundCount > 0 && System.currentTimeMillis() >= pendingSoundTime)
			{
				if (pendingSound != -1)
				{
					Sound.play(pendingSound, pendingSoundLoop);
				}
				clearPending();
			}
			// Long.MAX_VALUE means no stop is scheduled. It is restored after firing, so the stop
			// happens once.
			if (stopSoundTime < System.currentTimeMillis())
			{
				clearPending();
				Sound.stopAll();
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
			if (suspended)
			{
				try
				{
					Thread.sleep(50L);
				} catch (InterruptedException interruptedexception1)
				{
				}
			} else
			{
				synchronized (midlet)
				{
					int elapsed = (int) delta;
					if (state != 103)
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
									TouchZone zone = (TouchZone) zones[index];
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
									if (zone.type == 3 && tapCount == 2 && pointerReleased)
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
									if (zone.type == 0)
									{
										int keyMask = zone.keyMask;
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
										TouchZone.trigger(zone, 0);
									}
									if (pointerReleased && hit)
									{
										TouchZone.trigger(zone, 1);
									}
								}
							}
							// Dragging emulates direction keys, only in states above 100 and only
							// while no tap window is open. A key is pressed once when the pointer
							// passes dragThreshold from the origin and released when it comes back
							// inside. For example, with origin x 100 and threshold 20, x 79
							// presses 65600 and x 81 releases it. Lifting the pointer releases all
							// of them.
							if (state > 100 && tapTimer < 0 && (dragHorizontal || dragVertical))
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
							if (state > 100 && dialogData != null)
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
					// Last frame's key events move to prevKeyEvents, and this frame collects from
					// zero.
					prevKeyEvents = keyEvents;
					keyEvents = 0;
					if (pointerPressed)
					{
						// soft key areas in the bottom corners
						int key = 0;
						boolean leftAvailable = leftSoftKey != -1;
						boolean rightAvailable = rightSoftKey != -1;
						if (softKeysSwapped)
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
							key = softKeysSwapped ? 10485760 : 20971520;
						}
						if (rightAvailable && pointerX >= screenWidth - 35 && pointerY >= screenHeight - 35)
						{
							key = softKeysSwapped ? 20971520 : 10485760;
						}
						if (key != 0)
						{
							queueKey(key);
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
						if (listActive)
						{
							listTime += frameTime;
							if ((animTimer += frameTime) > 100)
							{
								animTimer = 0;
								if (++animFrame > 3)
								{
									animFrame = 0;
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
							int x = listX;
							int width = listWidth;
							int y = listY;
							switch (listMode)
							{
								case 1:
									if (up)
									{
										selectItem(selectedIndex - 1);
										break listUpdate;
									}
									if (down)
									{
										selectItem(selectedIndex + 1);
										break listUpdate;
									}
									if (pointerPressed || pointerReleased || listTouched)
									{
										int rowHeight = listFont.getHeight();
										int top = y + listTop;
										// firstRow is the topmost visible row. For example,
										// scrollY 45 with rowHeight 15 gives row 3.
										int firstRow = scrollY / rowHeight;
										if (pointerPressed || listTouched)
										{
											// The touch area reaches 35 pixels above and below the
											// list, so touches on the scroll arrows count as
											// touching it.
											if (pointerX >= x && pointerX < x + width && pointerY >= top - 35
													&& pointerY < top + 35 + listHeight)
											{
												listTouched = true;
											}
											int rowY = top;
											for (int row = 0; row < visibleRows; row++)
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
											if (selectedIndex >= firstRow && selectedIndex <= firstRow + visibleRows)
											{
												int rowY = top + selectedIndex * rowHeight - scrollY;
												if (pointerX >= x && pointerX < x + width && pointerY >= rowY
														&& pointerY < rowY + rowHeight)
												{
													queueKey(16777216);
													break listUpdate;
												}
											}
										}
									}
									y = listY;
									break;
								case 2:
									break;
								case 4:
									// Mode 4 starts its timer on the first frame and switches to
									// mode 6 when the timer runs out or on confirm.
									if (!timerActive[0])
									{
										startTimer(0, timerDuration);
										break listUpdate;
									}
									if (!tickTimer(0, frameTime) && !confirm)
									{
										break listUpdate;
									}
									listMode = 6;
									break listUpdate;
								default:
									break listUpdate;
							}
							// Scrolling applies only when there are more lines than visible rows.
							// While touched, the strips above and below the list step the
							// selection once per 150 ms.
							if (visibleRows < listLines[1].length)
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
									if (pointerY > y + listTop - 35 && pointerY < y + listTop)
									{
										selectItem(selectedIndex - 1);
										break listUpdate;
									}
									if (pointerY > y + listTop + listHeight && pointerY < y + listTop + listHeight + 35)
									{
										selectItem(selectedIndex + 1);
										break listUpdate;
									}
								}
								if (up && scrollMode == 0)
								{
									scrollY = Math.max(0, scrollY - rowHeight);
								} else if (down && scrollMode == 0)
								{
									// scrollY is clamped so the last page stays full. For example,
									// with contentHeight 300, rowHeight 15 and 10 visible rows, it
									// stops at 150.
									scrollY = Math.min(contentHeight - listFont.getHeight() * visibleRows, scrollY + rowHeight);
								}
							}
						}
					}
					if (godMode && playerStats != null)
					{
						playerStats[10] = 2;
					}
					boolean confirmTap = isPressed(16810000) || pointerPressed;
					int listModeBefore = listMode;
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
						debugMessage = "God mode: " + (godMode ? "ON" : "OFF");
						debugMessageUntil = System.currentTimeMillis() + 2000L;
					} else if (unlockCheat)
					{
						debugMessage = "Unlock all";
						debugMessageUntil = System.currentTimeMillis() + 2000L;
					}
					int nextState = 0;
					drawX = baseX;
					drawY = baseY;
					stateUpdate:
					{
						// States from 100 up are in-game, and lower states are menus.
						if (state >= 100)
						{
							// Subtracting 500 keeps the remainder, so the countdown does not
							// drift.
							if (countdown > 0 && (countdownTimer += frameTime) > 500)
							{
								countdownTimer -= 500;
								countdown--;
							}
							GameState.nextState = 0;
							int previousState;
							switch (previousState = state)
							{
								case 100:
									GameState.nextState = 103;
									break;
								case 101:
									// The frame time is averaged over 4 frames, with the shift
									// dividing the 4-frame total by 4. speedScale is that average
									// times 256 / 77, clamped to 256..512, which is 1.0 to 2.0 in
									// 8-bit fixed point. For example, an average of 100 ms gives
									// 25600 / 77 = 332.
									if (!isPressed(2097152) && !GameState.pauseRequested)
									{
										// average the frame time over 4 frames
										GameState.elapsedTotal += frameTime;
										if (--GameState.frameCounter <= 0)
										{
											int average;
											if ((average = GameState.elapsedTotal >> 2) != GameState.averageFrameTime)
											{
												GameState.averageFrameTime = average;
												if ((speedScale = (average << 8) / 77) < 256)
												{
													speedScale = 256;
												}
												if (speedScale > 512)
												{
													speedScale = 512;
												}
											}
											GameState.elapsedTotal = 0;
											GameState.frameCounter = 4;
										}
										updateLevel(false);
										applyFrameTime(GameState.averageFrameTime);
										break;
									}
									// Pausing saves and clears the scroll mode. State 44 then
									// loads before moving on to afterLoadState 30.
									if ((savedScrollMode = scrollMode) > 0)
									{
										listActive = false;
										scrollMode = 0;
										savedScroll = scrollY;
									}
									afterLoadState = 30;
									levelRunning = false;
									GameState.nextState = 44;
									break;
								case 103:
									updateLoading(frameTime);
									// Loading is finished once the threads[4] slot is null.
									if (null == threads[4])
									{
										GameState.nextState = 101;
										gameFrame = 0;
									}
									break;
								default:
									break;
							}
							if (GameState.nextState != 0)
							{
								switch (previousState)
								{
									case 101:
										onLeaveGame(true);
										break;
									default:
										break;
								}
							}
							nextState = GameState.nextState;
							// Demo time is counted except while loading and while dialogMode is 7
							// or more. Passing the limit forces state 35.
							if (flags[2])
							{
								if (state != 103 && dialogMode < 7)
								{
									demoTimeUsed += frameTime;
								}
								if (demoTimeLimit > 0 && demoTimeUsed > demoTimeLimit)
								{
									demoMessage = demoTimeExpiredText;
									nextState = 35;
								}
							}
						} else
						{
							if (unlockCheat && state == 18)
							{
								for (int index = 0; index < unlockedLevels.length; index++)
								{
									unlockedLevels[index] = unlockAll[index];
								}
								setState(18);
							}
							if (back)
							{
								if (returnCount > 0)
								{
									nextState = 1;
								} else if (state == 18)
								{
									dialogText[0] = getText(570360674);
									if (flags[2])
									{
										yesState = 34;
									} else
									{
										yesState = 40;
									}
									nextState = 31;
									closeMenu();
								} else if (state != 27 && state != 43 && state != 33)
								{
									if (state == 34)
									{
										nextState = 40;
									} else if (state == 41 && endChoice == 1)
									{
										if (gameMode == 1)
										{
											setState(27);
										} else if (gameMode == 0)
										{
											if (flags[2])
											{
												setState(33);
											} else
											{
												setState(18);
											}
										}
									} else if (state == 30)
									{
										listActive = false;
										nextState = 101;
										setActivity("In-game");
										setActivityDetail(levelName);
										resumeGame();
										if (musicIndex > -1)
										{
											playMusic(Music.tracks[musicIndex], musicLoop);
										}
									} else if (state == 35)
									{
										setState(40);
									}
								} else
								{
									nextState = 18;
								}
							}
							if (select && menu != null)
							{
								// menu[1][3] holds the chosen index, and menu[0] holds the item
								// ids.
								int choice = ((int[]) menu[1])[3];
								int itemId = ((int[]) menu[0])[choice];
								switch (state)
								{
									case 18:
										if (itemId == 570360159)
										{
											nextState = 42;
											break;
										}
										if (itemId == 570360148)
										{
											GameState.level = savedLevel;
											nextState = 100;
											gameMode = 0;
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
													demoMessage = demoPlaysExpiredText;
													nextState = 35;
													break;
												}
												nextState = 32;
												break;
											}
											// With saved progress, the full version asks for
											// confirmation before restarting at level 0.
											if (savedLevel >= 1 && !flags[2])
											{
												dialogText[0] = getText(570360659);
												yesState = 100;
												GameState.level = 0;
												gameMode = 0;
												nextState = 31;
												break;
											}
											GameState.level = 0;
											nextState = 100;
											gameMode = 0;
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
											yesState = 34;
										} else
										{
											yesState = 40;
										}
										nextState = 31;
										break;
									case 23:
										if (itemId == 570360672)
										{
											dialogText[0] = getText(570360639);
											yesState = 24;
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
										refreshMenu(-5, choice);
										break;
									case 27:
										if (!flags[2])
										{
											GameState.level = levelTable[categoryIndex][choice];
											levelCursor = choice;
											gameMode = 1;
											nextState = 100;
										}
										break;
									case 30:
										if (itemId == 570360694)
										{
											dialogText[0] = getText(570360659);
											yesState = 100;
											nextState = 31;
										} else if (itemId == 570360161)
										{
											loadScene(scenes[0], null, 0);
											if (gameMode != 0)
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
												yesState = 33;
											} else
											{
												yesState = 18;
											}
											nextState = 31;
										} else
										{
											listActive = false;
											nextState = 101;
											setActivity("In-game");
											setActivityDetail(levelName);
											resumeGame();
											if (musicIndex > -1)
											{
												playMusic(Music.tracks[musicIndex], musicLoop);
											}
										}
										keyRepeatTimer = 0;
										break;
									case 42:
										GameState.level = choice;
										gameMode = 0;
										nextState = 100;
										break;
									case 43:
										GameState.level = levelTable[choice + 7][0];
										gameMode = 2;
										nextState = 100;
										break;
									default:
										break;
								}
								// The menu is closed only when the first switch chose a state. The
								// second switch below runs regardless.
								if (nextState != 0)
								{
									closeMenu();
								}
								switch (state)
								{
									case 4:
										setLanguage(languages[((int[]) menu[1])[3]]);
										nextState = 5;
										break;
									case 20:
										nextState = 18;
										break;
									case 31:
										// The yes item leads to yesState and anything else to
										// noState. Confirming a return to state 18 also unloads
										// the level.
										nextState = itemId == 570360731 ? yesState : noState;
										if ((confirmed = itemId == 570360731) && yesState == 18)
										{
											unloadLevel();
										}
										break;
									case 32:
										if (flags[2] && demoPlayLimit > 0)
										{
											demoPlaysLeft--;
											// Plays left are stored as one byte in record 2 and
											// read back at startup as that signed byte.
											saveRecord(2, 1, new byte[]{(byte) demoPlaysLeft});
										}
										GameState.level = levelTable[demoLevel][0];
										nextState = 100;
										gameMode = 0;
										demoPlayUsed = true;
										break;
									case 33:
									case 34:
										purchaseUrl = buyUrl;
										dialogText[0] = buyPrompt;
										nextState = 38;
										if (flags[1])
										{
											returnState = state;
											nextState = 45;
										}
										break;
									case 35:
										purchaseUrl = buyUrl;
										dialogText[0] = buyPrompt;
										nextState = 38;
										if (flags[1])
										{
											returnState = state;
											nextState = 45;
										}
										break;
									case 41:
										if (gameMode == 1)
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
										if (gameMode == 0)
										{
											if (endChoice == 3)
											{
												endChoice = -1;
												setState(18);
												break;
											}
											endChoice = -1;
											nextState = 100;
											GameState.nextState = 100;
										}
										break;
									default:
										break;
								}
							}
							switch (state)
							{
								case 2:
									state = 3;
									break;
								case 3:
								{
									initDisplay();
									setupScreen(false);
									setScreenSize(canvas.getWidth(), canvas.getHeight());
									boolean settingLoaded = false;
									// Record 0 holds the mute flag. An unreadable record is
									// deleted, and the game starts unmuted.
									if (hasRecord(0))
									{
										try
										{
											byte[] data = loadRecord(0, 1);
											Sound.muted = new DataInputStream(new ByteArrayInputStream(data)).readBoolean();
											settingLoaded = true;
										} catch (IOException ioexception)
										{
											deleteRecord(0);
										}
									}
									if (!settingLoaded)
									{
										Sound.muted = false;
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
									loadPack(0);
									listFont = font = new BitmapFont(-65536L);
									if (languageIndex == -1)
									{
										nextState = 4;
										break;
									}
									nextState = 5;
									break;
								}
								case 5:
								{
									loadTexts(loadData(622330673));
									loadingText = getText(570360077);
									logoSprite = new Sprite(loadImage(33555350));
									freeResource(33555350);
									Sound.load(184549632);
									Sound.load(184549633);
									Sound.load(184549634);
									backLabel = getText(570360675).toCharArray();
									softLabelRight = getText(570360645).toCharArray();
									softLabelLeft = getText(570360738).toCharArray();
									selectLabel = getText(570360662).toCharArray();
									menuLabel = getText(570360688).toCharArray();
									frameSprite = new Sprite(loadImage(33555292));
									listFont = font = new BitmapFont(144119040711852948L);
									nextState = 6;
									break;
								}
								case 7:
								case 8:
									Sound.enabled = confirmed;
									if (confirmed)
									{
										Sound.muted = false;
									}
									nextState = 9;
									break;
								case 9:
								{
									// Each frame adds at most 200 ms, so a stall does not skip the
									// slide.
									splashTime += Math.min(frameTime, 200);
									if (confirmTap)
									{
										nextState = 12;
										break;
									}
									if (splashTime > 1500)
									{
										nextState = 10;
										break;
									}
									// slide in from the right while bouncing
									int phase = splashTime % 500 - 250;
									// The bounce is a parabola over each 500 ms period. Phase runs
									// from -250 to 249, and 62500 is 250 squared, so drawY is
									// splashBounce at the period edges and 0 in the middle. For
									// example, phase 125 gives a quarter of splashBounce.
									drawY = splashBounce * (phase * phase) / 62500;
									// The splash slides left from screenWidth to screenWidth -
									// splashWidth over 1500 ms. For example, with screenWidth 240,
									// splashWidth 100 and splashTime 750, drawX is 140 + 50 = 190.
									drawX = screenWidth - splashWidth + splashWidth * (1500 - splashTime) / 1500;
									splashSprite = splashFrames[0];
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
										splashTime++;
									}
									if (splashTime < splashFrames.length)
									{
										// splashTime is used as the frame index in this state.
										splashSprite = splashFrames[splashTime];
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
										loadPercent = 100;
										nextState = 13;
										break;
									}
									// The +1 keeps the divisor nonzero and the value below 100
									// until the worker is done. For example, steps 3 + 2 with
									// loadTotal 9 gives 500 / 10 = 50.
									loadPercent = (loadStep + loadedCount) * 100 / (loadTotal + 1);
									break;
								case 13:
									if (!confirmTap && !tickTimer(1, frameTime))
									{
										splashTime += frameTime;
										break;
									}
									logoSprite = null;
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
									if (null == backgroundSprite)
									{
										backgroundSprite = new Sprite(loadImage(backgroundId));
									}
									frameSprite = new Sprite(loadImage(33555292));
									arrowSprite = new Sprite(loadImage(33555294));
									iconSprite = new Sprite(loadImage(33555358));
									buttonSprite = new Sprite(loadImage(33555260));
									cursorSprite = new Sprite(loadImage(33555347));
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
										nextState = afterLoadState;
										afterLoadState = -1;
									}
									break;
								default:
									break;
							}
						}
						if (state == 45 || state == 46 || state == 47 || state == 48 || state == 49)
						{
							boolean backKey = back;
							boolean selectKey = select;
							int result;
							purchase:
							{
								if (state == 46)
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
									result = submit ? codeInput.length() < 10 ? 47 : verifyCode(buildUrl(codeInput)) ? 48 : 49 : 0;
								} else if (state == 45)
								{
									if (pointerPressed)
									{
										// The two options are the font-high rows just above and
										// just below 5/6 of the screen height. For example, at
										// height 320 and font 16 they are 249 < y < 265 and 265 <
										// y < 281, so y 265 hits neither.
										if (pointerY > screenHeight / 6 * 5 - font.getHeight() && pointerY < screenHeight / 6 * 5)
										{
											firstOptionSelected = true;
											if ("push".equals(purchaseMethod))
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
											firstOptionSelected = false;
											if ("push".equals(purchaseMethod))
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
										firstOptionSelected = !firstOptionSelected;
									}
									if (backKey)
									{
										result = returnState;
									} else if (selectKey)
									{
										if ("push".equals(purchaseMethod))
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
								} else if (state != 48 && state != 49)
								{
									if (state == 47 && backKey)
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
						if (menu != null)
						{
							dispatch(0, 3, new Object[]{new int[]{frameTime}}, menu);
						}
					}
				}
				// Clearing mainThread ends the loop after this frame. exitUrl, when set, is opened
				// instead of destroying the MIDlet.
				if (state == 40)
				{
					mainThread = null;
					if (exitUrl != null)
					{
						GameLoop.openUrl(midlet, exitUrl);
					} else
					{
						midlet.notifyDestroyed();
					}
				}
			}
			if (!suspended)
			{
				repaintPending = true;
				// With a back buffer, the frame is painted into it first. serviceRepaints waits
				// until the pending paint has completed.
				if (useBackBuffer && backGraphics != null)
				{
					paintFrame(backGraphics);
				}
				canvas.repaint();
				canvas.serviceRepaints();
			}
			long sleepTime = 100L;
			// Only frameMode 0 derives the sleep from minFrameDelay, and other modes sleep 100 ms.
			if (frameMode == 0)
			{
				sleepTime = Math.max(0L - delta, minFrameDelay);
			}
			totalTime += delta;
			if (sleepTime > 0L)
			{
				try
				{
					Thread.sleep(sleepTime);
				} catch (InterruptedException interruptedexception2)
				{
				}
			}
		} while (mainThread == loopThread);

		// This releases the loop so a waiting mainThread can take it over.
		loopThread = null;
	}

}

/*
 * Plays music and sounds through the MMAPI Player, with an optional static cache of created
 * players keyed by sound id. preload and unload fill and empty the cache. play stops current
 * output, picks a cached or new player, records it in currentPlayer and starts it. Looping uses an
 * endless loop count or, when GameData.useLoopThread is set, a background thread that calls start
 * every 500 ms. stopPlayback clears currentPlayer under the class lock, which ends that thread,
 * and closes the player unless the cache still holds it.
 */
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MusicPlayer extends AudioBase implements Runnable {
	private static Player currentPlayer = null;
	private static Hashtable playerCache = null;
	/**
	 * Shared Runnable for the loop thread. run reads the static currentPlayer, so this one
	 * instance serves every call.
	 */
	private static MusicPlayer loopingRunner = new MusicPlayer();

	public final void preload(int soundId) {
		if (!GameData.soundDisabled) {
			if (soundId != 0) {
				if (playerCache == null) {
					playerCache = new Hashtable();
				}

				Integer key = new Integer(soundId);
				Player player;
				if (playerCache.get(key) == null) {
					player = createPlayer(soundId);
					if (player != null) {
						playerCache.put(key, player);
					}
					GameData.evictCached(soundId);
				}

			}
		}
	}

	private static Player createPlayer(int soundId) {
		Player player = null;
		// The masked type bits select MIDI or MPEG for two values; everything else is opened as
		// WAV.
		int type = soundId & 520093696;
		String mimeType;
		if (type == 184549376) {
			mimeType = "audio/midi";
		} else if (type == 167772160) {
			mimeType = "audio/mpeg";
		} else {
			mimeType = "audio/x-wav";
		}

		try {
			// A failed open or create leaves the result null.
			player = Manager.createPlayer(GameData.openResource(soundId), mimeType);
		} catch (Exception e) {
		}

		return player;
	}

	public final void startSound(int soundId, boolean loop) {
		if (enabled) {
			if (soundId != 0) {
				playNow(soundId, loop);
			}
		}
	}

	public final void play(int soundId, boolean loop) {
		if (enabled) {
			if (soundId != 0) {
				if (loop) {
					if (!GameData.loopSupported) {
						loop = false;
					}
				}

				stopAll();
				Player player = null;
				if (!GameData.soundDisabled && playerCache != null) {
					Integer key = new Integer(soundId);
					player = (Player) playerCache.get(key);
				}

				if (player == null) {
					player = createPlayer(soundId);
				}

				// Set before starting so the loop thread in run picks up this player.
				currentPlayer = player;

				try {
					if (loop) {
						// Returns early, skipping setLoopCount and start; the thread starts the
						// player itself.
						if (GameData.useLoopThread) {
							(new Thread(loopingRunner)).start();
							return;
						}

						player.setLoopCount(-1);
					}

					player.start();
				} catch (Exception e) {
				}

			}
		}
	}

	public final void stopPlayback() {
		Player player;
		// Taking and clearing currentPlayer under the class lock means run then sees null and
		// stops restarting.
		synchronized (MusicPlayer.class) {
			if ((player = currentPlayer) == null) {
				return;
			}
			currentPlayer = null;
		}

		try {
			player.stop();
			player.deallocate();
		} catch (Exception e) {
		}

		// A cached player is only stopped and deallocated so a later play can reuse it; an
		// uncached one is closed.
		if (GameData.soundDisabled || playerCache == null || !playerCache.contains(player)) {
			player.close();
		}
	}

	public final void vibrate(int duration) {
		if (vibrationEnabled) {
			GameData.display.vibrate(duration);
		}
	}

	public final void unload(int soundId) {
		if (!GameData.soundDisabled) {
			if (soundId != 0) {
				if (playerCache != null) {
					Integer key = new Integer(soundId);
					Player player;
					// The player is closed only when it was actually cached; an unknown id changes
					// nothing.
					if ((player = (Player) playerCache.remove(key)) != null) {
						player.close();
					}

				}
			}
		}
	}

	public final void run() {
		Player player = currentPlayer;

		try {
			// Ends once currentPlayer is cleared or replaced by a new play. Repeated start calls
			// restart a player that has reached its end.
			while (currentPlayer != null && currentPlayer == player) {
				synchronized (MusicPlayer.class) {
					// Rechecked under the lock so a player just cleared by stopPlayback is not
					// started again.
					if (currentPlayer == player) {
						player.start();
					}
				}
				GameData.sleep(500L);
			}

		} catch (MediaException e) {
		}
	}
}

/*
 * Keeps the layers of the running scene: their depth order, the input events sent to them
 * and the queued spawn and remove commands.
 */
public final class GameData
	{	
		public static final boolean[] flags = new boolean[3];

		private static String name = null;
		public static boolean sfxEnabled = false;
		private static boolean active = true;
		private static boolean paused3 = false;
		private static String message;

		private static int frameCount;
		private static int maxDepth;
		private static short[] depthStarts;					// First sorted slot of each depth

		//
		// Objects
		//
		private static Layer[] layers;
		private static int activeCount;
		private static short[] activeList;
		private static int sortKey;								// Index into Layer.params used to order layers of one depth
		private static int sortedCount;
		private static short[] sortedList;						// Layers ordered by depth, then by sort key
		private static int commandCount;
		private static short[] commandBuffer;					// Eight shorts per queued command

		//
		// Input
		//
		private static int playerIndex;
		private static int pressedKeys;
		private static int releasedKeys;
		private static int currentKeys;
		private static int previousKeys;
		private static int queuedKeys;
		private static int forcedKeys;
		private static boolean altKeyLayout;
		private static byte pausableMode;
		private static byte otherPausableMode;
		private static byte currentMode;
		private static boolean pauseEventMuted;

		//
		// Inserts a layer into the depth-sorted list
		//
		private static void enqueue(int index)
			{
			Layer layer = layers[index];
			if (sortKey >= 0 && layer.params[0] >= 1 && (layer.flags & 0x100) == 0)
				{
				// Every depth after this layer's depth now starts one slot later, because the
				// layer adds one entry ahead of them.
				for (int depth = layer.params[2] + 1; depth <= maxDepth; depth++)
					{
					depthStarts[depth]++;
					}
				// The layer is appended at the end and then sifted towards the start, so the rest
				// of the list must already be in order.
				sortedList[sortedCount] = (short) index;
				// params[10] holds the layer's own slot in sortedList. dequeue sets it to -1.
				layer.params[10] = (short) sortedCount;
				sortedCount++;
				siftNode(index, false);
				// Flag 0x100 marks a listed layer, so a second enqueue of the same layer does
				// nothing.
				layer.flags |= 0x100;
				}
			}

		//
		// Removes a layer from the depth-sorted list
		//
		private static void dequeue(int index)
			{
			Layer layer;
			if (((layer = layers[index]).flags & 0x100) != 0)
				{
				for (int depth = layer.params[2] + 1; depth <= maxDepth; depth++)
					{
					depthStarts[depth]--;
					}
				int slot = layer.params[10];
				layer.params[10] = -1;
				layer.flags &= ~0x100;
				slot++;
				// Every later entry moves down one slot, and its stored slot must follow.
				// Otherwise a later siftNode or dequeue would start from a stale slot.
				for (; slot < sortedCount; slot++)
					{
					short moved = sortedList[slot];
					layers[moved].params[10] = (short) (slot - 1);
					sortedList[slot - 1] = (short) moved;
					}
				sortedCount--;
				}
			}

		//
		// Moves a layer towards the end (step) or the start of the sorted list until it is in order
		//
		private static void siftNode(int index, boolean step)
			{
			Layer layer;
			int slot = (layer = layers[index]).params[10];
			short depth = layer.params[2];
			short key = layer.params[sortKey];
			if (step)
				{
				for (; slot < sortedCount - 1; slot++)
					{
					short next = sortedList[slot + 1];
					Layer other;
					short otherDepth = (other = layers[next]).params[2];
					// Moving forward stops before an entry with an equal key, and moving backward
					// stops after one. So a newly added layer lands after the layers that share
					// its depth and key.
					if (depth == otherDepth ? key <= other.params[sortKey] : depth < otherDepth)
						{
						break;
						}
					sortedList[slot] = (short) next;
					other.params[10] = (short) slot;
					}
				}
			else
				{
				for (; slot > 0; slot--)
					{
					short previous = sortedList[slot - 1];
					Layer other;
					short otherDepth = (other = layers[previous]).params[2];
					if (depth == otherDepth ? key >= other.params[sortKey] : depth > otherDepth)
						{
						break;
						}
					sortedList[slot] = (short) previous;
					other.params[10] = (short) slot;
					}
				}
			// The entries passed over were already shifted by one, so the layer is written once,
			// into the gap left behind.
			sortedList[slot] = (short) index;
			layer.params[10] = (short) slot;
			}

		//
		// Sends an event to one layer (mode 0), to layers of a type (1), to layers with a given
		// first parameter (2), to all layers (3) or to the layers linked to a target (4)
		//
		private static void notifyNodes(int event, int mode, int target)
			{
			switch (mode)
				{
				case 0:
					{
					Layer layer;
					// Every mode sends only to layers with flag 2.
					if (((layer = layers[target]).flags & 2) != 0)
						{
						layer.sendEvent(event);
						return;
						}
					break;
					}
				case 1:
					for (int i = 0; i < activeCount; i++)
						{
						short index = activeList[i];
						Layer layer;
						if (((layer = layers[index]).flags & 2) != 0 && layer.type == target)
							{
							layer.sendEvent(event);
							}
						}
					break;
				case 2:
					for (int i = 0; i < activeCount; i++)
						{
						short index = activeList[i];
						Layer layer;
						if (((layer = layers[index]).flags & 2) != 0 && layer.params != null && layer.params[0] == target)
							{
							layer.sendEvent(event);
							}
						}
					break;
				case 3:
					for (int i = 0; i < activeCount; i++)
						{
						short index = activeList[i];
						Layer layer;
						if (((layer = layers[index]).flags & 2) != 0)
							{
							layer.sendEvent(event);
							}
						}
					break;
				case 4:
					if ((layers[target].flags & 0x4000000) != 0)
						{
						for (int i = 0; i < activeCount; i++)
							{
							short index = activeList[i];
							Layer layer;
							// 134217730 is 0x8000002, so both flag 0x8000000 and flag 2 must be
							// set.
							if (((layer = layers[index]).flags & 0x8000002) == 134217730 && layer.params[41] == target)
								{
								layer.sendEvent(event);
								}
							}
						}
					break;
				default:
					break;
				}
			}

		//
		// One logic tick: turns key changes into player events, updates all layers and runs the queued commands
		//
		private static void applyChanges(int arg)
			{
			refreshCells(false);
			int keys;
			int changed;
			// Keys that changed and are now down count as pressed, and those that changed and are
			// now up count as released. Forced keys count as both. For example, previous 0x30 and
			// current 0x50 give changed 0x60, pressed 0x40 and released 0x20.
			pressedKeys = (changed = (keys = currentKeys) ^ previousKeys) & keys | forcedKeys;
			releasedKeys = changed & ~keys | forcedKeys;
			previousKeys = keys;
			queuedKeys = 0;
			forcedKeys = 0;
			Layer player;
			if ((pressedKeys != 0 || releasedKeys != 0) && playerIndex >= 0 && ((player = layers[playerIndex]).flags & 2) != 0)
				{
				// One press event (3..) and one release event (24..) per key bit
				int bit = 16;
				int key = 0;
				// Bits 16 to 16777216 are 21 keys, so press events run from 3 to 23 and release
				// events from 24 to 44.
				while (bit <= 16777216)
					{
					if ((pressedKeys & bit) != 0)
						{
						player.sendEvent(key + 3);
						}
					if ((releasedKeys & bit) != 0)
						{
						player.sendEvent(key + 24);
						}
					bit <<= 1;
					key++;
					}
				int leftKeys = 65600;
				int rightKeys = 16416;
				int upKeys = 262400;
				int downKeys = 4224;
				if (altKeyLayout)
					{
					leftKeys |= 0x82000;
					rightKeys = 0x4020 | 0x20800;
					upKeys |= 0xa0000;
					downKeys = 14464;
					}
				int horizontalKeys = leftKeys | rightKeys;
				int verticalKeys = upKeys | downKeys;
				int directionKeys = horizontalKeys | verticalKeys;
				// Releasing a direction while its opposite is still held sends the opposite's
				// event, so the held key takes over.
				if ((pressedKeys & leftKeys) != 0)
					{
					player.sendEvent(46);
					}
				else if ((releasedKeys & leftKeys) != 0 && (keys & leftKeys) == 0 && (keys & rightKeys) != 0)
					{
					player.sendEvent(47);
					}
				if ((pressedKeys & rightKeys) != 0)
					{
					player.sendEvent(47);
					}
				else if ((releasedKeys & rightKeys) != 0 && (keys & rightKeys) == 0 && (keys & leftKeys) != 0)
					{
					player.sendEvent(46);
					}
				if ((pressedKeys & upKeys) != 0)
					{
					player.sendEvent(48);
					}
				else if ((releasedKeys & upKeys) != 0 && (keys & upKeys) == 0 && (keys & downKeys) != 0)
					{
					player.sendEvent(49);
					}
				if ((pressedKeys & downKeys) != 0)
					{
					player.sendEvent(49);
					}
				else if ((releasedKeys & downKeys) != 0 && (keys & downKeys) == 0 && (keys & upKeys) != 0)
					{
					player.sendEvent(48);
					}
				// Pause only toggles in one of the two pausable modes. Event 125 then goes to
				// every layer unless pauseEventMuted is set.
				if ((pressedKeys & 0x1080) != 0 && (currentMode == pausableMode || currentMode == otherPausableMode))
					{
					togglePause();
					if (!pauseEventMuted)
						{
						notifyNodes(125, 3, 0);
						}
					}
				if ((pressedKeys & 0x1000010) != 0)
					{
					if (currentMode != pausableMode && currentMode != otherPausableMode)
						{
						player.sendEvent(45);
						}
					else
						{
						togglePause();
						if (!pauseEventMuted)
							{
							notifyNodes(125, 3, 0);
							}
						}
					}
				if ((pressedKeys & horizontalKeys) != 0)
					{
					player.sendEvent(54);
					}
				if ((releasedKeys & horizontalKeys) != 0 && (keys & horizontalKeys) == 0)
					{
					player.sendEvent(51);
					}
				if ((pressedKeys & verticalKeys) != 0)
					{
					player.sendEvent(55);
					}
				if ((releasedKeys & verticalKeys) != 0 && (keys & verticalKeys) == 0)
					{
					player.sendEvent(52);
					}
				if ((pressedKeys & directionKeys) != 0)
					{
					player.sendEvent(53);
					}
				if ((releasedKeys & directionKeys) != 0 && (keys & directionKeys) == 0)
					{
					player.sendEvent(50);
					}
				}
			// Restart the layers flagged for a reset
			for (int i = 0; i < activeCount; i++)
				{
				short index = activeList[i];
				Layer layer;
				// Reset layers move from flag 0x20 to 0x40 before the update loop, so their script
				// runs in this same tick.
				if (((layer = layers[index]).flags & 2) != 0 && (layer.flags & 0x20) != 0)
					{
					layer.flags &= ~0x20;
					layer.flags |= 0x40;
					layer.reset();
					layer.init();
					}
				}
			short oldKey = 0;
			for (int i = 0; i < activeCount; i++)
				{
				short index = activeList[i];
				Layer layer;
				if (((layer = layers[index]).flags & 2) != 0)
					{
					if ((layer.flags & 0x100) != 0)
						{
						// The key is read before the update, so a changed key can be re-sifted in
						// the direction it moved without a full sort.
						oldKey = layer.params[sortKey];
						}
					if ((layer.flags & 0x40) != 0)
						{
						runScript(index, layer);
						}
					layer.update(index, arg);
					if ((layer.flags & 0x100) != 0)
						{
						short newKey = layer.params[sortKey];
						if (oldKey != newKey)
							{
							siftNode(index, newKey > oldKey);
							}
						}
					}
				// Animation advances for any layer with flags 4 and 8, even one without flag 2.
				if ((layer.flags & 0xc) == 12)
					{
					layer.animation.advance(arg);
					// Flag 0x80000000 asks for a single event 57 when the animation ends. Clearing
					// it stops a repeat.
					if ((layer.flags & 0x80000000) != 0 && layer.animation.isFinished())
						{
						layer.sendEvent(57);
						layer.flags &= 0x7fffffff;
						}
					}
				}
			frameCount++;
			if (commandCount > 0)
				{
				// Commands run after all updates, so activeList does not change while it is
				// walked. They are taken from the end, last queued first. A non-negative second
				// short spawns a layer. A negative one removes the layer named by the fifth short.
				while (commandCount > 0)
					{
					commandCount -= 8;
					short kind;
					if ((kind = commandBuffer[commandCount + 1]) >= 0)
						{
						spawnLayer(commandBuffer[commandCount], kind, commandBuffer[commandCount + 2], commandBuffer[commandCount + 3], commandBuffer[commandCount + 4], commandBuffer[commandCount + 5], commandBuffer[commandCount + 6], commandBuffer[commandCount + 7]);
						continue;
						}
					removeLayer(commandBuffer[commandCount + 4]);
					}
				}
			}
}

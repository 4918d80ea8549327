import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;

public final class GameData {
	public static final boolean[] flags = new boolean[3];
    private static String pendingText = null;
    public static boolean paused2 = false;
    private static boolean active = true;
    public static int screenHeight;
    private static Graphics activeGraphics = null;
    private static String statusText = null;
    public static Thread loaderThread;
    private static Thread workerThread;
    public static String titleText;
    public static String demoPlayExpText;
    public static byte carrierId;

    private static int objectCapacity;

    public static int levelPhase;

    private static int layerCount;

    private static short[] depthCounts;

    private static int objectCount;

    private static Layer[] layers;

    private static int activeCount;

    private static short[] activeList;

    private static int selectedObject;

    private static int queuedCount;

    private static short[] layerWidths;

    private static int commandCount;

    private static short[] commandBuffer;

    public static short[] globals;

    public static int currentScriptId;

    private static int cellWidth;

    private static int cellHeight;

    private static int visibleTilesWide;

    private static int visibleTilesTall;

    public static int viewScale;

    public static byte[] sectionKinds;

    public static short[][] sectionGroupOffsets;

    public static byte[][] tileData;

    public static short[][] sectionRunOffsets;

    public static byte[][] sectionRunData;

    public static short[][] sectionRunValues;

    public static byte[] auxData;

    public static short[][] sectionExtraOffsets;

    public static byte[][] sectionExtraData;

    private static short[] activeIds;

    private static int activeIdCount;

    private static SpriteFrame[] modeSprites;

    private static SpriteFrame[] alternateSprites;

    public static int viewWidth;

    public static int viewHeight;

    private static int cellCount;

    public static int currentStage;

    private static int gameMode;

    private static int maxDepth;

    public static int clearCounter;

    public static int[] counters;

    private static byte[] stageTable;

    private static int[] spriteGroupPairs;

    private static int[] levelValues;

    private static int[] enemyIds;

    private static int[] sampleIds;

    private static int[] effectIds;

    private static int loadStep;

    public static int tileSize;

    private static int mapUnitScale;

    private static int backgroundLayerCount;

    public static int mapPixelWidth;

    public static int mapPixelHeight;

    private static int mapWidth;

    private static int mapHeight;

    private static int mapCellCount;

    private static short[][] cellCodes;

    private static byte[][] cellBytes;

    private static byte[] tileFlags;

    private static byte[] tileTypes;

    private static byte[] tileParams;

    private static SpriteFrame[] animSets;

    private static int searchIndex;

    private static boolean loadingAnimations;

    private static byte[][] animTables;

    private static short[] cellIndexes;

    private static byte[] swapTableIndexes;

    private static short[] slotTypes;

    private static byte[] slotStates;

    private static short[][] groupTables;

    private static boolean[] spriteLoaded;

    private static short[] frameCounts;

    static byte[][] framePartCounts;

    static short[][][] cellTiles;

    static int[][][] cellFlags;

    private static short[] bgCounts;

    static byte[][] bgKinds;

    static short[][][] bgTiles;

    static int[][][] bgFlags;

    private static short[] extraCounts;

    private static short[][] extraIds;

    static short[][][] extraTiles;

    static int[][][] extraDelays;

    private static byte[] groupPartCounts;

    private static boolean[][] groupPartLoaded;

    private static byte[][][] groupPartMasks;

    static byte[][] groupPartTables;

    /**
     * Runs one loading step per call; loadStep advances even for steps with no case, such as 7.
     * Step 0 must run before 1, 2 and 6, which read its arrays and later null them. stageTable
     * holds 7 bytes per stage. A read error ends a step quietly and leaves its arrays partly
     * filled.
     */
    public static void advanceStage() {
		int stageOffset=currentStage*7;
		DataInputStream dataInputStream;
		int[] assignedArray;

		switch(loadStep) {
		case 0: // Read the level's id tables
			dataInputStream=GameData.openResource(587661728+stageTable[stageOffset+1]);

			try {
				int length = dataInputStream.readShort();

				spriteGroupPairs = new int[length*2];
				for(int j=0; j<(length*2); ) {
					int first = dataInputStream.readShort();
					int second = dataInputStream.readShort();

					spriteGroupPairs[j++] = first;
					spriteGroupPairs[j++] = second;
				}

				length = dataInputStream.readShort();
				levelValues = new int[length];
				for(int j=0; j<length; j++) {
					int value = dataInputStream.readShort();

					levelValues[j] = value;
				}

				length = dataInputStream.readShort();
				enemyIds = new int[length];
				for(int j=0; j<length; j++) {
					int value = dataInputStream.readShort();

					enemyIds[j] = value;
				}

				length = dataInputStream.readShort();
				sampleIds = new int[length];
				for(int j=0; j<length; j++) {
					int value = dataInputStream.readShort();

					sampleIds[j] = value;
				}

				length = dataInputStream.readShort();
				effectIds = new int[length];
				for(int j=0; j<length; j++) {
					int value = dataInputStream.readShort();

					effectIds[j] = value;
				}
			}
			catch(Exception e) {
			}
			break;
		case 1:
			try {
				for(int j=0; j<sampleIds.length; j++) {
					int sampleId = sampleIds[j];

					AudioBase.playSample(MenuData.samples[sampleId]);
				}
			}
			catch(Exception e) {
			}
			break;
		case 2: // Load sprite groups and their resources
			try {
				for(int j=0; j<spriteGroupPairs.length; j+=2) {
					int jStart = spriteGroupPairs[j];
					int jEnd = spriteGroupPairs[j+1];

					int i=jStart;
					byte[] decompressArray;

					try {
						if(!spriteLoaded[i]) {
							spriteLoaded[i] = true;

							dataInputStream=openResource(50332582+i);
							evictCached(50332582+i);

							byte subSpriteCount;
							short count=dataInputStream.readShort();
							frameCounts[i]=count;
							framePartCounts[i]=new byte[count];
							cellTiles[i]=new short[count][];
							cellFlags[i]=new int[count][];
							for(int k=0; k<count; k++) {
								subSpriteCount=dataInputStream.readByte();
								framePartCounts[i][k]=subSpriteCount;
								cellFlags[i][k]=new int[subSpriteCount];
								cellTiles[i][k]=new short[subSpriteCount];
								for(int l=0; l<subSpriteCount; l++) {
									cellTiles[i][k][l]=dataInputStream.readShort();
									// The low short is masked to 16 bits so its sign does not
									// spread into the high half. For example, high 0x0001 and low
									// -1 give 0x0001FFFF; without the mask the OR would give -1.
									cellFlags[i][k][l]=dataInputStream.readShort()<<16|0x0000FFFF&dataInputStream.readShort();
								}
							}

							count=dataInputStream.readShort();
							bgCounts[i]=count;
							bgKinds[i]=new byte[count];
							bgTiles[i]=new short[count][];
							bgFlags[i]=new int[count][];
							for(int k=0; k<count; k++) {
								subSpriteCount=dataInputStream.readByte();
								bgKinds[i][k]=subSpriteCount;
								bgTiles[i][k]=new short[subSpriteCount];
								bgFlags[i][k]=new int[subSpriteCount];
								for(int l=0; l<subSpriteCount; l++) {
									bgTiles[i][k][l]=dataInputStream.readShort();
									bgFlags[i][k][l]=dataInputStream.readShort()<<16|0x0000FFFF&dataInputStream.readShort();
								}
							}

							count=dataInputStream.readShort();
							extraCounts[i]=count;
							extraIds[i]=new short[count];
							extraTiles[i]=new short[count][];
							extraDelays[i]=new int[count][];
							for(int k=0; k<count; k++) {
								subSpriteCount=dataInputStream.readByte();
								extraIds[i][k]=subSpriteCount;
								extraTiles[i][k]=new short[subSpriteCount];
								extraDelays[i][k]=new int[subSpriteCount];
								for(int l=0; l<subSpriteCount; l++) {
									extraTiles[i][k][l]=dataInputStream.readShort();
									// Stored delays are scaled by 10, so 5 becomes 50.
									extraDelays[i][k][l]=10*dataInputStream.readShort();
								}
							}

							byte groupPartCount=dataInputStream.readByte();
							groupPartCounts[i]=groupPartCount;
							groupPartLoaded[i]=new boolean[groupPartCount];
							groupPartMasks[i]=new byte[groupPartCount][];
							groupPartTables[i]=new byte[groupPartCount];

							for(int k=0; k<groupPartCount; k++) {
								int bitCount=dataInputStream.readUnsignedShort();
								// The mask buffer uses the same layout as the bitset above: the
								// bit count at 0, then 2+(bitCount+7)/8 bytes read from offset 2.
								// For example, 2334 bits read 294 bytes into a 2338-byte array.
								byte[] parts=new byte[bitCount+4];
								writeShort(parts,0,(short)bitCount);
								dataInputStream.readFully(parts,2,2+(bitCount+7)/8);
								groupPartMasks[i][k]=parts;
								groupPartTables[i][k]=dataInputStream.readByte();
							}

							// Append the remapped tile indexes of the other group parts to each frame
							for(int k=0; k<frameCounts[i]; k++) {
								int copyIndex=0;
								int groupPartIndex;
								int copyLength=framePartCounts[i][k];
								short[] oldArray=cellTiles[i][k];
								cellTiles[i][k]=new short[copyLength*groupPartCount];
								short[] newArray=cellTiles[i][k];
								for(copyIndex=0; copyIndex<copyLength; copyIndex++) {
									newArray[copyIndex]=oldArray[copyIndex];
								}

								for(groupPartIndex=1; groupPartIndex<groupPartCount; groupPartIndex++) {
									if(groupPartTables[i][groupPartIndex]>=0) {
										short[] groupPartShorts=groupTables[groupPartTables[i][groupPartIndex]];
										for(int subIndex=0; subIndex<copyLength; ) {
											int groupPart;

											for(groupPart=0; groupPart<groupPartShorts.length;) {
												if(groupPartShorts[groupPart]==newArray[subIndex])
													break;

												groupPart++;
											}

											if(groupPart<groupPartShorts.length)
												newArray[copyIndex]=(short)groupPart;
											else
												newArray[copyIndex]=-1;

											subIndex++;
											copyIndex++;
										}
									}
								}
							}

							dataInputStream.close();
						}
					}
					catch(Exception e) {
					}

					int index2=jEnd;
					int index1=jStart;
					// Each (sprite, group part) pair is loaded only once. Later pairs naming the
					// same part are skipped.
					if(groupPartLoaded[index1][index2]) {
						continue;
					}
					groupPartLoaded[index1][index2]=true;

					// This is a bitset of 1083 resource bits: a short at 0 holds the bit count, a
					// short at 2 holds how many bits are set, and the bits start at byte 4. 4 +
					// 1083/8 rounded up = 140 bytes.
					decompressArray=new byte[140];
					writeShort(decompressArray,0,(short)1083);

					byte[] tmp=decompressArray;
					int[] resList=null;

					// Pass 0 only marks the resources still needed, then reads them as one batch.
					// Pass 1 loads each slot from them, then evicts the ones without the
					// 0x40000000 bit. A slot whose state bit (state+24) is set in flagBits is
					// skipped in both passes.
					for(int part=0; part<2; part++) {
						for(int j3=0; j3<2334; j3++) {
							if(isBitSet(groupPartMasks[index1][index2],j3)) {
								short resIndex=cellIndexes[slotTypes[j3]];
								SpriteFrame gfx=GameData.getSlot(j3,true);
								byte state=slotStates[j3];

								if((gfx.flagBits&0x00000001<<(state+24))!=0) {
									// Nothing to do while this state's bit is set.
								} else if(part==0) {
									if(gfx.data==null) {
										byte[] decompressArrayL;

										decompressArrayL=tmp;
										int byteIndex;
										byte decompressTmp;
										int n=0;
										byteIndex=4+resIndex/8;
										decompressTmp=decompressArrayL[byteIndex];
										if(!GameData.isBitSet(decompressArrayL,resIndex)) {
											// The set count goes up only when a bit is newly set,
											// so a resource shared by several slots is read once.
											decompressArrayL[byteIndex]=(byte)(decompressTmp | 0x00000001<<resIndex%8);
											n=1;
										}
										writeShort(decompressArrayL,2,(short)(GameData.readUnsignedShort2(decompressArrayL)+n));
									} else {
										gfx.load(null,state);
									}
								} else { // part 1
									byte[] vov = readResource(encodeIndex(resIndex));

									// The same swap table is applied before and after load, so
									// load sees swapped bytes and the swap is applied a second
									// time once it returns.
									if(swapTableIndexes[slotTypes[j3]]!=-1) {
										swapBytes(vov, animTables[swapTableIndexes[slotTypes[j3]]]);
									}

									gfx.load(vov, state);

									if(swapTableIndexes[slotTypes[j3]]!=-1) {
										swapBytes(vov, animTables[swapTableIndexes[slotTypes[j3]]]);
									}
								}
							}
						}
						if(part==0) {
							resList=new int[readUnsignedShort2(decompressArray)];
							for(int i2=0, r=0; r<1083;) {
								if(isBitSet(decompressArray,r)) {
									resList[i2++]=encodeIndex(r);
								}
								r++;
							}
							readResources(resList);
						} else {
							int rr=0;
							for(; rr < resList.length;) {
								if((resList[rr] & 0x40000000)==0) {
									evictCached(resList[rr]);
								}
								rr++;
							}
						}
					}
				}
			} catch(Exception e) {
			}
			spriteGroupPairs = null;
			break;
		case 3:
			byte spriteId=stageTable[currentStage*7+3];
			loadingAnimations=true;
			animSets=new SpriteFrame[(assignedArray=readIntArray(622330302+spriteId)).length];
			for(int j=0; j<assignedArray.length; j++) {
				SpriteFrame newSprite;

				newSprite=animSets[j]=new SpriteFrame();
				{
					byte[] spriteFile = loadResourceBytes(assignedArray[j]);

					// Every animation sprite is loaded for states 0 and 2. loadingAnimations stays
					// true only while this runs.
					newSprite.load(spriteFile,0);
					newSprite.load(spriteFile,2);
				}
			}
			loadingAnimations=false;
			break;
		case 4:
			spriteId=stageTable[currentStage*7+2];

			assignedArray=readIntArray(622330676);
			dataInputStream=null;
			dataInputStream=openResource(assignedArray[spriteId]);

			try {
				backgroundLayerCount=dataInputStream.readByte();
				mapUnitScale=dataInputStream.readUnsignedByte();
				tileSize=16;
				mapWidth=dataInputStream.readUnsignedShort();
				mapHeight=dataInputStream.readUnsignedShort();
				mapCellCount = mapWidth*mapHeight;
				// tileSize is fixed at 16, so a 40-tile-wide map is 640 pixels wide.
				mapPixelWidth = mapWidth*tileSize;
				mapPixelHeight = mapHeight*tileSize;

				int sectSize=dataInputStream.readUnsignedShort();

				tileFlags=new byte[sectSize];
				tileTypes=new byte[sectSize];
				tileParams=new byte[sectSize];

				for(int i=0; i<sectSize; i++) {
					tileFlags[i]=dataInputStream.readByte();
					tileTypes[i]=dataInputStream.readByte();
					tileParams[i]=dataInputStream.readByte();
				}

				cellCodes=new short[backgroundLayerCount][];
				cellBytes=new byte[backgroundLayerCount][];

				short sh = 0;
				int k = 0;

				for(int i=0; i<backgroundLayerCount; i++) {
					sh=dataInputStream.readShort();
					k=0;
					short[] codes=new short[sh*3];
					byte[] bgData=new byte[dataInputStream.readShort()];
					int currentPos=0;
					// Each entry is a triple (start, length, offset into bgData). The offset is a
					// running sum, so lengths 5 and 3 give offsets 0 and 5. readTileAt walks this
					// layout.
					for(int j=0; j<codes.length; j+=3) {
						codes[j]=dataInputStream.readShort();
						codes[j+1]=dataInputStream.readShort();

						codes[j+2]=(short)currentPos;

						dataInputStream.read(bgData,currentPos,codes[j+1]);
						currentPos+=codes[j+1];
					}

					cellCodes[i]=codes;
					cellBytes[i]=bgData;
				}
			} catch(Exception e) {
			}
			allocateTiles(backgroundLayerCount);
			break;
		case 5:
			dataInputStream=openResource(50332560);
			try {
				short sectCount = 0;

				short sectCount2 = dataInputStream.readShort();
				sectCount = sectCount2;
				short[] offSet=new short[sectCount+1];
				offSet[0]=0;
				// Section offsets are running sums of the stored sizes. A zero-size section is
				// skipped and its arrays stay null.
				for(int i=0; i<sectCount; i++) {
					offSet[i+1]=(short)(offSet[i]+dataInputStream.readShort());
				}
				sectionKinds=new byte[sectCount];
				sectionGroupOffsets=new short[sectCount][];
				tileData=new byte[sectCount][];
				sectionRunOffsets=new short[sectCount][];
				sectionRunData=new byte[sectCount][];
				sectionRunValues=new short[sectCount][];
				sectionExtraOffsets=new short[sectCount][];
				sectionExtraData=new byte[sectCount][];
				short nextOff=0;
				short currOff=0;
				for(int i=0; i<sectCount; i++) {
					currOff=offSet[i];
					if(currOff>nextOff)
						dataInputStream.skip(currOff-nextOff);
					nextOff=offSet[i+1];
					if(nextOff==currOff) {
						continue;
					}
					sectionKinds[i]=dataInputStream.readByte();
					short lim = dataInputStream.readByte();

					sectionGroupOffsets[i]=new short[lim+1];
					sectionGroupOffsets[i][0] = 0;
					for(int j=0; j<lim; j++) {
						byte l = dataInputStream.readByte();

						sectionGroupOffsets[i][j+1]=(short)(sectionGroupOffsets[i][j]+l);
					}
					short groupTotal=sectionGroupOffsets[i][lim];
					tileData[i]=new byte[groupTotal];
					dataInputStream.read(tileData[i]);

					sectionRunOffsets[i]=new short[groupTotal+1];
					sectionExtraOffsets[i]=new short[groupTotal];
					sectionRunOffsets[i][0]=0;
					int n = 0;
					for(int j=0; j<groupTotal; j++) {
						byte b = dataInputStream.readByte();
						if(b<0) {
							sectionExtraOffsets[i][j]=(short)n;
							n+=4;
						} else {
							sectionExtraOffsets[i][j]=-1;
						}
						// The low 7 bits give a group's run count. The high bit adds 4 bytes of
						// extra data and records its offset; other groups get -1. For example,
						// bytes 0x83 and 0x02 give run offsets 0, 3, 5 and 4 extra bytes.
						sectionRunOffsets[i][j+1]=(short)(sectionRunOffsets[i][j]+(b& 127));
					}

					short runTotal=sectionRunOffsets[i][groupTotal];

					if(n>0) {
						sectionExtraData[i]=new byte[n];
						dataInputStream.read(sectionExtraData[i]);
					}
					sectionRunData[i]=new byte[runTotal];
					dataInputStream.read(sectionRunData[i]);
					sectionRunValues[i]=new short[runTotal];
					for(int j=0; j<runTotal; j++) {
						sectionRunValues[i][j]=dataInputStream.readShort();
					}
				}
				auxData=new byte[dataInputStream.readShort()];
				dataInputStream.read(auxData);
			}
			catch(Exception e) {
			}
			effectIds = null;
			break;

		case 6:
			try {
				for(int j=0; j<enemyIds.length; j++) {
					int enemyId=enemyIds[j];

					readString(570360099+enemyId);
				}
			}
			catch(Exception e) {
			}
			enemyIds = null;
			break;

		case 8:
			switch(gameMode) {
			case 1:
				int[] assignedN = readIntArray(622330677);
				alternateSprites=new SpriteFrame[assignedN.length];
				SpriteFrame gfx;

				for(int j = 0; j < assignedN.length; j++) {
					gfx = alternateSprites[j]=new SpriteFrame();
					{
						byte[] spriteFile = loadResourceBytes(assignedN[j]);

						gfx.load(spriteFile,0);
						gfx.load(spriteFile,2);
					}
				}
				break;
			default:
			}
			switch(gameMode) {
			case 6:
			case 2:
			case 3:
			case 4:
			case 5:
				// The array always has 6 entries. Mode 6 fills indexes 2..5, and modes 2..5 fill
				// 0..1; the rest stay null.
				modeSprites=new SpriteFrame[6];

				int boundA=0;
				int boundB=0;

				switch(gameMode) {
				case 6:
					boundA=2;
					boundB=5;
					break;
				case 2:
				case 3:
				case 4:
				case 5:
					boundA=0;
					boundB=1;
					break;
				}

				for(int pi=boundA; pi<=boundB; pi++) {
					modeSprites[pi]=new SpriteFrame();
					{
						byte[] spriteFile = loadResourceBytes(570753833+pi);

						modeSprites[pi].load(spriteFile,0);
					}
				}
				break;
			default:
			}
			break;
		case 9:
			dataInputStream=openResource(587268482+stageTable[currentStage*7+1]);
			short n = 0;
			try {
				byte umi = dataInputStream.readByte();

				n = umi;
			}
			catch(Exception e) {
				System.out.println("LevelManager.tick() : EXCEPTION : Cannot read layer count");
				e.printStackTrace();
			}

			// The & 255 turns the signed byte into a capacity of 0..255.
			int macroObjectCellSize=stageTable[currentStage*7+5]&255;
			short h = n;

			objectCapacity = macroObjectCellSize;
			layerCount = h;
			int n2 = 27;

			objectCount = 0;
			activeCount = 0;
			queuedCount = 0;
			commandCount = 0;

			selectedObject = -1;
			viewScale = 256;

			layers=new Layer[objectCapacity];
			activeList=new short[objectCapacity];
			layerWidths=new short[objectCapacity];
			commandBuffer=new short[2*80];

			depthCounts=new short[layerCount+1];
			for(int i=0; i<=layerCount; i++) {
				depthCounts[i]=0;
			}

			globals=new short[n2];
			currentScriptId=-1;
			levelPhase=17;

			levelPhase=18;

			// With a 240-pixel view, this gives 30 cells across and 480 for visibleTilesWide.
			cellWidth = viewWidth >>3;
			cellHeight = viewHeight >>3;

			visibleTilesWide = viewWidth <<1;
			visibleTilesTall = viewHeight <<1;

			activeIdCount=0;
			activeIds=new short[10];

			// The first object is created and run before the object layers are read. The loop
			// below starts after it, so it is not initialized twice.
			int newId=addObject(0,stageTable[currentStage*7+6],0,0,0,0,0,0);

			Layer l;
			l=layers[newId];
			l.reset();
			l.init();
			runScript(newId,l);

			for(int i=0; i<n; i++) {
				int pIdx=i;
				DataInputStream umi=dataInputStream;
				{
					short objCount=0;
					try {
						objCount=umi.readShort();
						for(int j=0; j<objCount; j++) {
							int objData=0;
							boolean facingRight=false;
							objData=umi.readShort();
							// The low 14 bits are the object type. Bit 15 selects facing 1 instead
							// of 2, and bit 14 means three more shorts follow. readShort
							// sign-extends, so the 0xFFFFC000 mask keeps bit 15 visible.
							int fl=objData&0xFFFFC000;
							objData&=0x00003FFF;

							if((fl&0x00008000)!=0) {
								facingRight=true;
							} else {
								facingRight=false;
							}
							// Map units are scaled to pixels: 48 at scale 8 becomes 96. A
							// mapUnitScale of 0 throws and drops the rest of that layer's objects.
							int lx=umi.readShort()*tileSize/mapUnitScale;
							int ly=umi.readShort()*tileSize/mapUnitScale;

							short smd=0;
							short dmd=0;
							short param3=0;

							if((fl&0x00004000)!=0) {
								smd=umi.readShort();
								dmd=umi.readShort();
								param3=umi.readShort();
							}

							// These types are still read in full, so the stream stays aligned, but
							// they are never added.
							if(!(objData == 73 || objData == 74 || objData == 169 || objData == 70)) {
								addObject(pIdx,objData,lx,ly,facingRight?1:2,smd,dmd,param3);
							}
						}
					} catch(Exception e) {
					}
				}
			}

			// Initialize the remaining objects
			for(int i=newId+1; i<objectCount; i++) {
				l=layers[i];
				l.reset();
				l.init();
				runScript(i,l);
			}

			// Cells are refreshed only after every object has run its script, since maxDepth
			// depends on the resulting cellCount.
			refreshCells(true);
			maxDepth = (cellCount > layerCount) ? cellCount : layerCount;
			break;
		}

		loadStep++;
	}

	/**
	 * counters must already be allocated.
	 */
	private static void resetVisits() {
		clearCounter = 0;
		for (int i = 0; i < counters.length; i++) {
			counters[i] = 0;
		}
	}

	/**
	 * Nulling these fields lets the map layer data be collected once nothing else refers to it.
	 */
	private static void releaseBuffers() {
		cellCodes = null;
		cellBytes = null;
		tileFlags = null;
		tileTypes = null;
		tileParams = null;
		System.gc();
	}

	// Finds the run holding pos by stepping from the run used last.
	private static int readTileAt(short[] offsets, byte[] tiles, int pos) {
		int lastCount = -1;

		while(true) {
			short offset = offsets[searchIndex];
			int upper = offset + offsets[searchIndex+1] - 1;

			if(pos >= offset && pos <= upper) {
				return tiles[offsets[searchIndex+2] + pos - offset] & 255;
			}

			int tableIdx = searchIndex;
			if(pos < offset && searchIndex > 0) {
				searchIndex -= 3;
			} else {
				if(pos <= upper || searchIndex >= offsets.length - 3) {
					return -1;
				}
				searchIndex += 3;
			}

			// Abort if we're not making any progress
			if(searchIndex == lastCount) {
				return -1;
			}
			lastCount = tableIdx;
		}
	}
}

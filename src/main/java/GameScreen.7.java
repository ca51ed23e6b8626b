import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ===========================================================================
// 动画系统 (Animation)
// ===========================================================================

/**
 * 动画/脚本系统
 * 从字节流中读取游戏内的"动画/脚本"数据，并做逻辑控制
 */
public final class GameScreen extends Canvas implements Runnable {

	// ===========================================================
	// 成员变量
	// ===========================================================

	public static Animation gameData;
	public static Animation[] sprites;
	public static final int[] costTable;
	/**
	 * 贴图
	 */
	private static Image[] backgroundImages;
	/** 随机数生成器 */
	public static Random random;
	public static int screenWidth = 240;
	public static int screenHeight = 320;
	public static int tickCounter;
	public static int score;
	public static int gameState;
	public static int keyCount;
	public static final int[] palette;
	public static long frameTime;
	public static int stepCounter;
	public static int frameCount2;
	public static int fadeStep2;
	public static int fadeCounter;
	public static int cameraX2;
	public static int cameraY4;
	public static int flashTimer3;
	public static int menuDepth;
	public static int health;
	public static int energy;
	public static int entityKey;
	public static int bestTime;
	public static boolean demoMode;
	public static boolean autoScroll;
	public static boolean facingLeft;
	public static int cameraY;
	public static int hoverSlot;
	public static int cameraReset;
	public static final int[] colorTable;
	public static int flashTimer;
	public static int flashLevel;
	public static int flashKind;
	private static Image overlayImage;
	public static int animTick;
	public static Graphics graphics;
	public static boolean frameDone;
	public static int[] keyStates;
	public static int stageIndex;
	public static int brightness;
	public static int listCenterY;
	public static boolean hasUpdated;
	public static String message;
	public static int baseX;
	public static int baseY;
	public static int flashTimer2;
	public static int actionSlot;
	public static int lineHeight;
	public static int coinPhase;
	public static Actor[] actors;
	public static final int[] barTableLow;
	public static Actor hero;
	public static Actor activeEntity;
	public static Actor[] enemies;
	public static int mapWidth;
	public static int mapHeight2;
	private static int layerIndex;
	public static int cycleIndex;
	private static byte[][] actionTable;
	/** 动画脚本数据. */
	public static byte[][][] animationFrames;
	/** 动画依赖的id */
	public static short[] animationIds;
	/** 每一个动画脚本/过场动画的执行状态（执行帧、停止） */
	public static short[] animationStates;
	/** 每一个脚本/动画的帧数据的执行进度 */
	public static int[][] frameOffsets;
	/** true - 暂停执行非常驻的动画脚本 */
	public static boolean animationsDirty;
	public static boolean pendingReset;
	public static boolean sceneActive;
	public static boolean downHeld;
	public static int activeCount;
	public static int[] activeIds;
	public static byte[] activeLevels;
	public static boolean inputLocked;
	public static final int[] opcodeCosts;
	public static boolean debugFlag;
	private static boolean flipped;
	public static String resourcePath;

	/** 按键移动光标, 跳过不可选的项 */
	private static void moveCursor(int count, boolean reverse) {
		// Guards the modulo below against zero.
		if (count <= 0) {
			return;
		}
		int key = reverse ? 0x1010 : 0x4004;
		if (isKeyPressed(key)) {
			playSound(11);
			// Adding count - 1 modulo count steps back one and wraps: with count 4, index 0
			// becomes 3.
			cycleIndex += count - 1;
			cycleIndex %= count;
			// In layers 0 and 2, entries whose action is 5 are stepped over.
			if (layerIndex == 0 || layerIndex == 2) {
				if (reverse) {
					animTick = 0;
				}
				if ((Config.flags & 2) != 0) {
					if (actionTable[layerIndex][cycleIndex] == 5) {
						cycleIndex += count - 1;
						cycleIndex %= count;
						return;
					}
				} else {
					if (actionTable[layerIndex][cycleIndex] == 5) {
						cycleIndex += count - 2;
						cycleIndex %= count;
						return;
					}
				}
			}
		} else {
			key = reverse ? 0x2040 : 0x8100;
			if (isKeyPressed(key)) {
				if (reverse) {
					animTick = 0;
				}
				playSound(11);
				cycleIndex++;
				cycleIndex %= count;
				if (layerIndex != 0 && layerIndex != 2) {
					return;
				}
				if ((Config.flags & 2) != 0) {
					if (actionTable[layerIndex][cycleIndex] == 5) {
						cycleIndex++;
						cycleIndex %= count;
					}
				} else {
					if (actionTable[layerIndex][cycleIndex] == 4) {
						cycleIndex += 2;
						cycleIndex %= count;
					}
				}
			}
		}
	}

	// ===========================================================
	// 动画
	// ===========================================================

	/**
	 * 加载动画/脚本
	 */
	private static void loadAnimations() {
		DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream(new StringBuffer(String.valueOf(resourcePath)).append("/animation").append(stageIndex).append(".data").toString()));
		byte[] data = (byte[]) null;
		try {
			int[] availables = new int[] { 5882, 1594, 353, 483, 1572 };
			// When Device.isEnabled(), the read length comes from a fixed per-stage table (stages
			// 0-4) rather than available().
			data = new byte[Device.isEnabled() ? availables[stageIndex] : dis.available()];
			dis.read(data);
			dis.close();
		} catch (Exception ex) {
			Exception exception = ex;
			ex.printStackTrace();
		}
		int k = 0, l = 0;
		StringBuffer temp = new StringBuffer();
		// Text format: '/' is ignored everywhere and lines end at '\n'. "*N" sizes the tables for
		// N animations and must come first. "#C-ID" starts an animation with C tracks. Every other
		// line is one track of comma-terminated byte values; anything after the last comma is
		// dropped.
		for (int i = 0; i < data.length; i++) {
			if (data[i] != '/') {
				if (data[i] == '\n') {
					if (temp.charAt(0) == '*') {
						int num = Integer.parseInt(temp.toString().substring(1));
						animationFrames = new byte[num][][];
						animationIds = new short[num];
						frameOffsets = new int[num][];
						animationStates = new short[num];
					} else if (temp.charAt(0) == '#') {
						int offset = temp.toString().indexOf("-");
						int count = Integer.parseInt(temp.toString().substring(1, offset));
						animationFrames[k] = new byte[count][];
						frameOffsets[k] = new int[count];
						animationIds[k] = (short) Integer.parseInt(temp.toString().substring(offset + 1));
						k++;
						l = 0;
					} else {
						int num = 0, m = 0, n = 0;
						for (int j = 0; j < temp.length(); j++) {
							if (temp.charAt(j) == ',') {
								num++;
							}
						}
						animationFrames[k - 1][l] = new byte[num];
						for (int j = 0; j < temp.length(); j++) {
							if (temp.charAt(j) == ',') {
								animationFrames[k - 1][l][n++] = (byte) Integer.parseInt(temp.toString().substring(m, j));
								m = j + 1;
							}
						}
						l++;
					}
					temp.delete(0, temp.length());
				} else {
					temp.append((char) data[i]);
				}
			}
		}
		buildFrameOffsets();
	}

	/**
	 * 初始化所有与动画脚本/过场动画相关的数据缓存、状态
	 */
	private static void buildFrameOffsets() {
		// State -1 means never started, -2 means ended, and 0 or more is the running tick.
		animationsDirty = false;
		for (int i = 0; i < animationStates.length; i++) {
			animationStates[i] = -1;
		}
		for (int i = 0; i < animationIds.length; i++) {
			byte[][] frames = animationFrames[i];
			for (int j = 0; j < frames.length; j++) {
				// Each track's read offset is restored from its last two bytes. Those two bytes
				// are never executed: a track counts as finished once its offset reaches length -
				// 2.
				frameOffsets[i][j] = (frames[j][frames[j].length - 2] & 0xFF) + (frames[j][frames[j].length - 1] << 8 & 0xFF);
			}
		}
	}

	private static void releaseAnimations() {
		animationFrames = null;
		animationIds = null;
		animationStates = null;
		frameOffsets = null;
	}

	public static final void playAnimation(int index) {
		inputLocked = false;
		demoMode = true;
		// An index of -1 from findAnimationIndex would throw here.
		animationStates[index] = 0;
		listCenterY = 25;
		clearKeys();
		Actor.comboTimer = 0;
		Actor.markDirty(activeEntity);
	}

	public static final void resetAnimation(int index) {
		animationStates[index] = 0;
	}

	public static final void stopAnimation(int index) {
		// Besides ending the animation, its tracks are rewound.
		animationStates[index] = -2;
		byte[][] frames = animationFrames[index];
		for (int j = 0; j < frames.length; j++) {
			frameOffsets[index][j] = (frames[j][frames[j].length - 2] & 0xFF) + (frames[j][frames[j].length - 1] << 8 & 0xFF);
		}
	}

	private static void restartAnimation(int index) {
		animationStates[index] = 0;
		byte[][] frames = animationFrames[index];
		for (int j = 0; j < frames.length; j++) {
			frameOffsets[index][j] = (frames[j][frames[j].length - 2] & 0xFF) + (frames[j][frames[j].length - 1] << 8 & 0xFF);
		}
	}

	private static void endAnimation(int index) {
		inputLocked = true;
		demoMode = false;
		animationStates[index] = -2;
		if (gameState != 15) {
			listCenterY = 0;
		}
		if (!isActive(index)) {
			hoverSlot = 1;
		}
		if (stageIndex == 9 || stageIndex == 4 || stageIndex == 1) {
		} else {
			cameraReset = 1;
		}
		sceneActive = true;
		downHeld = false;
		clearCineActors();
		if (coinPhase != 17 && coinPhase != 18) {
			leaveScene();
		}
		Actor.syncPosition(activeEntity);
	}

	/** 根据动画id查找 */
	public static final int findAnimationIndex(int animationId) {
		for (int i = 0; i < animationIds.length; i++) {
			if (animationIds[i] == animationId) {
				return i;
			}
		}
		return -1;
	}

	private static void updateAnimations() {
		// Key 0x20000 during a skippable scene requests a reset and clears the pause.
		if (isKeyPressed(0x20000) && sceneActive) {
			pendingReset = true;
			animationsDirty = false;
			clearKeys();
		}
		// While paused, only the resident animations in activeIds keep running.
		if (animationsDirty) {
			return;
		}
		for (int i = 0; i < animationIds.length; i++) {
			boolean run = false;
			for (int j = 0; j < activeCount; j++) {
				if (i == activeIds[j]) {
					run = true;
					break;
				}
			}
			if (!run) {
				// Non-resident animations run with level 1, so they end instead of looping.
				runAnimation(i, 1);
			}
		}
	}

	private static void applyActiveAnimations() {
		for (int i = 0; i < activeCount; i++) {
			runAnimation(activeIds[i], activeLevels[i]);
		}
	}

	private static boolean isActive(int index) {
		boolean active = false;
		for (int j = 0; j < activeCount; j++) {
			if (index == activeIds[j]) {
				active = true;
				break;
			}
		}
		return active;
	}

	/**
	 * Only running animations outside activeIds count as pending.
	 */
	public static final boolean hasPendingAnimations() {
		if (animationStates != null) {
			for (int i = 0; i < animationStates.length; i++) {
				if (animationStates[i] >= 0) {
					boolean active = false;
					for (int j = 0; j < activeCount; j++) {
						if (i == activeIds[j]) {
							active = true;
							break;
						}
					}
					if (!active) {
						return true;
					}
				}
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * 执行动画控制
	 * @param index 动画索引
	 * @param level 0 - 执行完毕后从头开始, 否则结束动画
	 */
	private static void runAnimation(int index, int level) {
		Actor target = null;
		if (animationStates[index] >= 0) {
			boolean finished = true;
			byte[][] frames = animationFrames[index];
			// The state counts ticks since start; now is the value before this tick's increment.
			short now = animationStates[index]++;
			for (int i = 0; i < frames.length; i++) {
				Actor actor = null;
				byte[] frame = frames[i];
				// 没被执行完毕，继续执行
				if (frameOffsets[index][i] < frame.length - 2) {
					byte trackType;
					switch (trackType = frame[0]) {
					// 表示从已经存在的对象中寻找
					case 2:
						int modelId = (frame[2] & 0xFF) + ((frame[3] & 0xFF) << 8);
						actor = findActorById(modelId);
						break;
					// 从对象池中取出一个对象
					case 3:
						short allocationId = (short) ((frame[2] & 0xFF) + ((frame[3] & 0xFF) << 8));
						// Key for a spawned track actor: allocation id in the high 16 bits,
						// animation index in bits 8-15, track index in the low 8. For example,
						// allocation 5, animation 2, track 3 gives 327680 + 512 + 3 = 328195. It
						// is stored in actor.health so later ticks find the same actor instead of
						// spawning another.
						int uid = (allocationId << 16) + (index << 8) + i;
						actor = findCineActorById(uid);
						if (actor != null) {
							break;
						}
						int entityId = (frame[4] & 0xFF) + ((frame[5] & 0xFF) << 8);
						hero.initSpawn(-2, allocationId, entityId, 0, 0, 99, false);
						actor = Actor.spawnedActor;
						if (allocationId == 31) {
							actor.flags |= 0x1000;
						}
						actor.health = uid;
						actor.facingLeft = false;
						actor.flags &= ~1;
						addCineActor(actor);
						break;
					default:
						break;
					}
					int offset = frameOffsets[index][i];
					// 坐标
					int moveX = 0;
					int moveY = 0;
					short moveDuration = -1;
					// Each op block starts with a 2-byte activation tick and a 1-byte op count.
					// Ops before their tick only step past their arguments.
					short activation = (short) ((frame[offset] & 0xFF) + ((frame[offset + 1] & 0xFF) << 8));
					offset += 2;
					int opCount = frame[offset++];
					for (int j = 0; j < opCount; j++) {
						byte opcode = frame[offset++];
						command: {
							if (opcode >= 100) {
								offset += executeOpcode(opcode, frame, offset, now, activation, actor);
							} else {
								switch (opcode) {
								// 指定位置
								case 11:
								case 12:
								case 21:
								case 31:
								case 41: {
									short x = (short) ((frame[offset] & 0xFF) + ((frame[offset + 1] & 0xFF) << 8));
									offset += 2;
									short y = (short) ((frame[offset] & 0xFF) + ((frame[offset + 1] & 0xFF) << 8));
									offset += 2;
									if (now <= activation) {
										moveDuration = activation;
										moveX = x;
										moveY = y;
										// move camera
										if (opcode == 12) {
											// Opcode 12 gives the point the camera should centre
											// on. On 240x320 that means x - 120 and y - 160, with
											// 20 more off y on other heights.
											moveX -= screenWidth >> 1;
											moveY -= screenHeight >> 1;
											if (screenHeight != 320) {
												moveY -= 20;
											}
										}
										// Camera targets are clamped so the view stays inside the
										// map.
										if (opcode == 11 || opcode == 12) {
											if (moveX < 0) {
												moveX = 0;
											} else if (moveX > mapWidth - screenWidth) {
												moveX = mapWidth - screenWidth;
											}
											if (moveY < 0) {
												moveY = 0;
											} else if (moveY > mapHeight2 - screenHeight) {
												moveY = mapHeight2 - screenHeight;
											}
										}
									}
									// A spawned actor is placed directly at its first position
									// when the block fires on tick 0.
									if (trackType == 3 && now == 0 && activation == 0) {
										actor.posX = x;
										actor.posY = y;
									}
									break command;
								}
								// 移动速度
								case 22:
								case 32:
								case 42:
									if (activation <= now) {
										int value;
										// The speed byte is read as unsigned, 0-255.
										if ((value = frame[offset]) < 0) {
											value += 256;
										}
										actor.setSpeed(value);
									}
									offset++;
									break command;
								// 添加属性
								case 23:
								case 43:
									if (activation <= now) {
										// 4-byte little-endian value. Bit 0 is copied to bit 16 so
										// the facing bit survives the shift. Only the upper 16
										// bits reach flags: 0x00020001 becomes 0x30001, and 3 is
										// applied.
										int value = (frame[offset] & 0xff) + ((frame[offset + 1] & 0xff) << 8) + ((frame[offset + 2] & 0xff) << 16) + ((frame[offset + 3] & 0xff) << 24);
										if ((value & 1) != 0) {
											value |= 0x10000;
										}
										actor.flags |= (value >> 16);
										actor.facingLeft = ((actor.flags & 1) != 0);
									}
									offset += 4;
									break command;
								// 移除属性
								case 24:
								case 44:
									if (activation <= now) {
										int value = (frame[offset] & 0xff) + ((frame[offset + 1] & 0xff) << 8) + ((frame[offset + 2] & 0xff) << 16) + ((frame[offset + 3] & 0xff) << 24);
										if ((value & 1) != 0) {
											value |= 0x10000;
										}
										actor.flags &= ~(value >> 16);
									}
									// Refreshed every tick, even before activation.
									actor.facingLeft = ((actor.flags & 1) != 0);
									offset += 4;
									break command;
								case 34:
								case 35:
								case 36: {
									int actorId = (frame[offset] & 0xFF) + ((frame[offset + 1] & 0xFF) << 8);
									offset += 2;
									target = findActorById(actorId);
									break;
								}
								case 37:
								case 38:
								case 39:
									break;
								// 移除
								case 45:
									removeActor2(actor);
									break command;
								default:
									break command;
								}
								// 34 ~ 39: 1 ~ 3 个参数的脚本命令
								int count = (opcode - 34) % 3 + 1;
								int arg = -1;
								if (count >= 1) {
									arg = (frame[offset] & 0xFF) + ((frame[offset + 1] & 0xFF) << 8);
									offset += 2;
								}
								if (count >= 2) {
									offset += 2;
								}
								if (count >= 3) {
									offset += 2;
								}
								if (target != null) {
									target = null;
								} else if (activation == now) {
									runScriptCommand(arg, count);
								}
							}
						}
						new StringBuffer(String.valueOf(opcode)).toString();
					}
					// The offset is committed only once the activation tick is reached. Until then
					// the same block is parsed again every tick.
					if (activation <= now) {
						frameOffsets[index][i] = offset;
					}
					if (frameOffsets[index][i] < frame.length - 2) {
						finished = false;
					} else if (trackType == 3) {
						removeActor2(actor);
					}
					if (moveDuration >= 0) {
						switch (trackType) {
						case 1:
							// Covers the remaining distance in equal steps, using integer
							// division, by the ticks left plus one. For example, camera 0, target
							// 100, activation 4, now 0 moves 100 / 5 = 20. On the activation tick
							// the divisor is 1, so it lands exactly.
							cameraX2 += (moveX - cameraX2) / (moveDuration - now + 1);
							cameraY4 += (moveY - cameraY4) / (moveDuration - now + 1);
							storeViewRect();
							flashTimer3 = cameraX2;
							menuDepth = cameraY4;
							break;
						default:
							if (actor == null) {
								break;
							}
							actor.posX += (moveX - actor.posX) / (moveDuration - now + 1);
							actor.posY += (moveY - actor.posY) / (moveDuration - now + 1);
							actor.isNearView();
							// Type 8 actors carry their target along with them.
							if (actor.type == 8 && actor.target != null) {
								actor.target.hitStreak = actor.posX + 0;
								actor.target.animFrame = actor.posY + 0;
								actor.target.posX = actor.posX;
								actor.target.posY = actor.posY;
							}
						}
					}
				}
			}
			// debugFlag is set by opcode 101, so starting another animation ends or restarts this
			// one on the same tick.
			if (finished || debugFlag) {
				debugFlag = false;
				if (level == 0) {
					restartAnimation(index);
				} else {
					endAnimation(index);
				}
			}
		}
	}

	// ===========================================================
	// 脚本
	// ===========================================================

	/** 执行带参数的脚本命令 */
	private static void runScriptCommand(int arg, int argCount) {
		// Only two-argument commands have an effect.
		if (argCount == 1) {
			return;
		}
		if (argCount == 2) {
			switch (arg) {
			case 0:
				flashTimer = 14;
				flashLevel = 17;
				flashKind = 2;
				break;
			case 2:
				listCenterY = 0;
				break;
			case 1:
				listCenterY = 35;
				break;
			case 3:
				setScreen(15);
				break;
			}
		}
	}

	// ===========================================================
	// 脚本函数
	// ===========================================================

	/** 脚本指令参数所占的字节数 */
	private static int getOpcodeCost(int opcode) {
		// The table is indexed from opcode 100; lower opcodes must not reach here.
		return opcodeCosts[opcode - 100];
	}

	/** 执行脚本指令(>= 100), 返回参数所占的字节数 */
	private static int executeOpcode(int opcode, byte[] data, int offset, int now, int start, Actor self) {
		int size = getOpcodeCost(opcode);
		// Opcodes act only on their exact activation tick. The argument size is always returned so
		// the caller can skip past the arguments.
		if (now != start) {
			return size;
		}
		switch (opcode) {
		// 设置定位
		case 100:
			short modelId = (short) ((data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8));
			offset += 2;
			short posX = (short) ((data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8));
			offset += 2;
			short posY = (short) ((data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8));
			Actor act = findActorById(modelId);
			act.applyModifier(posX, posY);
			break;
		// 播放指定id的动画
		case 101:
			short animationId = (short) ((data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8));
			debugFlag = true;
			playAnimation(findAnimationIndex(animationId));
			break;
		// 播放声音
		case 102:
			short sfxId = (short) ((data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8));
			offset += 2;
			byte volume = data[offset];
			// Volume 0 is passed on as -1.
			if (volume == 0) {
				volume = -1;
			}
			SoundPlayer.playSound(sfxId, volume);
			break;
		// 停止声音
		case 103:
			SoundPlayer.stopSounds();
			break;
		case 104:
			// The cast to short sign-extends values above 0x7FFF.
			int intensity = (short) ((data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8));
			shakeVertical(intensity);
			break;
		// 切换状态
		case 106:
			int state = data[offset] & 0xff;
			if (self.isCollidable()) {
				self.changeState(state);
			} else {
				self.mode = state;
			}
			break;
		// 添加属性
		case 107:
			int flags = (data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8) + ((data[offset + 2] & 0xff) << 16) + ((data[offset + 3] & 0xff) << 24);
			self.flags |= flags;
			if (flags == 0x1000) {
				hasUpdated = true;
			}
			break;
		// 移除属性
		case 108:
			flags = (data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8) + ((data[offset + 2] & 0xff) << 16) + ((data[offset + 3] & 0xff) << 24);
			self.flags &= ~flags;
			break;
		case 111:
		case 116:
			int type = (data[offset] & 0xff);
			offset++;
			int text = (data[offset] & 0xff);
			offset++;
			int duration = (data[offset] & 0xff);
			offset++;
			int icon = (data[offset] & 0xff);
			offset++;
			int groupIndex;
			int keyIndex;
			if (opcode == 116) {
				// Opcode 116 anchors the message at the actor's x and bounds[1] instead of reading
				// coordinates.
				self.computeBounds();
				groupIndex = self.posX;
				keyIndex = self.bounds[1];
			} else {
				groupIndex = (short) ((data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8));
				offset += 2;
				keyIndex = (short) ((data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8));
			}
			// Only one message is shown at a time; later ones are dropped while it is set.
			if (message == null) {
				message = getString(type, text);
				getString(0, duration + 96);
				fadeStep2 = 0;
				flashTimer2 = duration;
				actionSlot = icon;
				boolean useTwoThirds = false;
				// Durations up to 6 wrap at 2/3 of the screen width, others at 7/8. On 240 that is
				// 160 or 210.
				if (flashTimer2 != -1 && flashTimer2 <= 6) {
					useTwoThirds = true;
				}
				gameData.mode = 5;
				Animation.show(new StringBuffer(String.valueOf((char) 125)).append(message).toString(), useTwoThirds ? (screenWidth / 3) * 2 : ((screenWidth >> 3) * 7));
				lineHeight = 0;
				// Stored relative to the camera.
				baseX = groupIndex - cameraX2;
				baseY = keyIndex - cameraY4;
				setScene(5);
			}
			break;
		case 112:
			int targetFlag = (data[offset] & 0xff);
			if (targetFlag == 0xFF) {
			}
			break;
		case 113:
			removeActor2(self);
			break;
		case 115:
			sceneActive = false;
			break;
		case 117:
			downHeld = true;
			stepCounter = 0;
			break;
		case 118:
			setScene(13);
			break;
		case 119:
			setScene(17);
			fadeCounter = 0;
			break;
		case 120:
			int mode = data[offset] & 0xff;
			self.extra = mode;
			break;
		case 121:
			setScene(18);
			fadeCounter = 0;
			break;
		case 122:
			// Any nonzero byte means true.
			self.hasBounced = (data[offset] == 0) ? false : true;
			break;
		}
		return size;
	}
}

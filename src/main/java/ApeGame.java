/*
 * Runs one game session as a fixed-step simulation: update passes keys to the first component,
 * then moves the twelve pooled sprites, the thrown item, the enemy plane and the player, loses a
 * life when the player's kind-5 animation ends, and may spawn a ground unit. Each sprite's
 * behaviour is picked by its kind, and switching kind through initSprite reloads size, hit box and
 * animation from spriteData. Four lanes at x 4096, 12288, 20480 and 28672 are shared by the kind-8
 * sprites, ground units, targetX and slotFree. Positions use the units of screenWidth and
 * screenHeight, the pixel size shifted left by 8.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ApeGame extends GameSession {

	/**
	 * Set per level in startSession and only read back through getBaseSpeed.
	 */
	private int baseSpeed;
	/**
	 * Static, so every instance shares the size from the last startSession call, held as width <<
	 * 8.
	 */
	private static int screenWidth;
	private static int screenHeight;
	public int lives;
	public int frameCount;
	public int lastUnitSpawnTick;
	/**
	 * Frame at which the plane left the screen; a new plane appears once more than spawnGap frames
	 * have passed since then.
	 */
	public int planeGoneTick;
	public int spawnInterval;
	public int spawnGap;
	/**
	 * Per-tick y change of the arcs of kinds 1 and 2; starts at -1024 and grows by 256 each tick.
	 */
	public int verticalSpeed;
	/**
	 * One of the four lane x values; ending a descent level with it (same x >> 8) while
	 * player.extra is 0 starts kind 6.
	 */
	public int targetX;
	public Sprite player;
	public Sprite thrownItem;
	public Sprite enemyPlane;
	public Sprite sprites[];
	public KeyState keys;
	// 10 values per sprite kind: width, height, hot spot x, hot spot y, hit width, hit height,
	// frame count, frame delay, anchor, animation mode
	private static final int spriteData[] = { 3072, 4352, 0, 0, 3072, 3840, 1, 1, 0, 1, 3072, 4352, 0, 0, 3072, 5376, 2, 1, 0, 1, 3072,
			4352, 0, 0, 3072, 5376, 2, 1, 0, 1, 3072, 4352, 0, 0, 3072,
			3840, 3, 2, 0, 1, 3072, 4352, 0, 0, 3072, 3840, 3, 2, 0, 1, 3072, 4352, 0, 0, 1024, 3840, 3, 2, 0, 1, 3072,
			4352, 0, 0, 3072, 3840, 1, 1, 0, 1, 3072,
			4352, 0, 0, 3072, 3840, 2, 1, 0, 1, 6144, 3840, 0, 0, 6144, 3840, 1, 1, 0, 1, 6144, 3840, 0, 0, 6144, 3840,
			1, 1, 0, 1, 2048, 2048, 0, 0, 2048, 2048, 1, 1, 0, 1, 3072, 4096, 0, 0, 3072, 4096, 2, 3, 0, 0, 3072, 4096,
			0, 0, 3072, 4096, 1, 1, 0, 1, 4608, 4096, 0, 0, 3072, 4096, 3, 1, 0, 1, 6144, 4096, 0, 0, 4352, 4608, 2, 1,
			0, 0 };

	private void resetSlots() {
		for (int i = 0; i < 4; i++) {
			slotFree[i] = true;
		}
	}

	/**
	 * Searches the four lanes circularly from start and returns -1 when none is free; with start 2
	 * and lanes 2 and 3 used it checks 2, 3, then 0 and returns 0. A start of 4 skips the first
	 * loop.
	 */
	private int findFreeSlot(int start) {
		for (int i = start; i < 4; i++) {
			if (slotFree[i]) {
				return i;
			}
		}

		for (int i = 0; i < start; i++) {
			if (slotFree[i]) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Out-of-range slots are ignored, so the array is never indexed past its four entries.
	 */
	private void markSlotUsed(int slot) {
		if (slot >= 0 && slot < 4) {
			slotFree[slot] = false;
		}
	}

	private void deactivate(Sprite sprite) {
		sprite.active = false;
	}

	/**
	 * Restarts the animation at frame 0 and keeps x and y. The shift binds after the subtraction,
	 * so the hit box is centred: kind 5 has width 3072 and hit width 1024, giving hitX (3072 -
	 * 1024) >> 1 = 1024; a hit size larger than the sprite gives a negative offset.
	 */
	private void initSprite(Sprite sprite, int kind) {
		sprite.kind = kind;
		int ptr = kind * 10;
		int w = spriteData[ptr++];
		int h = spriteData[ptr++];
		int hotX = spriteData[ptr++];
		int hotY = spriteData[ptr++];
		int hitW = spriteData[ptr++];
		int hitH = spriteData[ptr++];
		int frameCount = spriteData[ptr++];
		int frameDelay = spriteData[ptr++];
		int anchor = spriteData[ptr++];
		int animMode = spriteData[ptr++];
		sprite.setup(animMode, anchor, w, h, frameCount, 0, frameDelay);
		sprite.setHitBox(w - hitW >> 1, h - hitH >> 1, hitW, hitH);
		sprite.active = true;
	}

	/**
	 * Returns the first inactive pooled sprite, or null when all twelve are active.
	 */
	private Sprite allocSprite() {
		for (int i = 0; i < 12; i++) {
			if (!sprites[i].active) {
				return sprites[i];
			}
		}

		return null;
	}

	private void updateSprites() {
		for (int i = 0; i < 12; i++) {
			Sprite s = sprites[i];
			if (s.active) {
				// Kind 9 lasts one tick (one frame, delay 1), so on the next update it turns back
				// into kind 8 and lifts itself and the player by 256; if they still overlap, the
				// kind 8 check below sinks both again in the same pass, so a player resting on it
				// keeps its height.
				if (s.advance()) {
					switch (s.kind) {
					case 9: // '\t'
						initSprite(s, 8);
						s.setPosition(s.x, s.y - 256);
						player.setPosition(player.x, player.y - 256);
						break;
					}
				}
				switch (s.kind) {
				case 8: // '\b'
					if (s.collidesWith(player)) {
						host.notifyEvent(6);
						initSprite(s, 9);
						s.setPosition(s.x, s.y + 256);
						player.setPosition(player.x, player.y + 256);
					}
					break;

				// Ground unit: it rises 256 whenever its frame is 0, drops as kind 13 for 10
				// points when an active thrown item hits it, and once above 12288 it settles as
				// kind 12 and claims its lane.
				case 11: // '\013'
					if (s.frame == 0) {
						s.setPosition(s.x, s.y - 256);
					}
					if (thrownItem.collidesWith(s) && thrownItem.active) {
						deactivate(thrownItem);
						initSprite(s, 13);
						host.notifyEvent(8);
						addLevelScore(10);
						break;
					}
					// Touching it in kinds 1, 2 or 5 has no effect; any other player kind removes
					// the unit and starts kind 5, falling through into the empty cases.
					if (player.collidesWith(s)) {
						switch (player.kind) {
						default:
							deactivate(s);
							initSprite(player, 5);
							host.notifyEvent(5);
							// fall through

						case 1: // '\001'
						case 2: // '\002'
						case 5: // '\005'
							break;
						}
						continue;
					}
					if (s.y < 12288) {
						host.notifyEvent(7);
						initSprite(s, 12);
						s.setPosition(s.x, s.y - 1536);
						// Lane x values map to slots 0 to 3, e.g. (20480 - 4096) / 8192 = 2; a
						// used slot keeps spawnGroundUnit out of that lane, and every other rising
						// unit in the lane drops as kind 13.
						markSlotUsed((s.x - 4096) / 8192);
						for (int j = 0; j < 12; j++) {
							Sprite s2 = sprites[j];
							if (s2.active && s2.kind == 11 && s2.x == s.x) {
								initSprite(s2, 13);
							}
						}
					}
					break;

				case 12: // '\f'
					if (player.collidesWith(s)) {
						switch (player.kind) {
						default:
							deactivate(s);
							initSprite(player, 5);
							host.notifyEvent(5);
							// fall through

						case 1: // '\001'
						case 2: // '\002'
						case 5: // '\005'
							break;
						}
					}
					break;

				// Falls 1024 per tick and is freed once its top edge (y - height / 2) is below the
				// screen.
				case 13: // '\r'
					s.setPosition(s.x, s.y + 1024);
					if (s.y - s.height / 2 > screenHeight) {
						deactivate(s);
					}
					break;
				}
			}
		}

	}

	/**
	 * The plane moves by its extra each tick. A hit during kinds 1 or 2 only sets bit 0x80 of
	 * player.extra, so the landing in updatePlayer turns into kind 5; in other kinds except 5 it
	 * starts kind 5 at once.
	 */
	private void updateEnemyPlane() {
		if (enemyPlane.active) {
			enemyPlane.advance();
			enemyPlane.setPosition(enemyPlane.x + enemyPlane.extra, enemyPlane.y);
			if (player.collidesWith(enemyPlane)) {
				switch (player.kind) {
				case 5: // '\005'
					break;

				case 1: // '\001'
				case 2: // '\002'
					player.extra |= 0x80;
					host.notifyEvent(5);
					break;

				default:
					initSprite(player, 5);
					host.notifyEvent(5);
					break;
				}
			}
			// Spawn positions sit exactly on these bounds, so a new plane is not removed before it
			// moves inward.
			if (enemyPlane.x < -enemyPlane.width || enemyPlane.x > screenWidth + enemyPlane.width) {
				deactivate(enemyPlane);
				planeGoneTick = frameCount;
			}
		} else {
			// With spawnGap 300 and a plane gone at frame 100, the next one appears at frame 401.
			if (planeGoneTick + spawnGap < frameCount) {
				int x;
				int speed = 768;
				initSprite(enemyPlane, 14);
				enemyPlane.active = true;
				// nextChance(16) yields 0 to 16, so the plane enters from the right, moving left,
				// for 8 of the 17 values.
				if (nextChance(16) < 8) {
					x = screenWidth + enemyPlane.width;
					speed = -speed;
				} else {
					x = -enemyPlane.width;
				}
				enemyPlane.setPosition(x, 5120);
				enemyPlane.extra = speed;
				host.notifyEvent(10);
			}
		}
	}

	private void updateThrownItem() {
		if (thrownItem.active) {
			thrownItem.advance();
			thrownItem.setPosition(thrownItem.x, thrownItem.y + 1536);
			if (thrownItem.y - thrownItem.height / 2 > screenHeight) {
				deactivate(thrownItem);
			}
		}
	}

	/**
	 * Returns false only when the kind-5 animation finishes, which update counts as a lost life.
	 * In input, bits 1 and 2 start the arcs of kinds 1 and 2, 8 the descent of kind 3, 0x10 the
	 * throw of kind 7 and 4 the climb of kind 4.
	 */
	private boolean updatePlayer(int input) {
		int x = player.x;
		int y = player.y;
		int height = player.height;
		// The locals were captured before advance, so the thrown item starts from the player's
		// pre-switch position.
		if (player.advance()) {
			switch (player.kind) {
			case 5: // '\005'
				return false;

			case 7: // '\007'
				initSprite(thrownItem, 10);
				thrownItem.setPosition(x, y - height / 2);
				player.extra = 0;
				initSprite(player, 0);
				host.notifyEvent(4);
				break;

			// Finishing kind 6 sets extra to 1, which allows a throw, and draws a new targetX.
			case 6: // '\006'
				player.extra = 1;
				chooseTargetX();
				initSprite(player, 0);
				break;
			}
		}
		switch (player.kind) {
		case 0: // '\0'
			// 9216 is the standing height that the arcs and the climb end on. No arc starts at x
			// 4352 or less (kind 1) or 28672 or more (kind 2).
			if (y == 9216) {
				if ((input & 1) != 0) {
					if (x > 4352) {
						host.notifyEvent(0);
						initSprite(player, 1);
						verticalSpeed = -1024;
					}
				} else if ((input & 2) != 0) {
					if (x < 28672) {
						host.notifyEvent(0);
						initSprite(player, 2);
						verticalSpeed = -1024;
					}
				}
				// Later checks replace the kind set above in the same tick, e.g. bits 1 and 8
				// together give kind 3 after verticalSpeed was already set.
				if ((input & 8) != 0) {
					initSprite(player, 3);
				}
				if ((input & 0x10) != 0 && player.extra != 0) {
					initSprite(player, 7);
					host.notifyEvent(3);
				}
			} else if ((input & 4) != 0) {
				initSprite(player, 4);
			}
			break;

		case 1: // '\001'
			// From 9216 with no other position change, y moves by -1024, -768, -512, -256, 0, then
			// +256 up to +1024, landing on 9216 after nine ticks while x shifts by 9 × 912 = 8208.
			player.setPosition(x - 912, y + verticalSpeed);
			verticalSpeed += 256;
			if (player.y >= 9216) {
				// A plane hit mid-arc set bit 0x80, so extra is at least 128.
				if (player.extra >= 128) {
					initSprite(player, 5);
				} else {
					initSprite(player, 0);
					host.notifyEvent(1);
				}
			}
			break;

		case 2: // '\002'
			player.setPosition(x + 912, y + verticalSpeed);
			verticalSpeed += 256;
			if (player.y >= 9216) {
				if (player.extra >= 128) {
					initSprite(player, 5);
				} else {
					initSprite(player, 0);
					host.notifyEvent(1);
				}
			}
			break;

		case 3: // '\003'
			if (y < 12288) {
				player.setPosition(x, y + 592);
			} else {
				// Comparing x >> 8 allows a 256-unit gap: the start x 12416 and target 12288 both
				// shift to 48.
				if (x >> 8 == targetX >> 8 && player.extra == 0) {
					initSprite(player, 6);
					host.notifyEvent(2);
				} else {
					initSprite(player, 0);
				}
			}
			break;

		case 4: // '\004'
			if (y > 9216) {
				player.setPosition(x, y - 592);
			} else {
				initSprite(player, 0);
			}
			break;
		}
		return true;
	}

	private void spawnGroundUnit() {
		// lastUnitSpawnTick is updated even when no unit can be placed, so the next try waits a
		// full interval.
		if (lastUnitSpawnTick + spawnInterval < frameCount) {
			lastUnitSpawnTick = frameCount;
			Sprite s = allocSprite();
			if (s != null) {
				// nextChance(4) yields 0 to 4. The spawn is skipped once all four lanes are
				// claimed, and slot 2 takes the default lane 20480.
				int slot = findFreeSlot(nextChance(4));
				if (slot < 0) {
					return;
				}
				int x;
				switch (slot) {
				case 0: // '\0'
					x = 4096;
					break;

				case 1: // '\001'
					x = 12288;
					break;

				case 3: // '\003'
					x = 28672;
					break;

				default:
					x = 20480;
					break;
				}
				initSprite(s, 11);
				s.active = true;
				// The centre sits half a height below the bottom edge, so the unit starts just off
				// screen and rises into view.
				s.setPosition(x, screenHeight + s.height / 2);
				host.notifyEvent(9);
			}
		}
	}

	/**
	 * Both callers run it right after createObjects, so the four kind-8 sprites take pool entries
	 * 0 to 3, one per lane at y 12288; all slots are freed first.
	 */
	private void initSprites() {
		int x = 4096;
		resetSlots();
		for (int i = 0; i < 4; i++) {
			Sprite s = allocSprite();
			if (s != null) {
				switch (i) {
				case 0: // '\0'
					x = 4096;
					break;

				case 1: // '\001'
					x = 12288;
					break;

				case 2: // '\002'
					x = 20480;
					break;

				case 3: // '\003'
					x = 28672;
					break;
				}
				initSprite(s, 8);
				s.active = true;
				s.setPosition(x, 12288);
			}
		}

		chooseTargetX();
	}

	/**
	 * nextChance(3) yields 0 to 3, so each of the four lanes can be picked.
	 */
	private void chooseTargetX() {
		switch (nextChance(3)) {
		case 0: // '\0'
			targetX = 4096;
			break;

		case 1: // '\001'
			targetX = 12288;
			break;

		case 2: // '\002'
			targetX = 20480;
			break;

		case 3: // '\003'
			targetX = 28672;
			break;
		}
	}

	/**
	 * The super call runs createObjects, so player and the pool exist before initSprite below.
	 * Levels other than 0 to 2 leave the level fields as they were.
	 */
	public boolean startSession(int width, int height, int level, Component components[], startup host, String gameName) {
		super.startSession(width, height, level, components, host, gameName);
		screenWidth = width << 8;
		screenHeight = height << 8;
		switch (level) {
		case 0: // '\0'
			baseSpeed = 100;
			lives = 4;
			spawnInterval = 53;
			spawnGap = 300;
			break;

		case 1: // '\001'
			baseSpeed = 90;
			lives = 3;
			spawnInterval = 48;
			spawnGap = 280;
			break;

		case 2: // '\002'
			baseSpeed = 80;
			lives = 2;
			spawnInterval = 40;
			spawnGap = 250;
			break;
		}
		frameCount = 0;
		lastUnitSpawnTick = frameCount;
		planeGoneTick = frameCount;
		initSprite(player, 0);
		// Starts 256 above standing height; its overlap with the kind-8 sprite in lane 1 sinks it
		// to 9216 on the first update.
		player.setPosition(12416, 8960);
		player.extra = 0;
		initSprites();
		return true;
	}

	/**
	 * Rebuilds every sprite and restarts frame counters, lanes and targetX, while lives and the
	 * level settings carry over.
	 */
	public void resume() {
		super.resume();
		releaseObjects();
		createObjects();
		frameCount = 0;
		lastUnitSpawnTick = frameCount;
		planeGoneTick = frameCount;
		initSprite(player, 0);
		player.setPosition(12416, 8960);
		player.extra = 0;
		initSprites();
	}

	public String getGameName() {
		return "APE";
	}

	public boolean createObjects() {
		sprites = new Sprite[12];
		for (int i = 0; i < 12; i++) {
			sprites[i] = new Sprite(i);
		}

		player = new Sprite(-1);
		thrownItem = new Sprite(-2);
		enemyPlane = new Sprite(-3);
		keys = new KeyState();
		return true;
	}

	/**
	 * createObjects must run again before the next update, since the sprites are dropped here.
	 */
	public void releaseObjects() {
		sprites = null;
		player = null;
		thrownItem = null;
		enemyPlane = null;
		Runtime.getRuntime().gc();
	}

	/**
	 * 15 sprites × 19 bytes (kind byte plus 18 bytes of Sprite state) + 4 slot booleans + 8 ints ×
	 * 4 = 321.
	 */
	public int getExtraSize() {
		return 321;
	}

	public void writeExtra(DataOutputStream stream) throws IOException {
		for (int i = 0; i < 12; i++) {
			stream.writeByte(sprites[i].kind);
			sprites[i].writeState(stream);
		}

		stream.writeByte(player.kind);
		player.writeState(stream);
		stream.writeByte(thrownItem.kind);
		thrownItem.writeState(stream);
		stream.writeByte(enemyPlane.kind);
		enemyPlane.writeState(stream);
		for (int i = 0; i < 4; i++) {
			stream.writeBoolean(slotFree[i]);
		}

		stream.writeInt(lives);
		stream.writeInt(frameCount);
		stream.writeInt(lastUnitSpawnTick);
		stream.writeInt(spawnInterval);
		stream.writeInt(planeGoneTick);
		stream.writeInt(spawnGap);
		stream.writeInt(verticalSpeed);
		stream.writeInt(targetX);
	}

	/**
	 * initSprite must run before readState: it restores size, hit box and anchor offsets from the
	 * kind, then readState overwrites active and places the sprite with those offsets. Fields
	 * follow writeExtra's order.
	 */
	public void readExtra(DataInputStream stream) throws IOException {
		for (int i = 0; i < 12; i++) {
			int kind = stream.readByte();
			initSprite(sprites[i], kind);
			sprites[i].readState(stream);
		}

		int kind = stream.readByte();
		initSprite(player, kind);
		player.readState(stream);
		kind = stream.readByte();
		initSprite(thrownItem, kind);
		thrownItem.readState(stream);
		kind = stream.readByte();
		initSprite(enemyPlane, kind);
		enemyPlane.readState(stream);
		for (int i = 0; i < 4; i++) {
			slotFree[i] = stream.readBoolean();
		}

		lives = stream.readInt();
		frameCount = stream.readInt();
		lastUnitSpawnTick = stream.readInt();
		spawnInterval = stream.readInt();
		planeGoneTick = stream.readInt();
		spawnGap = stream.readInt();
		verticalSpeed = stream.readInt();
		targetX = stream.readInt();
	}

	/**
	 * The component update runs before any sprite moves. The returned state becomes 4 with no
	 * active components when the last life is lost, and 3 on any other lost life.
	 */
	public int update() {
		components[0].update(this, keys);
		updateSprites();
		updateThrownItem();
		updateEnemyPlane();
		if (!updatePlayer(keys.keyMask)) {
			lives--;
			if (lives == 0) {
				activeComponents = null;
				setState(4);
			} else {
				setState(3);
			}
		}
		spawnGroundUnit();
		frameCount++;
		return state;
	}

	/**
	 * Adds score scaled by level. For example, 10 becomes 30 at level 2.
	 */
	public void addLevelScore(int points) {
		int level = getLevel();
		switch (level) {
		case 1: // '\001'
			points *= 2;
			break;

		case 2: // '\002'
			points *= 3;
			break;
		}
		components[0].addScore(points, false);
	}

	public int getBaseSpeed() {
		return baseSpeed;
	}

	/**
	 * Index i is lane x 4096 + 8192 × i; false once a unit there has become kind 12.
	 */
	public boolean slotFree[] = { true, true, true, true };

}

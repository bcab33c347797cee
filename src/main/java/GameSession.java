import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * The session is its own random source, so nextChance and anything else drawing numbers share one
 * generator state.
 */
public abstract class GameSession extends Random {

	// sine of 64 steps around the circle, scaled by 256
	public static final int sineTable[] = {0x0, 0x19, 0x32, 0x4a, 0x62, 0x79, 0x8e, 0xa2, 0xb5, 0xc6, 0xd5, 0xe2, 0xed, 0xf5, 0xfb, 0xff,
			0x100, 0xff, 0xfb, 0xf5, 0xed, 0xe2, 0xd5, 0xc6, 0xb5, 0xa2, 0x8e, 0x79, 0x62, 0x4a, 0x32, 0x19,
			0x0, 0xffffffe7, 0xffffffce, 0xffffffb6, 0xffffff9e, 0xffffff87, 0xffffff72, 0xffffff5e,
			0xffffff4b, 0xffffff3a, 0xffffff2b, 0xffffff1e, 0xffffff13, 0xffffff0b,
			0xffffff05, 0xffffff01, 0xffffff00, 0xffffff01, 0xffffff05, 0xffffff0b,
			0xffffff13, 0xffffff1e, 0xffffff2b, 0xffffff3a, 0xffffff4b, 0xffffff5e,
			0xffffff72, 0xffffff87, 0xffffff9e, 0xffffffb6, 0xffffffce, 0xffffffe7};

	public int state = 0;
	public int previousState;
	public int level;
	public int difficulty;
	public int width, height;
	public Component components[];
	public Component activeComponents[];
    public startup host;

    public abstract boolean createObjects();

    public abstract void releaseObjects();

    public abstract int getExtraSize();

    public abstract void readExtra(DataInputStream dataInputStream) throws IOException;

    public abstract void writeExtra(DataOutputStream dataOutputStream) throws IOException;

    // uniform random value in [0, range]
    public int nextChance(int range) {
		// The long cast keeps the product from overflowing, and the shift by 31 scales a 31-bit
		// value into 0..range. For example, range 3 and a drawn value of 2^30 give (2^30 * 4) >>>
		// 31 = 2.
		return (int) (((long) Math.abs(nextInt()) * (range + 1)) >>> 31);
	}

	/**
	 * Every transition records the old state, and writeState saves that value.
	 */
	public void setState(int state) {
		this.previousState = this.state;
		this.state = state;
	}

	public boolean begin() {
		setState(1);
		return true;
	}

	public void stop() {
		setState(0);
	}

	/**
	 * Callable only in state 1, which begin and finish set. On success the state becomes 2. On
	 * failure the state stays 1, but width, height, level, host and components are already
	 * overwritten.
	 */
	public boolean startSession(int width, int height, int level, Component components[], startup host, String gameName) {
		if (state != 1) {
			return false;
		}

		if (components == null) {
			return false;
		}

		this.width = width;
		this.height = height;
		this.level = level;
		this.host = host;
		this.components = components;
		activeComponents = null;
		if (!initComponents()) {
			return false;
		}

		if (!createObjects()) {
			return false;
		}

		setState(2);
		return true;
	}

	public void finish() {
		setState(1);
		releaseObjects();
		if (components != null) {
			releaseComponents();
		}
		activeComponents = null;
	}

	/**
	 * Every branch returns to state 2. Only leaving state 3 also ticks each component once.
	 */
	public void resume() {
		if (state == 5) {
			setState(2);
		} else if (state == 3) {
			setState(2);
			tickComponents();
		} else if (state >= 10) {
			setState(2);
		}
	}

	public int getState() {
		return state;
	}

	/**
	 * Allowed only from state 2 or 4. activeComponents is cleared even if the call then fails for
	 * lack of components.
	 */
	public boolean setDifficulty(int difficulty) {
		if (state != 4 && state != 2) {
			return false;
		}

		activeComponents = null;
		this.difficulty = difficulty;
		if (components == null) {
			return false;
		}

		setState(2);
		return true;
	}

	public int getLevel() {
		return level;
	}

	/**
	 * Layout: width and height as ints, then level, previousState and difficulty as bytes. After
	 * that comes one record per component whose save flags have bit 1 (id byte, flags byte, size
	 * short, data), then a -1 byte and the subclass extra data. Byte fields keep only 8 bits and
	 * are read back sign-extended.
	 */
	public void writeState(DataOutputStream stream) throws IOException {
		if (state != 2) {
			throw new IOException();
		}

		stream.writeInt(width);
		stream.writeInt(height);
		stream.writeByte(level);
		stream.writeByte(previousState);
		stream.writeByte(difficulty);
		for (int ptr = 0; ptr < components.length; ptr++) {
			Component c = components[ptr];
			if ((c.getSaveFlags() & 1) != 0) {
				stream.writeByte(c.id);
				stream.writeByte(c.getSaveFlags());
				stream.writeShort(c.getSaveSize());
				c.writeState(stream);
			}
		}

		stream.writeByte(-1);
		writeExtra(stream);
	}

	/**
	 * This restores through startSession and setDifficulty, so the session must be in state 1 and
	 * the component array must be supplied again.
	 */
	public void readState(DataInputStream stream, Component components[], startup host) throws IOException {
		if (stream == null) {
			throw new IOException();
		}

		if (state != 1) {
			throw new IOException();
		}

		int width = stream.readInt();
		int height = stream.readInt();
		int level = stream.readByte();
		int previousState = stream.readByte();
		int difficulty = stream.readByte();
		if (!startSession(width, height, level, components, host, null)) {
			throw new IOException("I can't initialize new game session");
		}

		if (!setDifficulty(difficulty)) {
			finish();
			throw new IOException();
		}

		// Assigned after setDifficulty, because its setState would otherwise replace the saved
		// value.
		this.previousState = previousState;
		do {
			int id = stream.readByte();
			// -1 ends the record list, so no component id may equal -1 as a byte.
			if (id == -1) {
				try {
					readExtra(stream);
				} catch (IOException ex) {
					finish();
					ex.printStackTrace();
					throw new IOException();
				}
				return;
			}
			int saveFlags = stream.readByte();
			int size = stream.readShort();
			Component c = findComponent(id);
			if (c == null) {
				// components flagged as required must be present
				if ((saveFlags & 2) != 0) {
					finish();
					throw new IOException();
				}
				stream.skip(size);
				continue;
			}
			c.readState(stream);
		} while (true);
	}

	/**
	 * The 9 bytes cover the width and height ints plus the level byte. The two increments add
	 * previousState and difficulty. Each saved component adds a 4-byte header (id, flags, size
	 * short), and the extra 1 is the -1 terminator.
	 */
	public int estimateSize() {
		int size = 9;
		size++;
		size++;
		if (components != null) {
			for (int ptr = 0; ptr < components.length; ptr++) {
				if ((components[ptr].getSaveFlags() & 1) != 0) {
					size += 4;
					size += components[ptr].getSaveSize();
				}
			}

			size++;
		} else {
			// With no components the record area is unknown, so a fixed 100 bytes is reserved.
			size += 100;
		}
		return size + getExtraSize();
	}

	public Component[] getActiveComponents() {
		return activeComponents;
	}

	public Component findComponent(int id) {
		// Returns the first match. components must be non-null here.
		for (int ptr = 0; ptr < components.length; ptr++) {
			if (components[ptr].id == id) {
				return components[ptr];
			}
		}

		return null;
	}

	public boolean initComponents() {
		// Stops at the first component that refuses to attach. Components attached before it stay
		// attached.
		for (int ptr = 0; ptr < components.length; ptr++) {
			if (!components[ptr].attach(this)) {
				return false;
			}
		}

		return true;
	}

	public void tickComponents() {
		for (int ptr = 0; ptr < components.length; ptr++) {
			components[ptr].tick();
		}
	}

	public void releaseComponents() {
		for (int ptr = 0; ptr < components.length; ptr++) {
			components[ptr].release();
		}
	}
}

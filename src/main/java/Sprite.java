/*
 * Holds one game object's position, size, hit box and frame animation. setup fixes size and anchor
 * offsets, setPosition derives the box's top-left corner from them, and collidesWith compares hit
 * boxes placed relative to that corner. advance steps the frame on a timer and reports when a
 * cycle ends, while readState and writeState store the changing part in a fixed order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Sprite {

	public int id;
	public int x;
	public int y;
	public int kind;
	public int width;
	public int height;
	public int offsetX;
	public int offsetY;
	public int hitX;
	public int hitY;
	public int hitWidth;
	public int hitHeight;
	public int frame;
	public int animMode;
	public int frameCount;
	public int frameTimer;
	public int frameDelay;
	public int boxLeft;
	public int boxTop;
	public int linkedId;
	public int extra;
	public boolean active = false;
	public boolean reversed;
	public boolean dirty;
	public boolean ready;

	public Sprite(int id) {
		this.id = id;
		linkedId = -1;
		ready = false;
	}

	public void setHitBox(int x, int y, int width, int height) {
		hitX = x;
		hitY = y;
		hitWidth = width;
		hitHeight = height;
	}

	public void setup(int mode, int anchor, int width, int height, int frameCount, int frame, int frameDelay) {
		animMode = mode;
		this.width = width;
		this.height = height;
		this.frameCount = frameCount;
		this.frameDelay = frameDelay;
		frameTimer = 0;
		reversed = false;
		this.frame = frame;
		// The low nibble picks the horizontal anchor: 0 centres x, 1 puts the left edge at x, 2
		// the right edge; other values keep the old offset. The high nibble does the same for y.
		switch (anchor & 0xf) {
		case 0: // '\0'
			offsetX = 0 - (this.width >> 1);
			break;

		case 1: // '\001'
			offsetX = 0;
			break;

		case 2: // '\002'
			offsetX = 0 - this.width;
			break;
		}
		switch (anchor & 0xf0) {
		case 0: // '\0'
			offsetY = 0 - (this.height >> 1);
			break;

		case 16: // '\020'
			offsetY = 0;
			break;

		case 32: // ' '
			offsetY = 0 - this.height;
			break;
		}
		setPosition(x, y);
	}

	/**
	 * Edges are inclusive, so boxes that only touch count as colliding.
	 */
	public boolean collidesWith(Sprite that) {
		int rect1X = boxLeft + hitX;
		int rect1Y = boxTop + hitY;
		int rect1Width = hitWidth;
		int rect1Height = hitHeight;
		int rect2X = that.boxLeft + that.hitX;
		int rect2Y = that.boxTop + that.hitY;
		int rect2Width = that.hitWidth;
		int rect2Height = that.hitHeight;
		return rect1X + rect1Width >= rect2X && rect1Y + rect1Height >= rect2Y && rect2X + rect2Width >= rect1X
				&& rect2Y + rect2Height >= rect1Y;
	}

	/**
	 * Returns true only on the tick a cycle ends: mode 0 wraps to frame 0, mode 1 stays on the
	 * last frame, mode 2 turns at either end. With frameDelay 3 the frame changes on every third
	 * call.
	 */
	public boolean advance() {
		frameTimer++;
		if (frameTimer < frameDelay) {
			return false;
		}
		frameTimer = 0;
		switch (animMode) {
		case 0: // '\0'
			frame++;
			if (frame >= frameCount) {
				frame = 0;
				return true;
			} else {
				return false;
			}

		case 1: // '\001'
			frame++;
			if (frame >= frameCount) {
				frame = frameCount - 1;
				return true;
			} else {
				return false;
			}

		case 2: // '\002'
			if (reversed) {
				frame--;
				if (frame == 0) {
					reversed = false;
					return true;
				} else {
					return false;
				}
			}

			frame++;
			if (frame == frameCount - 1) {
				reversed = true;
				return true;
			} else {
				return false;
			}
		}

		return false;
	}

	/**
	 * Must mirror writeState; dirty is stored twice and the second value wins. Frame and timer
	 * travel as one unsigned byte each.
	 */
	public void readState(DataInputStream stream) throws IOException {
		active = stream.readBoolean();
		dirty = stream.readBoolean();
		setPosition(stream.readInt(), stream.readInt());
		frame = stream.readUnsignedByte();
		frameTimer = stream.readUnsignedByte();
		reversed = stream.readBoolean();
		extra = stream.readInt();
		dirty = stream.readBoolean();
	}

	public void writeState(DataOutputStream stream) throws IOException {
		stream.writeBoolean(active);
		stream.writeBoolean(dirty);
		stream.writeInt(x);
		stream.writeInt(y);
		stream.writeByte(frame);
		stream.writeByte(frameTimer);
		stream.writeBoolean(reversed);
		stream.writeInt(extra);
		stream.writeBoolean(dirty);
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
		boxLeft = x + offsetX;
		boxTop = y + offsetY;
	}
}

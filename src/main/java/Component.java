import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The game's one component: it holds the score and the keys that the host reports for the next
 * tick. Its save record (flags 1: saved, not required) is the score as an int.
 */
public class Component {

	public int id;
	public int score;
	public int heldKeys;

	public Component(int id) {
		this.id = id;
	}

	public boolean attach(GameSession session) {
		score = 0;
		return true;
	}

	public void tick() {
		heldKeys = 0;
	}

	public void release() {
		heldKeys = 0;
	}

	public int getSaveFlags() {
		return 1;
	}

	public int getSaveSize() {
		return 4;
	}

	public void writeState(DataOutputStream stream) throws IOException {
		stream.writeInt(score);
	}

	public void readState(DataInputStream stream) throws IOException {
		score = stream.readInt();
	}

	public void update(GameSession session, KeyState keys) {
		keys.keyMask = heldKeys;
	}

	public void addScore(int points, boolean flag) {
		score += points;
	}
}

/*
 * Drives ApeGame through its GameSession calls the way startup does: the helpers start a begun
 * session at a level, write it to bytes with writeState, and read bytes back into another begun
 * session with readState. The tests cover identical bytes after continuing, IOException for
 * damaged, foreign required or mid-game saves, the state changes, and the range of nextChance.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

/**
 * The session's life, its random source, and saving and continuing a game as startup does it.
 */
public class GameSessionTest {

	private static ApeGame started(int level, Component component) {
		ApeGame game = new ApeGame();
		game.begin();
		game.startSession(128, 128, level, new Component[] { component }, new startup(), game.getGameName());
		return game;
	}

	/**
	 * Presized by estimateSize, which the first test checks equals the written length.
	 */
	private static byte[] save(GameSession game) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(game.estimateSize());
		game.writeState(new DataOutputStream(buffer));
		return buffer.toByteArray();
	}

	private static void read(GameSession game, byte saved[], Component components[]) throws IOException {
		game.readState(new DataInputStream(new ByteArrayInputStream(saved)), components, new startup());
	}

	private static ApeGame load(byte saved[], Component component) throws IOException {
		ApeGame game = new ApeGame();
		game.begin();
		read(game, saved, new Component[] { component });
		return game;
	}

	/**
	 * Passes only when readState throws IOException.
	 */
	private static void refused(byte saved[]) {
		try {
			load(saved, new Component(0));
			fail("readState took " + saved.length + " bytes");
		} catch (IOException expected) {
		}
	}

	@Test
	public void aContinuedGameWritesTheSameBytesAgain() throws IOException {
		Component component = new Component(0);
		ApeGame game = started(1, component);
		component.score = 40;
		// Right is held on the first tick, then the game idles, then left is held just before
		// saving, so the save is taken mid-play rather than at the start.
		for (int i = 0; i < 60; i++) {
			component.heldKeys = i == 0 ? 2 : 0;
			game.update();
		}
		component.heldKeys = 1;
		game.update();
		byte saved[] = save(game);
		assertEquals(game.estimateSize(), saved.length);

		Component restored = new Component(0);
		ApeGame copy = load(saved, restored);
		assertEquals(2, copy.getState());
		assertEquals(1, copy.getLevel());
		assertEquals(90, copy.getBaseSpeed());
		assertEquals(40, restored.score);
		assertEquals(game.frameCount, copy.frameCount);
		// Equal bytes on a second write show that readState restored every field writeState
		// records, not just the ones asserted above.
		assertArrayEquals(saved, save(copy));
	}

	@Test
	public void readStateRefusesEmptyCutAndForeignRequiredSaves() throws IOException {
		byte saved[] = save(started(0, new Component(0)));
		refused(new byte[0]);
		refused(Arrays.copyOf(saved, saved.length - 1));
		// Cut saves: one byte short, and only the first 15 bytes.
		refused(Arrays.copyOf(saved, 15));

		// a record of component 9, which this host lacks: skipped when optional, refused when required
		byte record[] = { 9, 1, 0, 4, 1, 2, 3, 4 };
		ByteArrayOutputStream withRecord = new ByteArrayOutputStream();
		// Splices the record in after the first 11 bytes of a valid save; reading skips it, so
		// saving again gives back the original bytes.
		withRecord.write(saved, 0, 11);
		withRecord.write(record);
		withRecord.write(saved, 11, saved.length - 11);
		Component component = new Component(0);
		assertArrayEquals(saved, save(load(withRecord.toByteArray(), component)));
		byte required[] = withRecord.toByteArray();
		// Offset 12 is the inserted record's second byte (11 + 1), raised from 1 to 3.
		required[12] = 3;
		// a refused save leaves the session ready for another
		ApeGame retried = new ApeGame();
		retried.begin();
		try {
			read(retried, required, new Component[] { new Component(0) });
			fail("readState took a foreign required record");
		} catch (IOException expected) {
		}
		read(retried, saved, new Component[] { new Component(0) });
		assertEquals(2, retried.getState());

		ApeGame playing = started(0, new Component(0));
		try {
			read(playing, saved, playing.components);
			fail("readState during a game");
		} catch (IOException expected) {
		}
	}

	@Test
	public void statesFollowTheSessionsLife() {
		Component component = new Component(0);
		ApeGame game = started(0, component);
		assertEquals(2, game.getState());

		component.heldKeys = 2;
		game.setState(5);
		game.resume();
		assertEquals(2, game.getState());
		assertEquals(2, component.heldKeys);
		// Resuming from 3 clears the held keys, while resuming from 5 kept them, so a lost life
		// drops the input held before it.
		game.setState(3);
		game.resume();
		assertEquals(2, game.getState());
		assertEquals(0, component.heldKeys);

		game.finish();
		assertEquals(1, game.getState());
		game.stop();
		assertEquals(0, game.getState());
	}

	@Test
	public void nextChanceStaysWithinZeroAndRange() {
		ApeGame game = new ApeGame();
		boolean seen[] = new boolean[5];
		for (int i = 0; i < 1000; i++) {
			// With five slots, a draw outside 0 to 4 throws, and all five being true shows that 4
			// itself is reachable.
			seen[game.nextChance(4)] = true;
		}
		assertArrayEquals(new boolean[] { true, true, true, true, true }, seen);
	}
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules, played as startup plays them: the keys held for a tick go to the component, then
 * update runs, and the host collects the events.
 */
public class ApeGameTest {

	ApeGame game;
	Component component;
	startup host;

	private void start(int level) {
		game = new ApeGame();
		component = new Component(0);
		host = new startup();
		game.begin();
		assertTrue(game.startSession(128, 128, level, new Component[] { component }, host, game.getGameName()));
	}

	/** One tick with these keys, then idle ticks; returns the events without the platform's 6. */
	private String play(int keys, int idle) {
		host.events.setLength(0);
		for (int i = 0; i <= idle; i++) {
			component.heldKeys = i == 0 ? keys : 0;
			game.update();
		}
		return host.events.toString().replace(" 6", "");
	}

	/** Idle ticks until the state leaves 2; returns the events. */
	private String waitForHit() {
		host.events.setLength(0);
		for (int i = 0; i < 2000 && game.getState() == 2; i++) {
			game.update();
		}
		return host.events.toString();
	}

	private void onlyColumnsFree(boolean free0, boolean free1, boolean free2, boolean free3) {
		game.slotFree[0] = free0;
		game.slotFree[1] = free1;
		game.slotFree[2] = free2;
		game.slotFree[3] = free3;
	}

	private Sprite find(int kind) {
		for (int i = 0; i < 12; i++) {
			if (game.sprites[i].active && game.sprites[i].kind == kind) {
				return game.sprites[i];
			}
		}
		return null;
	}

	@Test
	public void rightJumpsOneColumnAndLeftStopsAtTheEdge() {
		start(0);
		assertEquals(48, game.player.x >> 8);
		assertEquals(" 0 1", play(2, 10));
		assertEquals(80, game.player.x >> 8);
		assertEquals(9216, game.player.y);

		play(1, 10);
		play(1, 10);
		assertEquals(16, game.player.x >> 8);
		assertEquals("", play(1, 10));
		assertEquals(16, game.player.x >> 8);
		assertEquals(0, game.player.kind);
	}

	@Test
	public void downAtTheTargetFetchesTheItemAndDownElsewhereBringsNothing() {
		start(1);
		game.targetX = 20480;
		assertEquals("", play(8, 8) + play(4, 8));
		assertEquals(0, game.player.extra);

		// the player's own x is the target in whole pixels; the next one is a column centre
		game.targetX = game.player.x;
		assertEquals(" 2", play(8, 8));
		play(4, 8);
		assertEquals(1, game.player.extra);
		assertEquals(9216, game.player.y);
		assertEquals(0, game.player.kind);
		assertEquals(4096, game.targetX % 8192);
	}

	@Test
	public void throwDestroysARisingUnitAndScoresByLevel() {
		for (int level = 0; level < 3; level++) {
			start(level);
			onlyColumnsFree(false, true, false, false);
			game.targetX = game.player.x;
			play(8, 8);
			play(4, 8);
			for (int i = 0; i < 100 && find(11) == null; i++) {
				play(0, 0);
			}
			assertFalse(play(0x10, 0).isEmpty());
			assertEquals(0, component.score);
			String events = play(0, 30);
			assertTrue(events, events.startsWith(" 4") && events.contains(" 8"));
			assertEquals(10 * (level + 1), component.score);
			assertEquals(0, game.player.extra);
		}
	}

	@Test
	public void hitsCostLivesUntilTheLastEndsTheGame() {
		start(2);
		component.score = 70;
		// a unit rises in the player's column
		onlyColumnsFree(false, true, false, false);
		String events = waitForHit();
		assertEquals(3, game.getState());
		assertEquals(1, game.lives);
		assertTrue(events, events.contains(" 9") && events.contains(" 5"));

		game.resume();
		assertEquals(2, game.getState());
		assertEquals(0, game.frameCount);
		assertEquals(48, game.player.x >> 8);
		assertTrue(game.slotFree[1] && find(11) == null);

		// nothing rises, and the plane crosses over the standing player
		onlyColumnsFree(false, false, false, false);
		events = waitForHit();
		assertEquals(4, game.getState());
		assertEquals(0, game.lives);
		assertTrue(events, events.contains(" 10") && events.contains(" 5"));
		assertEquals(70, component.score);
	}

	@Test
	public void aUnitAtTheTopBlocksItsColumnAndDropsTheOthersInIt() {
		start(2);
		onlyColumnsFree(false, false, false, true);
		host.events.setLength(0);
		for (int i = 0; i < 400 && host.events.indexOf(" 7") < 0; i++) {
			game.update();
		}
		Sprite top = find(12);
		assertEquals(28672, top.x);
		assertFalse(game.slotFree[3]);
		assertTrue(find(11) == null && find(13).x == 28672);
		// with every column blocked no unit appears
		assertEquals("", play(0, 100).replaceAll(" 10| 5", ""));
	}

	@Test
	public void aPlaneHitInTheAirCostsTheLifeOnLanding() {
		start(0);
		onlyColumnsFree(false, false, false, false);
		for (int i = 0; i < 1000 && (!game.enemyPlane.active || Math.abs(game.enemyPlane.x - game.player.x) > 8192); i++) {
			play(0, 0);
		}
		// jump towards the plane
		play(game.enemyPlane.x < game.player.x ? 1 : 2, 0);
		boolean hitInTheAir = false;
		for (int i = 0; i < 20 && (game.player.kind == 1 || game.player.kind == 2); i++) {
			hitInTheAir |= game.player.extra >= 128;
			play(0, 0);
		}
		assertTrue(hitInTheAir);
		assertEquals(5, game.player.kind);
		waitForHit();
		assertEquals(3, game.getState());
		assertEquals(3, game.lives);
	}
}

/*
 * Checks Sprite's box collision and frame advance on square sprites of 1024 units, which is 4
 * whole pixels, since startup prints positions shifted right by 8.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SpriteTest {

	private static Sprite box(int x, int y) {
		Sprite s = new Sprite(0);
		s.setup(1, 0, 1024, 1024, 2, 0, 2);
		s.setHitBox(0, 0, 1024, 1024);
		s.setPosition(x, y);
		return s;
	}

	@Test
	public void boxesThatTouchCollideAndApartDoNot() {
		// Boxes that meet exactly at 1024 on both axes count as colliding; one unit further apart
		// on either axis does not.
		assertTrue(box(0, 0).collidesWith(box(1024, 1024)));
		assertFalse(box(0, 0).collidesWith(box(1025, 0)));
		assertFalse(box(0, 0).collidesWith(box(0, -1025)));
	}

	@Test
	public void advanceWrapsInModeZeroAndHoldsInModeOne() {
		Sprite holds = box(0, 0);
		Sprite wraps = box(0, 0);
		wraps.animMode = 0;
		boolean done[] = new boolean[4];
		for (int i = 0; i < 4; i++) {
			done[i] = holds.advance();
			assertEquals(done[i], wraps.advance());
		}
		assertFalse(done[0] || done[1] || done[2]);
		assertTrue(done[3]);
		assertEquals(1, holds.frame);
		assertEquals(0, wraps.frame);
	}
}

/**
 * The keys held during one tick, as the bits that ApeGame.updatePlayer reads: 1 left, 2 right,
 * 4 up, 8 down, 0x10 fire.
 */
public class KeyState {

	public int keyMask;
}

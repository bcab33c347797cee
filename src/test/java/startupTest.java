/*
 * Runs startup.main with System.in replaced by typed lines and System.out captured, then checks
 * the printed lines: a header and a help line, then one line per tick. The tests cover pausing,
 * refused arguments, and saving on quit and continuing from the save file.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;

/**
 * The console start, with scripted standard input.
 */
public class startupTest {

	private final InputStream in = System.in;
	private final PrintStream out = System.out;
	private final File save = new File("target/startupTest.sav");

	@After
	public void restore() {
		System.setIn(in);
		System.setOut(out);
		// Puts back the streams captured at construction, even after a failed assertion, and
		// removes the save so that each test starts without one.
		save.delete();
	}

	private String[] start(String typed, String... args) throws IOException {
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setIn(new ByteArrayInputStream(typed.getBytes()));
		System.setOut(new PrintStream(printed));
		startup.main(args);
		System.setOut(out);
		return printed.toString().split("\n");
	}

	@Test
	public void mainPlaysOneLineATick() throws IOException {
		// Ten ticks: the header and help lines plus ten tick lines make 12. Kind 2 at x 48 after
		// the first tick turns into kind 0 at x 80, one column to the right, after the tenth.
		String lines[] = start("r\n\n\n\n\n\n\n\n\n\n", "0");
		assertEquals("APE level 0, a tick every 100 ms", lines[0]);
		assertEquals(12, lines.length);
		assertTrue(lines[2], lines[2].startsWith("tick 1 state 2 lives 4 score 0 target "));
		assertTrue(lines[2], lines[2].contains("| 2@48,36 ") && lines[2].endsWith("| events 6 0"));
		assertTrue(lines[11], lines[11].contains("| 0@80,36 ") && lines[11].endsWith("| events 6 1"));

		lines = start("p\nr\n", "1");
		// The pause line takes no tick, so the r after it still plays tick 1.
		assertEquals("paused", lines[2]);
		assertTrue(lines[3], lines[3].startsWith("tick 1 state 2 lives 3 ") && lines[3].endsWith("| events 6 0"));
	}

	@Test
	public void aLevelOutsideZeroToTwoIsRefused() throws IOException {
		System.setOut(new PrintStream(new ByteArrayOutputStream()));
		assertEquals(2, startup.run(new String[] { "3" }));
		assertEquals(2, startup.run(new String[0]));
	}

	@Test
	public void quitSavesTheGameAndTheNextStartContinuesIt() throws IOException {
		String lines[] = start("r\n\n\nq\n", "1", save.getPath());
		// Index 5 follows the header, the help line and three tick lines; q plays no tick.
		assertEquals("saved to " + save.getPath(), lines[5]);

		lines = start("\n", "0", save.getPath());
		// The save exists, so the level argument 0 is ignored and level 1 is read back.
		assertEquals("APE level 1, a tick every 90 ms", lines[0]);
		// still in the air, one tick on
		assertTrue(lines[2], lines[2].startsWith("tick 4 state 2 lives 3 score 0 ") && lines[2].contains("| 2@59,26 "));

		StringBuffer idle = new StringBuffer();
		for (int i = 0; i < 2000; i++) {
			idle.append('\n');
		}
		lines = start(idle.toString(), "0", save.getPath());
		assertEquals("game over, score 0", lines[lines.length - 1]);
		assertFalse(save.exists());
	}

	@Test
	public void anEmptySaveIsRefused() throws IOException {
		save.createNewFile();
		System.setOut(new PrintStream(new ByteArrayOutputStream()));
		assertEquals(1, startup.run(new String[] { "0", save.getPath() }));
	}
}

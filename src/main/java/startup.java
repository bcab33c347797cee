import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

/**
 * Stand-in for the phone that hosted the game, and the program's start: standard input is the
 * keypad, one line a tick, and standard output the screen, one line a tick. The event numbers
 * printed stand where sounds were played.
 */
public class startup {

	public StringBuffer events = new StringBuffer();

	public void notifyEvent(int event) {
		events.append(' ').append(event);
	}

	public static void main(String args[]) throws IOException {
		int status = run(args);
		if (status != 0) {
			System.exit(status);
		}
	}

	/**
	 * Plays one game, from SAVEFILE when it exists, and returns the exit status: 2 for a wrong
	 * argument, 1 for a save file that can't be continued.
	 */
	public static int run(String args[]) throws IOException {
		int level = args.length == 1 || args.length == 2 ? Arrays.asList("0", "1", "2").indexOf(args[0]) : -1;
		if (level < 0) {
			System.out.println("usage: java -cp target/classes startup LEVEL [SAVEFILE]   (LEVEL is 0, 1 or 2)");
			return 2;
		}

		ApeGame game = new ApeGame();
		Component components[] = { new Component(0) };
		startup host = new startup();
		File save = args.length == 2 ? new File(args[1]) : null;
		game.begin();
		if (save != null && save.exists()) {
			DataInputStream stream = new DataInputStream(new FileInputStream(save));
			try {
				game.readState(stream, components, host);
			} catch (IOException ex) {
				System.out.println("startup: " + save + " can't be continued: " + ex);
				return 1;
			} finally {
				stream.close();
			}
		} else {
			game.startSession(128, 128, level, components, host, game.getGameName());
		}
		System.out.println(game.getGameName() + " level " + game.getLevel() + ", a tick every " + game.getBaseSpeed() + " ms");
		System.out.println("one line a tick: l r u d f held keys, empty no key, p pause, q quit");

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		do {
			String line = in.readLine();
			if (game.getState() == 5) {
				game.resume();
			}
			if (line == null || line.indexOf('q') >= 0) {
				break;
			}
			if (line.indexOf('p') >= 0) {
				game.setState(5);
				System.out.println("paused");
				continue;
			}
			components[0].heldKeys = 0;
			for (int i = 0; i < line.length(); i++) {
				int key = "lrudf".indexOf(line.charAt(i));
				if (key >= 0) {
					components[0].heldKeys |= 1 << key;
				}
			}
			host.events.setLength(0);
			game.update();
			printTick(game, components[0], host);
			if (game.getState() == 3) {
				System.out.println("life lost, " + game.lives + " left");
				game.resume();
			} else if (game.getState() == 4) {
				System.out.println("game over, score " + components[0].score);
				game.finish();
				game.stop();
				if (save != null) {
					save.delete();
				}
				return 0;
			}
		} while (true);

		if (save != null) {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream(game.estimateSize());
			game.writeState(new DataOutputStream(buffer));
			FileOutputStream out = new FileOutputStream(save);
			buffer.writeTo(out);
			out.close();
			System.out.println("saved to " + save);
		}
		return 0;
	}

	/**
	 * One screen line: the tick, state, lives, score, target column, the player's extra, each
	 * active sprite as kind@x,y in whole pixels, and the events of this tick.
	 */
	private static void printTick(ApeGame game, Component component, startup host) {
		StringBuffer line = new StringBuffer("tick " + game.frameCount + " state " + game.getState() + " lives " + game.lives
				+ " score " + component.score + " target " + (game.targetX >> 8) + " item " + game.player.extra + " |");
		Sprite shown[] = new Sprite[15];
		shown[0] = game.player;
		shown[1] = game.thrownItem;
		shown[2] = game.enemyPlane;
		System.arraycopy(game.sprites, 0, shown, 3, 12);
		for (int i = 0; i < shown.length; i++) {
			if (shown[i].active) {
				line.append(' ').append(shown[i].kind).append('@').append(shown[i].x >> 8).append(',').append(shown[i].y >> 8);
			}
		}
		System.out.println(line.append(" | events").append(host.events));
	}
}

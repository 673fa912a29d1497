import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet in the headless MicroEmulator, with its record store under target/home, and
 * drives the GameScreen it made by keys pressed and released through the display.
 */
public final class Phone {
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	static final File HOME = new File("target/home").getAbsoluteFile();
	static Process server;
	static int serverPort;

	final MIDlet midlet;
	final GameScreen screen;
	final Set<Integer> seen = new HashSet<Integer>();

	private Phone(MIDlet midlet, GameScreen screen) {
		this.midlet = midlet;
		this.screen = screen;
	}

	/** Starts the game; fresh wipes the record store first, as on a new phone. */
	static Phone start(boolean fresh) throws Exception {
		if (fresh) {
			delete(new File(HOME, ".microemulator"));
		}
		System.setProperty("user.home", HOME.getPath());
		File jad = new File("target/test.jad");
		String text = new String(Files.readAllBytes(new File("target/game.jad").toPath()), "ISO-8859-1");
		Files.write(jad.toPath(), text.replaceAll("Score-URL: .*", "Score-URL: http://localhost:" + port() + "/").getBytes("ISO-8859-1"));
		MIDletBridge.setCurrentMIDlet(null);
		Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "GameMIDlet", "--propertiesjad", jad.getPath() });
		final MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		Phone phone = new Phone(midlet, null);
		phone.await("the game screen", new Callable<Boolean>() {
			public Boolean call() {
				return Display.getDisplay(midlet).getCurrent() instanceof GameScreen;
			}
		});
		return new Phone(midlet, (GameScreen) Display.getDisplay(midlet).getCurrent());
	}

	/** Leaves the screen's thread idle (state 0 has no handler), so it touches nothing more. */
	void stop() {
		this.screen.screenState = 0;
	}

	/** From a fresh start: English, sound on, up to the main menu. */
	static Phone toMenu() throws Exception {
		Phone phone = start(true);
		phone.awaitState(4);
		phone.press(FIRE);
		phone.awaitState(5);
		phone.press(SOFT_LEFT);
		phone.awaitState(7);
		return phone;
	}

	void press(int... keys) throws InterruptedException {
		DisplayAccess display = MIDletBridge.getMIDletAccess(this.midlet).getDisplayAccess();
		for (int key : keys) {
			display.keyPressed(key);
			Thread.sleep(120);
			display.keyReleased(key);
			Thread.sleep(60);
		}
	}

	/** Holds a key down for the given time. */
	void hold(int key, long millis) throws InterruptedException {
		DisplayAccess display = MIDletBridge.getMIDletAccess(this.midlet).getDisplayAccess();
		display.keyPressed(key);
		Thread.sleep(millis);
		display.keyReleased(key);
	}

	void await(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			if (this.screen != null) {
				this.seen.add(this.screen.screenState);
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + (this.screen == null ? "" : ", state " + this.screen.screenState));
			}
			Thread.sleep(10);
		}
	}

	/** Waits until the screen is in state and setState has finished loading it. */
	void awaitState(final int state) throws Exception {
		this.await("state " + state, new Callable<Boolean>() {
			public Boolean call() {
				return screen.screenState == state && screen.dirty;
			}
		});
		this.seen.add(state);
	}

	/** Moves the list cursor to the item with menu id and selects it. */
	void choose(int id) throws Exception {
		int[] ids = (int[]) get(this.screen, "menuIds");
		int target = 0;
		while (ids[target] != id) {
			target++;
		}
		assert target < ((String[]) get(this.screen, "listItems")).length : "no menu item " + id;
		while (this.screen.listCursor != target) {
			this.press(this.screen.listCursor < target ? DOWN : UP);
		}
		this.press(FIRE);
	}

	/** Paints the screen as the phone would, so that a failing paint shows in the test. */
	Image paint() {
		Image image = Image.createImage(this.screen.screenWidth, this.screen.screenHeight);
		this.screen.paintScreen(image.getGraphics());
		return image;
	}

	GameScreen2 round() throws Exception {
		return (GameScreen2) get(this.screen, "round");
	}

	static Object get(Object object, String name) throws Exception {
		return field(object, name).get(object);
	}

	static int getInt(Object object, String name) throws Exception {
		return field(object, name).getInt(object);
	}

	static void set(Object object, String name, Object value) throws Exception {
		field(object, name).set(object, value);
	}

	/** Sets the fields given as name, value pairs. */
	static void setAll(Object object, Object... namesAndValues) throws Exception {
		for (int k = 0; k < namesAndValues.length; k += 2) {
			set(object, (String) namesAndValues[k], namesAndValues[k + 1]);
		}
	}

	private static Field field(Object object, String name) throws Exception {
		for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException ex) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/** The port of the score server; a free one is picked once. */
	static synchronized int port() throws Exception {
		if (serverPort == 0) {
			ServerSocket socket = new ServerSocket(0);
			serverPort = socket.getLocalPort();
			socket.close();
		}
		return serverPort;
	}

	/** Starts stubs/ScoreServer.java on the port, with nothing held. */
	static synchronized void startServer() throws Exception {
		stopServer();
		String java = System.getProperty("java.home") + "/bin/java";
		server = new ProcessBuilder(java, "stubs/ScoreServer.java", Integer.toString(port())).inheritIO().start();
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			try {
				new Socket("localhost", port()).close();
				return;
			} catch (Exception ex) {
				if (System.currentTimeMillis() > end) {
					throw ex;
				}
				Thread.sleep(100);
			}
		}
	}

	static synchronized void stopServer() throws Exception {
		if (server != null) {
			server.destroy();
			server.waitFor();
			server = null;
		}
	}
}

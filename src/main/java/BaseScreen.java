/*
 * A full-screen MIDP canvas that a subclass completes with updateState, paintScreen and pauseGame.
 * run calls updateState, then repaint and serviceRepaints, so each tick's drawing ends before the
 * next update starts. Key callbacks set public boolean latches that the update reads. The
 * constructor loads one record into twenty int slots and two eight-row score tables, and
 * commitSettings writes that same layout back, so saveSetting, insertRecord and beginRecords
 * change memory only until the next commit. Images, WAV sounds and data streams are read from jar
 * resources.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The full-screen canvas under GameScreen: the tick loop, key latches, resource loading, the int
 * settings slots and the two score tables, all kept in one record store.
 */
public abstract class BaseScreen extends Canvas implements Runnable {
	/** The MIDlet-Version attribute, put in place of <VER>. */
	public static String version = "";

	/**
	 * Record 1 of this store holds everything saved: SLOTS ints, then table 0 and then table 1,
	 * each as ROWS pairs of an int score and a writeUTF name. The constructor and commitSettings
	 * must keep exactly this order and these counts.
	 */
	private static final String STORE = "settings";
	private static final int SLOTS = 20;
	private static final int ROWS = 8;

	public int screenWidth;
	public int screenHeight;
	/**
	 * The subclass's current state number; the tests wait on it together with dirty.
	 */
	public int screenState;
	/**
	 * paint calls paintScreen only while this is set.
	 */
	public boolean dirty;

	/**
	 * Each latch is true from press to release or to clearKeys. A press and release that both fall
	 * between two updateState calls are never seen, which is why the tests hold a key for 120 ms
	 * against a 50 ms tick.
	 */
	public boolean upPressed;
	public boolean downPressed;
	public boolean leftPressed;
	public boolean rightPressed;
	public boolean firePressed;
	public boolean okPressed;
	public boolean cancelPressed;
	public boolean key0Pressed;
	public boolean key1Pressed;
	public boolean key2Pressed;
	public boolean key3Pressed;
	public boolean key4Pressed;
	public boolean key5Pressed;
	public boolean key6Pressed;
	public boolean key7Pressed;
	public boolean key8Pressed;
	public boolean key9Pressed;

	/** The MIDlet that exitGame ends; GameMIDlet sets it. */
	public MIDlet midlet;

	private final Random random = new Random();
	private final SoundBank soundBank = new SoundBank();
	private final int[] settings = new int[SLOTS];
	/**
	 * Two tables of ROWS rows, sorted high to low by insertRecord. The tests read table 0 as the
	 * game's own results and table 1 as the list the score server sent.
	 */
	private final int[][] scores = new int[2][ROWS];
	private final String[][] names = new String[2][ROWS];

	protected BaseScreen() {
		this.setFullScreenMode(true);
		this.screenWidth = this.getWidth();
		this.screenHeight = this.getHeight();
		// The tables are reset first, so a missing store or a read that fails partway still leaves
		// empty names and zero scores in every row not read.
		this.beginRecords(0);
		this.beginRecords(1);
		try {
			// With false the store is not created, so on a first run this throws and the catch
			// below is taken.
			RecordStore store = RecordStore.openRecordStore(STORE, false);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			store.closeRecordStore();
			for (int slot = 0; slot < SLOTS; slot++) {
				this.settings[slot] = in.readInt();
			}
			for (int table = 0; table < 2; table++) {
				for (int row = 0; row < ROWS; row++) {
					this.scores[table][row] = in.readInt();
					this.names[table][row] = in.readUTF();
				}
			}
		} catch (Exception ex) {
			// No store yet: every slot stays 0, which marks the first run.
		}
	}

	public abstract void updateState();

	public abstract void paintScreen(Graphics graphics);

	public abstract void pauseGame();

	/**
	 * A tick is about 50 ms plus the time taken by the update and the paint, so the rate drops
	 * when either is slow.
	 */
	public void run() {
		while (true) {
			this.updateState();
			this.repaint();
			this.serviceRepaints();
			try {
				Thread.sleep(50L);
			} catch (InterruptedException ex) {
			}
		}
	}

	protected void paint(Graphics graphics) {
		if (this.dirty) {
			this.paintScreen(graphics);
		}
	}

	protected void hideNotify() {
		this.pauseGame();
	}

	protected void keyPressed(int keyCode) {
		this.setKey(keyCode, true);
	}

	protected void keyReleased(int keyCode) {
		this.setKey(keyCode, false);
	}

	/**
	 * Digits and the two soft keys are matched by raw code and return at once. They never reach
	 * getGameAction, so a digit that the phone also maps to a direction sets only its key latch.
	 */
	private void setKey(int keyCode, boolean down) {
		switch (keyCode) {
			case KEY_NUM0: this.key0Pressed = down; return;
			case KEY_NUM1: this.key1Pressed = down; return;
			case KEY_NUM2: this.key2Pressed = down; return;
			case KEY_NUM3: this.key3Pressed = down; return;
			case KEY_NUM4: this.key4Pressed = down; return;
			case KEY_NUM5: this.key5Pressed = down; return;
			case KEY_NUM6: this.key6Pressed = down; return;
			case KEY_NUM7: this.key7Pressed = down; return;
			case KEY_NUM8: this.key8Pressed = down; return;
			case KEY_NUM9: this.key9Pressed = down; return;
			case -6: this.okPressed = down; return; // left soft key
			case -7: this.cancelPressed = down; return; // right soft key
		}
		// Any other code goes through the phone's game-action mapping. Codes that match none of
		// the five actions change no latch.
		switch (this.getGameAction(keyCode)) {
			case UP: this.upPressed = down; break;
			case DOWN: this.downPressed = down; break;
			case LEFT: this.leftPressed = down; break;
			case RIGHT: this.rightPressed = down; break;
			case FIRE: this.firePressed = down; break;
		}
	}

	public void clearKeys() {
		this.upPressed = this.downPressed = this.leftPressed = this.rightPressed = false;
		this.firePressed = this.okPressed = this.cancelPressed = false;
		this.key0Pressed = this.key1Pressed = this.key2Pressed = this.key3Pressed = this.key4Pressed = false;
		this.key5Pressed = this.key6Pressed = this.key7Pressed = this.key8Pressed = this.key9Pressed = false;
	}

	/** The sine of degrees in 8-bit fixed point: sine(90) is 256. */
	public static int sine(int degrees) {
		// sine(30) is floor(0.5 * 256 + 0.5) = 128, and sine(-90) is floor(-255.5) = -256. Adding
		// 0.5 rounds to the nearest value.
		return (int) Math.floor(Math.sin(Math.toRadians(degrees)) * 256 + 0.5);
	}

	/** 0..n-1, and 0 when n is 0 or less. */
	public int randomInt(int n) {
		return n <= 0 ? 0 : this.random.nextInt(n);
	}

	public Image loadImage(String name) {
		try {
			return Image.createImage("/" + name + ".png");
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * image in other colours: the resource palette holds a whole PLTE chunk that takes the place of
	 * the PLTE chunk in image's PNG bytes.
	 */
	public Image loadImagePair(String image, String palette) {
		byte[] png = readResource("/" + image + ".png");
		byte[] plte = readResource("/" + palette);
		// A PNG starts with an 8-byte signature. Each chunk then takes 12 + length bytes: 4 for
		// the length, 4 for the type, the data, and a 4-byte CRC.
		int pos = 8;
		while (pos + 8 <= png.length) {
			int length = ((png[pos] & 0xFF) << 24) | ((png[pos + 1] & 0xFF) << 16) | ((png[pos + 2] & 0xFF) << 8) | (png[pos + 3] & 0xFF);
			if (png[pos + 4] == 'P' && png[pos + 5] == 'L' && png[pos + 6] == 'T' && png[pos + 7] == 'E') {
				int end = pos + 12 + length;
				// For a PLTE of length 48 at pos 33, end is 93, so 60 bytes leave and the new
				// chunk's bytes take their place. If no PLTE chunk is found, the PNG is decoded
				// unchanged.
				byte[] out = new byte[png.length - (end - pos) + plte.length];
				System.arraycopy(png, 0, out, 0, pos);
				System.arraycopy(plte, 0, out, pos, plte.length);
				System.arraycopy(png, end, out, pos + plte.length, png.length - end);
				png = out;
				break;
			}
			pos += 12 + length;
		}
		return Image.createImage(png, 0, png.length);
	}

	/** The bytes of a jar resource, or none when it is missing. */
	static byte[] readResource(String path) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			InputStream in = BaseScreen.class.getResourceAsStream(path);
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
		} catch (Exception ex) {
		}
		return out.toByteArray();
	}

	public DataReader openReader(String name) {
		// The leading slash makes the name absolute from the jar root, whatever package the
		// runtime class is in.
		return new DataReader(this.getClass().getResourceAsStream("/" + name));
	}

	public SplashScreen loadSplash(String name, int x, int y, int width, int height, int frames) {
		return new SplashScreen(this.loadImage(name), width, height, frames);
	}

	public SoundClip loadClip(String name) {
		return new SoundClip(this.soundBank, name);
	}

	public int loadSetting(int slot) {
		return this.settings[slot];
	}

	/**
	 * Changes memory only; the value survives a restart only after commitSettings. Slots run from
	 * 0 to 19.
	 */
	public void saveSetting(int slot, int value) {
		this.settings[slot] = value;
	}

	/** Writes the slots and both score tables to the record store. */
	public void commitSettings() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int slot = 0; slot < SLOTS; slot++) {
				out.writeInt(this.settings[slot]);
			}
			for (int table = 0; table < 2; table++) {
				for (int row = 0; row < ROWS; row++) {
					out.writeInt(this.scores[table][row]);
					out.writeUTF(this.names[table][row]);
				}
			}
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			// A new store has no records, so the first addRecord creates the record that the
			// constructor later reads as record 1.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	/**
	 * Only memory is cleared; the store keeps the old rows until the next commit.
	 */
	public void beginRecords(int table) {
		for (int row = 0; row < ROWS; row++) {
			this.scores[table][row] = 0;
			this.names[table][row] = "";
		}
	}

	/**
	 * Puts the entry below the rows with a higher or equal score, drops the last row, and returns
	 * the entry's row, or -1 when it did not place.
	 */
	public int insertRecord(int score, String name, int table) {
		// Example: for scores 900, 700, 700, 0, 0, 0, 0, 0, inserting 700 gives place 3. Rows 3..6
		// move down to 4..7, the old row 7 is lost, and 3 is returned. A score of 0 in an all-zero
		// table returns -1, because ties stay above the new entry.
		int place = 0;
		while (place < ROWS && this.scores[table][place] >= score) {
			place++;
		}
		if (place == ROWS) {
			return -1;
		}
		for (int row = ROWS - 1; row > place; row--) {
			this.scores[table][row] = this.scores[table][row - 1];
			this.names[table][row] = this.names[table][row - 1];
		}
		this.scores[table][place] = score;
		this.names[table][place] = name;
		return place;
	}

	public int getScore(int row, int table) {
		return this.scores[table][row];
	}

	public String itemText(int row, int table) {
		return this.names[table][row];
	}

	/** The menu's Exit. */
	public void exitGame() {
		// Saved first, because notifyDestroyed ends the MIDlet without calling destroyApp, where
		// GameMIDlet would otherwise commit.
		this.commitSettings();
		this.midlet.notifyDestroyed();
	}
}

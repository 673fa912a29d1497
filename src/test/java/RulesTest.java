/*
 * JUnit checks that run the game's own GameScreen and GameScreen2 objects, starting from one phone
 * brought to the menu once for the whole class. All tests share the static screen, so records,
 * settings, key latches and dialog state one test leaves behind stay visible to the next. Private
 * members are reached by reflection: call() for methods and the Phone helpers for fields. round(),
 * tick() and hit() build a fresh GameScreen2 round on that shared screen and step it one update at
 * a time.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, checked on the game's own objects in the emulator. */
public class RulesTest {
	private static Phone phone;
	/**
	 * The single GameScreen that every test works on, taken from the phone once in start().
	 */
	private static GameScreen screen;

	@BeforeClass
	public static void start() throws Exception {
		phone = Phone.toMenu();
		phone.stop();
		screen = phone.screen;
	}

	@AfterClass
	public static void stopServer() throws Exception {
		Phone.stopServer();
	}

	/**
	 * Takes the first method declared on the target's own class with this name and argument count,
	 * so inherited methods are not found and overloads of equal arity are not told apart.
	 * Primitive arguments arrive boxed and invoke unboxes them.
	 */
	private static Object call(Object target, String name, Object... args) throws Exception {
		for (Method method : target.getClass().getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
				method.setAccessible(true);
				return method.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	@Test
	public void scoreTablesKeepScoreOrderAndDropTheLastRow() {
		// Each insert returns the row it took, or -1. Ties go below equal scores, so C at 500
		// lands under A at row 2. After seven inserts, L fills the last row at index 7, and M,
		// tying it, is refused. D at 400 takes row 3 and pushes L out, leaving F0 at 100 in row 7.
		screen.beginRecords(1);
		assertEquals(0, screen.insertRecord(500, "A", 1));
		assertEquals(0, screen.insertRecord(700, "B", 1));
		assertEquals(2, screen.insertRecord(500, "C", 1));
		for (int k = 0; k < 4; k++) {
			screen.insertRecord(100 + k, "F" + k, 1);
		}
		assertEquals(7, screen.insertRecord(50, "L", 1));
		assertEquals(-1, screen.insertRecord(50, "M", 1));
		assertEquals(3, screen.insertRecord(400, "D", 1));
		assertEquals("C", screen.itemText(2, 1));
		assertEquals(100, screen.getScore(7, 1));
		assertEquals(-1, screen.insertRecord(0, "Z", 1));
	}

	@Test
	public void theRecordStoreIsReadBackAfterCommitSettings() throws Exception {
		// Setting 17 is committed as 'Q' and then set to 0 in memory only, so a fresh GameScreen
		// reading 'Q' shows the value came back from the store.
		screen.saveSetting(17, 'Q');
		screen.beginRecords(1);
		screen.insertRecord(321, "KEPT ", 1);
		screen.commitSettings();
		screen.saveSetting(17, 0);
		GameScreen again = new GameScreen();
		assertEquals('Q', again.loadSetting(17));
		assertEquals(321, again.getScore(0, 1));
		assertEquals("KEPT ", again.itemText(0, 1));
		assertEquals(10000, again.getScore(0, 0));
	}

	@Test
	public void dataReaderReadsBigEndianAndLatin2AndGivesMinusOneAtTheEnd() {
		// The first four bytes form 0x01020304 high byte first. The next two bytes give a string
		// length of 2, then one byte follows, and every read after the end gives -1. A reader for
		// a missing resource also gives -1 at once.
		DataReader reader = new DataReader(new ByteArrayInputStream(new byte[] { 1, 2, 3, 4, 0, 2, 'a', (byte) 0xB1, 7 }));
		assertEquals(0x01020304, reader.readInt());
		assertEquals("a\u00B1", reader.readString());
		assertEquals(7, reader.readByte());
		assertEquals(-1, reader.readByte());
		assertEquals(-1, reader.readByte());
		assertEquals(-1, screen.openReader("NONE").readByte());
	}

	@Test
	public void imagePairSwapsOnlyThePalette() {
		// The two images must match in alpha everywhere. Each opaque pixel is white in the plain
		// image and 0xFFE000 in the pair, and the glyph count guards against a fully transparent
		// image passing.
		Image plain = screen.loadImage("FS1");
		Image alt = screen.loadImagePair("FS1", "FS2");
		int[] a = new int[plain.getWidth() * plain.getHeight()];
		int[] b = new int[a.length];
		plain.getRGB(a, 0, plain.getWidth(), 0, 0, plain.getWidth(), plain.getHeight());
		alt.getRGB(b, 0, alt.getWidth(), 0, 0, alt.getWidth(), alt.getHeight());
		int glyphs = 0;
		for (int k = 0; k < a.length; k++) {
			assertEquals(a[k] >>> 24, b[k] >>> 24);
			if (a[k] >>> 24 != 0) {
				assertEquals(0xFFFFFF, a[k] & 0xFFFFFF);
				assertEquals(0xFFE000, b[k] & 0xFFFFFF);
				glyphs++;
			}
		}
		assertTrue(glyphs > 0);
	}

	@Test
	public void keysSetOnlyTheirOwnLatchUntilReleasedOrCleared() {
		// LEFT is pressed through its key code, so the test also covers the mapping from game
		// action to key latch.
		screen.keyPressed('3');
		screen.keyPressed(Phone.SOFT_LEFT);
		screen.keyPressed(Phone.SOFT_RIGHT);
		screen.keyPressed(screen.getKeyCode(GameScreen.LEFT));
		assertTrue(screen.key3Pressed && screen.okPressed && screen.cancelPressed && screen.leftPressed);
		assertFalse(screen.upPressed || screen.firePressed || screen.key2Pressed);
		screen.keyReleased('3');
		assertFalse(screen.key3Pressed);
		assertTrue(screen.okPressed);
		screen.keyPressed('5');
		screen.clearKeys();
		assertFalse(screen.key5Pressed || screen.okPressed || screen.cancelPressed || screen.leftPressed);
	}

	@Test
	public void repliesFillTheOnlineTableOrGiveThePlace() throws Exception {
		// With returnState 24, a two-entry reply moves to state 14 and fills rows 0 and 1, leaving
		// row 2 at 0. The later reply with a malformed score still leaves row 0 at 900.
		Phone.set(screen, "returnState", 24);
		screen.setInputValue("AMY  @900@ZED  @700");
		assertEquals(14, screen.screenState);
		assertEquals("ZED  ", screen.itemText(1, 1));
		assertEquals(0, screen.getScore(2, 1));
		screen.setInputValue("AMY  @9x0");
		assertEquals(900, screen.getScore(0, 1));

		// With returnState 25, a numeric reply becomes inputValue and state 23. A reply that is
		// not a number gives -1 and puts string 61 first in the menu.
		Phone.set(screen, "returnState", 25);
		screen.setInputValue("3");
		assertEquals(23, screen.screenState);
		assertEquals(3, Phone.getInt(screen, "inputValue"));
		screen.setInputValue("<html>");
		assertEquals(-1, Phone.getInt(screen, "inputValue"));
		assertEquals(screen.getString(61), ((String[]) Phone.get(screen, "menuItems"))[0]);

		DialogScreen dialog = (DialogScreen) Phone.get(screen, "dialog");
		dialog.request = DialogScreen.message(8);
		Phone.set(screen, "returnState", 22);
		screen.setInputValue("AMY  @900");
		assertEquals(14, screen.screenState);
		// buildMessage joins score, name and phone number with '@', and the empty last part adds
		// nothing.
		dialog.request = dialog.buildMessage(900, "AMY  ", "12345678901", "");
		assertEquals("AMY  @900@12345678901", dialog.request);
		screen.setInputValue("4");
		assertEquals(23, screen.screenState);
		phone.stop();
	}

	@Test
	public void aFailedRequestEndsOnTryAgain() throws Exception {
		// With the server down the request cannot succeed, so the dialog must reach state 22.
		Phone.stopServer();
		((DialogScreen) Phone.get(screen, "dialog")).show(DialogScreen.message(8));
		phone.awaitState(22);
		phone.stop();
	}

	@Test
	public void wrappingBreaksAtBackslashNAtSpacesAndAtTheBreakChar() throws Exception {
		// Splitting at '@' keeps the trailing spaces of "AMY  ". In the next call the Java literal
		// is a backslash followed by N, which forces a line break.
		assertArrayEquals(new String[] { "AMY  ", "900", "ZED", "7" }, (String[]) call(screen, "wrapText", "AMY  @900@ZED@7", 176, 16, 1, '@'));
		assertArrayEquals(new String[] { "one two", "three" }, (String[]) call(screen, "wrapTextWithBreaks", "one two\\Nthree", 176, 16, 1));
		String[] lines = (String[]) call(screen, "wrapTextWithBreaks", "aaaa bbbb cccc dddd eeee ffff", 60, 16, 1);
		assertTrue(lines.length > 2);
		StringBuffer joined = new StringBuffer();
		for (String line : lines) {
			// Each line may exceed the 60-pixel width by up to 20. Joining the lines back with
			// spaces must rebuild the input, which proves no word was lost or split.
			assertTrue(line, screen.measureText(line, 1, false) <= 60 + 20);
			joined.append(line).append(' ');
		}
		assertEquals("aaaa bbbb cccc dddd eeee ffff ", joined.toString());
	}

	/** A round as setState(12) makes it, started with 5, driven by update calls. */
	private static GameScreen2 round() throws Exception {
		// The first tick runs with start true, and the fields set after it replace what that tick
		// left.
		GameScreen2 round = new GameScreen2(screen);
		round.initialize(screen.loadImage("BG"), screen.loadImage("L"), screen.loadImage("HB"), screen.loadImage("HH"), screen.loadImage("G"), screen.loadImage("P"), null, null, null, null, null, null, new Image[2], null, null, null);
		tick(round, true, false, false);
		Phone.set(round, "distance", 1);
		Phone.set(round, "spawnTimer", 10000);
		Phone.set(round, "hitCounter", 10000);
		Phone.set(round, "alertCooldown", 10000);
		return round;
	}

	/**
	 * Only start, left and right vary; the other eleven update flags are always false.
	 */
	private static boolean tick(GameScreen2 round, boolean start, boolean left, boolean right) {
		return round.update(start, left, right, false, false, false, false, false, false, false, false, false, false, false);
	}

	/** Puts an item of type on the car's hit line and runs one update. */
	private static void hit(GameScreen2 round, int type) throws Exception {
		// The item goes into lane slot 0 at x = roadLeft + offsetX + laneUnit/4 and y = roadTop +
		// carHeight − 2·laneHeight + 1. Its type reading 0 after one update shows it was taken.
		int[] types = (int[]) Phone.get(round, "laneType");
		types[0] = type;
		((int[]) Phone.get(round, "laneX"))[0] = Phone.getInt(round, "roadLeft") + Phone.getInt(round, "offsetX") + (Phone.getInt(round, "laneUnit") >> 2);
		((int[]) Phone.get(round, "laneY"))[0] = Phone.getInt(round, "roadTop") + Phone.getInt(round, "carHeight") - 2 * Phone.getInt(round, "laneHeight") + 1;
		tick(round, false, false, false);
		assertEquals(0, types[0]);
	}

	@Test
	public void itemsChangeScoreFuelMultiplierSpeedAndSteering() throws Exception {
		GameScreen2 round = round();
		// Type 1 gives 25, and types 4 then 1 add 100 between them. Type 2 adds 5 fuel, capped at
		// 100, and the two type-2 hits add 20 points. Type 6 costs 5 fuel and counts 5 coins and
		// one crash. Type 9 makes a left press raise offsetX.
		hit(round, 1);
		assertEquals(25, round.totalScore);
		hit(round, 4);
		hit(round, 1);
		assertEquals(125, round.totalScore);
		Phone.set(round, "fuel", 50);
		hit(round, 2);
		assertEquals(55, Phone.getInt(round, "fuel"));
		Phone.set(round, "fuel", 98);
		hit(round, 2);
		assertEquals(100, Phone.getInt(round, "fuel"));
		assertEquals(145, round.totalScore);
		hit(round, 6);
		assertEquals(95, Phone.getInt(round, "fuel"));
		assertEquals(5, Phone.getInt(round, "coinsCollected"));
		assertEquals(1, Phone.getInt(round, "crashCount"));
		hit(round, 7);
		assertEquals(1, Phone.getInt(round, "baseSpeed"));
		hit(round, 8);
		assertEquals(3, Phone.getInt(round, "baseSpeed"));
		hit(round, 9);
		int x = Phone.getInt(round, "offsetX");
		tick(round, false, true, false);
		assertTrue(Phone.getInt(round, "offsetX") > x);
	}

	@Test
	public void roadEdgesPinTheCarAndCostFuelTheCentreBuildsStreaks() throws Exception {
		GameScreen2 round = round();
		// offsetX is set 10 past −edge and must be pulled back to −edge at scroll speed 1 each
		// tick. This repeats until fuel falls below 100, failing after 20 ticks.
		int edge = Phone.getInt(round, "roadLeft") - Phone.getInt(round, "steerMargin");
		for (int k = 0; Phone.getInt(round, "fuel") == 100; k++) {
			assertTrue(k < 20);
			Phone.set(round, "offsetX", -edge - 10);
			screen.frameCounter = 15;
			tick(round, false, false, false);
			assertEquals(-edge, Phone.getInt(round, "offsetX"));
			assertEquals(1, Phone.getInt(round, "scrollSpeed"));
		}

		// From the centre a streak of 1 becomes 2, adds 10 points and picks alert 30 to 32. Past
		// steerLimit the streak resets and the alert index is at least 33.
		Object[] centre = { "offsetX", 0, "streak", 1, "hitCounter", 0, "lastHitTick", -1, "alertCooldown", -1 };
		Phone.setAll(round, centre);
		int score = round.totalScore;
		tick(round, false, false, false);
		assertEquals(2, Phone.getInt(round, "streak"));
		assertEquals(score + 10, round.totalScore);
		assertTrue(Phone.getInt(round, "alertIndex") >= 30 && Phone.getInt(round, "alertIndex") <= 32);

		Object[] off = { "offsetX", Phone.getInt(round, "steerLimit") + 10, "hitCounter", 0, "lastHitTick", -1, "alertTimer", 0, "alertCooldown", -1 };
		Phone.setAll(round, off);
		tick(round, false, false, false);
		assertEquals(0, Phone.getInt(round, "streak"));
		assertTrue(Phone.getInt(round, "alertIndex") >= 33);

		// Empty fuel must end in state 3 and reset setting 3 from 1 to 0.
		Phone.set(round, "fuel", 0);
		screen.saveSetting(3, 1);
		tick(round, false, false, false);
		assertEquals(3, round.state);
		assertEquals(0, screen.loadSetting(3));
	}

	@Test
	public void miniGameIgnoresWrongDigitsAndGivesNoBonusBelowTheThreshold() throws Exception {
		GameScreen2 round = round();
		// A wrong digit, (digit + 1) mod 10, is refused and leaves pressedIndex at -1. Ticks then
		// run until waiting is set, failing after 2000, and one hit must give no score.
		call(round, "setState", 1);
		int active = Phone.getInt(round, "activeIndex");
		int digit = ((int[]) Phone.get(round, "choiceValues"))[active];
		assertFalse((Boolean) call(round, "tryChoice", (digit + 1) % 10));
		assertEquals(-1, Phone.getInt(round, "pressedIndex"));
		assertTrue((Boolean) call(round, "tryChoice", digit));
		int score = round.totalScore;
		for (int k = 0; !(Boolean) Phone.get(round, "waiting"); k++) {
			assertTrue(k < 2000);
			tick(round, false, false, false);
		}
		assertEquals(1, Phone.getInt(round, "hitCount"));
		assertEquals(score, round.totalScore);
	}
}

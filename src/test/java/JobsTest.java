/*
 * JUnit tests that run the real game in a headless emulator through Phone. They press keys, wait
 * on screenState or on round fields read by reflection, and then assert. The helpers build on each
 * other: menu reaches the main menu, drive starts a round from it, and pause, saveAndQuit and
 * gameOver lead on from driving. A start with fresh set to false keeps the record store, so
 * several tests restart to check what was saved. The score-server tests seed entries with requests
 * in DialogScreen's name@score@phone format and read the top list with a count request such as
 * "8".
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.sound.sampled.Clip;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test for each job of the game, driven by keys as a player drives it. */
public class JobsTest {
	/**
	 * Kept in a field, not a local, so idle can reach the current screen even after an assertion
	 * fails partway.
	 */
	private Phone phone;

	@After
	public void idle() {
		// The screen's run loop never returns, so each test parks its screen in state 0 here,
		// whether it passed or not.
		if (this.phone != null) {
			this.phone.stop();
		}
	}

	@AfterClass
	public static void stopServer() throws Exception {
		// The server runs as a separate process, so it is ended once after all tests.
		Phone.stopServer();
	}

	private Phone menu() throws Exception {
		return this.phone = Phone.toMenu();
	}

	/** From the main menu: a new game, started with 5. */
	private GameScreen2 drive() throws Exception {
		// Menu id 12 is New Game, and state 12 is driving.
		this.phone.choose(12);
		this.phone.awaitState(12);
		final GameScreen2 round = this.phone.round();
		this.phone.press('5');
		// The round's choosing flag is still false before the press. Waiting for it to turn true
		// shows the 5 was taken.
		this.phone.await("the start press", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return (Boolean) Phone.get(round, "choosing");
			}
		});
		return round;
	}

	/** The right soft key while driving: the pause screen. */
	private void pause() throws Exception {
		// In the pause screen, state 18, SOFT_LEFT saves and quits and SOFT_RIGHT resumes.
		this.phone.press(Phone.SOFT_RIGHT);
		this.phone.awaitState(18);
	}

	/** Pause, then Yes: the round is saved and the menu shows. */
	private void saveAndQuit() throws Exception {
		this.pause();
		this.phone.press(Phone.SOFT_LEFT);
		// After this, setting slot 3 reads 1, the mark of a saved round that later tests check.
		this.phone.awaitState(7);
	}

	/** From driving: out of fuel, then 5 leads to the name entry. */
	private void gameOver(int score) throws Exception {
		GameScreen2 round = this.phone.round();
		this.pause();
		round.totalScore = score;
		// Both fields are set while paused. SOFT_RIGHT then resumes with empty fuel, so the round
		// ends in state 3, and 5 leads on to the name entry, state 19.
		Phone.set(round, "fuel", 0);
		this.phone.press(Phone.SOFT_RIGHT);
		awaitRound(3);
		this.phone.press('5');
		this.phone.awaitState(19);
	}

	/** In state 20: types the eleven digits 1..9, 0, 1. */
	private void typePhone() throws Exception {
		for (int k = 0; k < 11; k++) {
			// k = 0 types 1, k = 8 types 9, k = 9 types 0 and k = 10 types 1. The cursor expected
			// after the eleventh key is 11 % 11 = 0, back at the start.
			final int next = (k + 1) % 11;
			this.phone.press('0' + (k + 1) % 10);
			this.phone.await("the cursor at " + next, new Callable<Boolean>() {
				public Boolean call() throws Exception {
					return Phone.getInt(phone.screen, "cursorPos") == next;
				}
			});
		}
	}

	/** Waits for the round state, then for the next tick: the tick that changed it clears the keys at its end. */
	private void awaitRound(final int state) throws Exception {
		this.phone.await("round state " + state, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return phone.round().state == state;
			}
		});
		// Without this second wait, a key sent right away could land in that same tick and be
		// wiped by its clearKeys.
		final int tick = this.phone.screen.frameCounter;
		this.phone.await("the next tick", new Callable<Boolean>() {
			public Boolean call() {
				return phone.screen.frameCounter != tick;
			}
		});
	}

	private String text() throws Exception {
		// Arrays.toString wraps the items in brackets. Assertions either compare the bracketed
		// form or strip the brackets or their two characters.
		return Arrays.toString((String[]) Phone.get(this.phone.screen, "menuItems"));
	}

	@Test
	public void startGoesFromLogoToMenuAndLaterRunsSkipTheLanguageList() throws Exception {
		this.phone = Phone.start(true);
		// State 1 is checked before any wait, as the state the screen has on start.
		assertEquals(1, this.phone.screen.screenState);
		this.phone.awaitState(3);
		// States 3 then 4 on a fresh store: 4 is the language list, and 5 the sound question.
		// SOFT_LEFT answers yes, then states 6 and 7 (the menu) follow.
		this.phone.awaitState(4);
		this.phone.paint();
		this.phone.press(Phone.FIRE);
		this.phone.awaitState(5);
		this.phone.press(Phone.SOFT_LEFT);
		this.phone.awaitState(6);
		this.phone.awaitState(7);
		this.phone.paint();
		this.phone.stop();

		this.phone = Phone.start(false);
		this.phone.awaitState(3);
		this.phone.awaitState(5);
		// seen collects every state observed while polling; with a saved language the list, state
		// 4, is skipped.
		assertFalse(this.phone.seen.contains(4));
	}

	@Test
	public void languageSwitchesEveryTextIsKeptAndBackKeepsTheOldOne() throws Exception {
		this.phone = Phone.start(true);
		this.phone.awaitState(4);
		// The first language list offers no right soft key, since there is no earlier choice to go
		// back to.
		assertEquals("", Phone.get(this.phone.screen, "softKeyRight"));
		// DOWN then FIRE picks the second language, German by the assertions below.
		this.phone.press(Phone.DOWN, Phone.FIRE);
		this.phone.awaitState(5);
		assertEquals("Ton einschalten?", this.text().replaceAll("[\\[\\]]", ""));
		this.phone.press(Phone.SOFT_RIGHT);
		this.phone.awaitState(7);
		assertFalse(this.phone.screen.soundOn);
		assertEquals("Neues Spiel", this.phone.screen.getString(3));

		this.phone.choose(4);
		this.phone.awaitState(4);
		// DOWN then SOFT_RIGHT leaves the list without choosing, so languageId stays 2 and the
		// text stays German.
		this.phone.press(Phone.DOWN, Phone.SOFT_RIGHT);
		this.phone.awaitState(7);
		assertEquals(2, this.phone.screen.languageId);
		assertEquals("Neues Spiel", this.phone.screen.getString(3));

		this.phone.choose(4);
		this.phone.awaitState(4);
		// From German, DOWN and FIRE choose the next language, which the menu shows in Polish.
		this.phone.press(Phone.DOWN, Phone.FIRE);
		this.phone.awaitState(7);
		assertEquals("Nowa gra", ((String[]) Phone.get(this.phone.screen, "listItems"))[0]);
		this.phone.stop();

		this.phone = Phone.start(false);
		this.phone.awaitState(5);
		assertEquals(6, this.phone.screen.languageId);
		// "Włączyć dźwięk?" has 15 characters. The game's strings are read as one-byte ISO-8859-2
		// chars, so the item's length matches the encoded byte count; the 2 is for the brackets.
		assertEquals("W\u0142\u0105czy\u0107 d\u017awi\u0119k?".getBytes("ISO-8859-2").length, this.text().length() - 2);
	}

	/** Waits until exactly the given clips of GameScreen's sounds run (read from the emulator's Java Sound clip). */
	private void awaitPlaying(final Integer... sounds) throws Exception {
		this.phone.await("clips " + Arrays.toString(sounds) + " playing", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				SoundClip[] clips = (SoundClip[]) Phone.get(phone.screen, "sounds");
				List<Integer> playing = new ArrayList<Integer>();
				for (int k = 0; k < clips.length; k++) {
					// Index k in sounds is the clip's id. Comparing whole lists makes the wait
					// succeed only when exactly these clips run, in index order.
					if (((Clip) Phone.get(clips[k].player, "clip")).isRunning()) {
						playing.add(k);
					}
				}
				return playing.equals(Arrays.asList(sounds));
			}
		});
	}

	/** Waits until the list item under the cursor reads label. */
	private void awaitLabel(final String label) throws Exception {
		this.phone.await(label, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return label.equals(((String[]) Phone.get(phone.screen, "listItems"))[phone.screen.listCursor]);
			}
		});
	}

	@Test
	public void soundItemTogglesAndEachScreenPlaysItsMusic() throws Exception {
		this.menu();
		assertTrue(this.phone.screen.soundOn);
		// Clip 0 plays on the menu, and menu id 17 is the sound item, whose label flips with each
		// FIRE.
		this.awaitPlaying(0);
		this.phone.choose(17);
		this.awaitLabel("Sound off");
		assertFalse(this.phone.screen.soundOn);
		this.awaitPlaying();
		this.phone.press(Phone.FIRE);
		this.awaitLabel("Sound on");
		assertTrue(this.phone.screen.soundOn);
		this.drive();
		// A round plays clip 1 instead.
		this.awaitPlaying(1);
	}

	@Test
	public void drivingStartsWithFiveSteersScrollsAndSpawnsItems() throws Exception {
		this.menu();
		this.phone.choose(12);
		this.phone.awaitState(12);
		final GameScreen2 round = this.phone.round();
		// The round waits for the 5 before steering.
		assertFalse((Boolean) Phone.get(round, "choosing"));
		int stripY = ((int[]) Phone.get(round, "stripY"))[0];
		this.phone.press('5');
		int x = Phone.getInt(round, "offsetX");
		// 500 ms is about ten ticks, and offsetX must grow by more than 8 in that time. Holding
		// '4' below steers the other way.
		this.phone.hold(Phone.RIGHT, 500);
		assertTrue(Phone.getInt(round, "offsetX") > x + 8);
		x = Phone.getInt(round, "offsetX");
		this.phone.hold('4', 500);
		assertTrue(Phone.getInt(round, "offsetX") < x - 8);
		// A changed first stripY shows the road scrolled during those holds.
		assertTrue(((int[]) Phone.get(round, "stripY"))[0] != stripY);
		this.phone.await("an item", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// A nonzero laneType marks a lane holding a spawned item.
				for (int type : (int[]) Phone.get(round, "laneType")) {
					if (type != 0) {
						return true;
					}
				}
				return false;
			}
		});
		this.phone.paint();
	}

	@Test
	public void miniGameAtHundredAddsTheBonusForEnoughHits() throws Exception {
		this.menu();
		final GameScreen2 round = this.drive();
		Phone.set(round, "baseSpeed", 2);
		Phone.set(round, "scrollSpeed", 2);
		// With speed 2 and distance 98, the round reaches 100 within a few ticks and enters the
		// mini game, round state 1.
		Phone.set(round, "distance", 98);
		this.awaitRound(1);
		this.phone.paint();
		int total = round.totalScore;
		final int[] values = (int[]) Phone.get(round, "choiceValues");
		while (!(Boolean) Phone.get(round, "waiting")) {
			final int active = Phone.getInt(round, "activeIndex");
			// Each bar is answered with its own digit from choiceValues, unless it is already hit.
			// The loop then waits for the next bar or for waiting to be set.
			if (!((boolean[]) Phone.get(round, "hitFlags"))[active]) {
				this.phone.press('0' + values[active]);
			}
			this.phone.await("the next bar", new Callable<Boolean>() {
				public Boolean call() throws Exception {
					return Phone.getInt(round, "activeIndex") != active || (Boolean) Phone.get(round, "waiting");
				}
			});
		}
		assertEquals(4, Phone.getInt(round, "hitCount"));
		// All four hits earn a bonus of 250. FIRE then returns the round to driving, state 0.
		assertEquals(total + 250, round.totalScore);
		this.phone.press(Phone.FIRE);
		this.awaitRound(0);
	}

	@Test
	public void levelEndShowsTheSummaryAndLevelTenCompletesTheGame() throws Exception {
		this.menu();
		GameScreen2 round = this.drive();
		// Setting distance to distanceTotal ends the level: state 2 shows the summary, and 5
		// starts level 2.
		Phone.set(round, "distance", Phone.getInt(round, "distanceTotal"));
		this.awaitRound(2);
		this.phone.paint();
		this.phone.press('5');
		this.awaitRound(0);
		assertEquals(2, Phone.getInt(round, "level"));
		this.pause();
		Phone.set(round, "level", 10);
		Phone.set(round, "distance", Phone.getInt(round, "distanceTotal"));
		// No resumes; 5 starts level 10, whose end is reached at once.
		this.phone.press(Phone.SOFT_RIGHT, '5');
		this.awaitRound(2);
		this.phone.press('5');
		// Round state 4 follows level 10's summary as game complete, and 5 then leads to the name
		// entry, state 19.
		this.awaitRound(4);
		this.phone.paint();
		this.phone.press('5');
		this.phone.awaitState(19);
	}

	@Test
	public void pauseResumesOrSavesAndAHiddenCanvasPauses() throws Exception {
		this.menu();
		this.drive();
		this.pause();
		this.phone.paint();
		this.phone.press(Phone.SOFT_RIGHT);
		// SOFT_RIGHT resumes the round.
		this.phone.awaitState(12);
		Display display = Display.getDisplay(this.phone.midlet);
		// Showing another Displayable hides the canvas. hideNotify then calls pauseGame, which
		// brings the pause screen.
		display.setCurrent(new Form("call"));
		this.phone.awaitState(18);
		display.setCurrent(this.phone.screen);
		this.phone.press(Phone.SOFT_LEFT);
		this.phone.awaitState(7);
		assertEquals(1, this.phone.screen.loadSetting(3));
		// With a saved round, menu id 16, Continue, is the second item.
		assertEquals(16, ((int[]) Phone.get(this.phone.screen, "menuIds"))[1]);
	}

	@Test
	public void continueRestoresTheSavedRound() throws Exception {
		this.menu();
		GameScreen2 round = this.drive();
		this.pause();
		Object[] saved = { "level", 3, "fuel", 40, "distance", 57, "totalScore", 777, "score", 77, "streak", 2,
				"coinsCollected", 4, "crashCount", 1, "maxStreak", 3 };
		// The fields are set while paused, so saveAndQuit stores these values. The later check on
		// a new round object proves they came back from storage and not from the old object.
		Phone.setAll(round, saved);
		this.phone.press(Phone.SOFT_LEFT);
		this.phone.awaitState(7);
		this.phone.choose(16);
		this.phone.awaitState(12);
		GameScreen2 restored = this.phone.round();
		assertTrue(restored != round);
		for (int k = 0; k < saved.length; k += 2) {
			assertEquals((String) saved[k], saved[k + 1], Phone.get(restored, (String) saved[k]));
		}
	}

	@Test
	public void newGameOverASavedGameAsksFirst() throws Exception {
		this.menu();
		this.drive();
		this.saveAndQuit();
		this.phone.choose(12);
		// Over a saved game, New Game first shows the question in state 27. SOFT_RIGHT declines
		// and keeps slot 3 at 1; SOFT_LEFT accepts, clears it and starts level 1.
		this.phone.awaitState(27);
		this.phone.paint();
		this.phone.press(Phone.SOFT_RIGHT);
		this.phone.awaitState(7);
		assertEquals(1, this.phone.screen.loadSetting(3));
		this.phone.choose(12);
		this.phone.awaitState(27);
		this.phone.press(Phone.SOFT_LEFT);
		this.phone.awaitState(12);
		assertEquals(0, this.phone.screen.loadSetting(3));
		assertEquals(1, Phone.getInt(this.phone.round(), "level"));
	}

	@Test
	public void nameAndPhoneEntryThenTheLocalTableShowsTheEntry() throws Exception {
		this.menu();
		this.drive();
		this.gameOver(9500);
		// The name starts as "A    ". UP makes the first letter B, RIGHT moves on, and two DOWNs
		// turn the second A into Z and then Y, giving "BY   ".
		this.phone.press(Phone.UP, Phone.RIGHT, Phone.DOWN, Phone.DOWN);
		this.phone.paint();
		this.phone.press(Phone.FIRE);
		this.phone.awaitState(20);
		this.phone.press(Phone.SOFT_LEFT);
		// SOFT_LEFT with no phone number typed stays in state 20; the 180 ms the press takes spans
		// several ticks.
		assertEquals(20, this.phone.screen.screenState);
		this.typePhone();
		this.phone.press(Phone.SOFT_LEFT);
		this.phone.awaitState(25);
		assertEquals("12345678901", Phone.get(this.phone.screen, "phoneNumber"));
		// SOFT_RIGHT skips sending and shows the local table. inputValue is the row the entry
		// took, 1, just below the 10000 row.
		this.phone.press(Phone.SOFT_RIGHT);
		this.phone.awaitState(15);
		this.phone.paint();
		assertEquals(1, Phone.getInt(this.phone.screen, "inputValue"));
		assertEquals("BY   ", this.phone.screen.itemText(1, 0));
		assertEquals(9500, this.phone.screen.getScore(1, 0));
	}

	@Test
	public void sendingOnlineShowsThePlaceTheServerGave() throws Exception {
		Phone.startServer();
		// The server starts empty, so this single 9900 entry makes 5500 land in place 2.
		Scores.post("ACE  @9900@12345678901");
		this.menu();
		this.drive();
		this.gameOver(5500);
		this.phone.press(Phone.FIRE);
		this.phone.awaitState(20);
		this.typePhone();
		this.phone.press(Phone.SOFT_LEFT);
		this.phone.awaitState(25);
		this.phone.press(Phone.SOFT_LEFT);
		this.phone.awaitState(23);
		assertEquals(2, Phone.getInt(this.phone.screen, "inputValue"));
		assertEquals("[Your place: 2]", this.text());
		// Locally, 5500 lands in row 5 of the table the game starts with.
		assertEquals(5500, this.phone.screen.getScore(5, 0));
		// The reply lists name@score pairs without phone numbers, and the name sent is the
		// unedited "A    ".
		assertEquals("ACE  @9900@A    @5500", Scores.post("8"));
		this.phone.press(Phone.SOFT_LEFT);
		this.phone.awaitState(24);
	}

	@Test
	public void highScoresShowTheLocalTableAndFetchTheOnlineOne() throws Exception {
		Phone.startServer();
		Scores.post("ZED  @700@1");
		Scores.post("AMY  @900@1");
		this.menu();
		this.phone.choose(13);
		this.phone.awaitState(13);
		this.phone.choose(15);
		this.phone.awaitState(15);
		// A fresh store's local table starts with MIKE in row 0.
		assertEquals("MIKE ", this.phone.screen.itemText(0, 0));
		this.phone.hold(Phone.DOWN, 200);
		this.phone.paint();
		assertTrue(Phone.getInt(this.phone.screen, "cursorPos") > 0);
		this.phone.press(Phone.SOFT_RIGHT);
		this.phone.awaitState(13);
		this.phone.choose(14);
		// Menu id 14 asks in state 24 before fetching; SOFT_LEFT sends the request, and state 14
		// shows the reply.
		this.phone.awaitState(24);
		this.phone.press(Phone.SOFT_LEFT);
		this.phone.awaitState(14);
		this.phone.paint();
		assertEquals("AMY  ", this.phone.screen.itemText(0, 1));
		assertEquals(700, this.phone.screen.getScore(1, 1));
		// Only two entries came back, so row 2 stays empty at 0.
		assertEquals(0, this.phone.screen.getScore(2, 1));
		this.phone.stop();

		this.phone = Phone.start(false);
		this.phone.awaitState(5);
		// After a restart the online table is still there, read back from the record store.
		assertEquals(900, this.phone.screen.getScore(0, 1));
	}

	@Test
	public void connectionFailureOffersTryAgain() throws Exception {
		Phone.stopServer();
		this.menu();
		this.phone.choose(13);
		this.phone.awaitState(13);
		this.phone.choose(14);
		this.phone.awaitState(24);
		this.phone.press(Phone.SOFT_LEFT);
		// With the server down, the request fails and state 22 appears. SOFT_RIGHT returns to menu
		// 13, while SOFT_LEFT tries again.
		this.phone.awaitState(22);
		this.phone.press(Phone.SOFT_RIGHT);
		this.phone.awaitState(13);
		this.phone.choose(14);
		this.phone.awaitState(24);
		this.phone.press(Phone.SOFT_LEFT);
		this.phone.awaitState(22);
		Phone.startServer();
		Scores.post("AMY  @900@1");
		// Try again resends the last request, which now reaches the restarted server.
		this.phone.press(Phone.SOFT_LEFT);
		this.phone.awaitState(14);
		assertEquals(900, this.phone.screen.getScore(0, 1));
	}

	@Test
	public void helpAndAboutScrollShowTheVersionAndGoBack() throws Exception {
		this.menu();
		// Menu id 8 is help and id 10 is about; Back returns to the menu with the cursor on the
		// item just left.
		this.phone.choose(8);
		this.phone.awaitState(8);
		assertTrue(((String[]) Phone.get(this.phone.screen, "menuItems")).length > 5);
		this.phone.hold(Phone.DOWN, 200);
		assertTrue(Phone.getInt(this.phone.screen, "cursorPos") > 0);
		this.phone.press(Phone.SOFT_RIGHT);
		this.phone.awaitState(7);
		assertEquals(8, ((int[]) Phone.get(this.phone.screen, "menuIds"))[this.phone.screen.listCursor]);
		this.phone.choose(10);
		this.phone.awaitState(10);
		// The version comes from the JAD's MIDlet-Version attribute.
		assertTrue(this.text(), this.text().contains("Version 1.0.0"));
		this.phone.press(Phone.SOFT_RIGHT);
		this.phone.awaitState(7);
		assertEquals(10, ((int[]) Phone.get(this.phone.screen, "menuIds"))[this.phone.screen.listCursor]);
	}

	@Test
	public void exitEndsTheMidletAndTheNextStartReadsEverythingBack() throws Exception {
		this.menu();
		this.drive();
		this.saveAndQuit();
		// Menu id 11 is Exit. exitGame commits and ends the MIDlet, so the emulator's current
		// MIDlet changes.
		this.phone.choose(11);
		this.phone.await("the MIDlet ended", new Callable<Boolean>() {
			public Boolean call() {
				return MIDletBridge.getCurrentMIDlet() != phone.midlet;
			}
		});
		this.phone.stop();

		this.phone = Phone.start(false);
		this.phone.awaitState(5);
		assertEquals(1, this.phone.screen.loadSetting(3));
		// The restart keeps the saved-round mark and the local table, which starts with 10000 in
		// row 0 and LUCY in row 7.
		assertEquals(10000, this.phone.screen.getScore(0, 0));
		assertEquals("LUCY ", this.phone.screen.itemText(7, 0));
	}
}

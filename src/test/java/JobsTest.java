/*
 * Plays the game end to end, one job per test: before each test Phone.start boots a new MIDlet and
 * waits for the main menu. Each test then presses keys through Phone.press, which waits for the
 * game to clear keyPending and then sleeps two frames, and reads the game's fields by reflection.
 * States are compared as plain numbers. Careers come from newCareer, races from startRace, and
 * lastLapAtTheLine fakes a finish so that results screens can be reached without driving three
 * laps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import org.microemu.MIDletBridge;

/** One test a job, each on a fresh start of the MIDlet, driven by the phone's keys. */
public class JobsTest {
	/**
	 * Copies of Phone's key codes, so a test reads as the keys a player presses.
	 */
	static final int OK = Phone.OK, BACK = Phone.BACK, UP = Phone.UP, DOWN = Phone.DOWN, LEFT = Phone.LEFT,
			RIGHT = Phone.RIGHT, FIRE = Phone.FIRE;
	/**
	 * Replaced before every test, so no test sees another's career, money or race.
	 */
	Phone p;

	@Before
	public void start() throws Exception {
		p = Phone.start();
	}

	int state() throws Exception {
		// The field may be held as a byte, since statesSeen collects bytes, so it is read through
		// Number.
		return p.num("state");
	}

	String text(int i) throws Exception {
		// Entry i of the game's texts array, which lets the tests compare shown strings without
		// spelling them out.
		return (String) p.at("texts", i);
	}

	Object app() throws Exception {
		return p.get("app");
	}

	/** Puts the player's car just past the start line on its last lap, as if it had run two laps. */
	void lastLapAtTheLine() throws Exception {
		Object car = p.car(0);
		int n = p.num("trackPointCount");
		Phone.set(car, "lapCount", 2);
		// A progress of 3*n with lastProgress one below it makes the game see a car that has just
		// moved onto the first point of its third lap.
		Phone.set(car, "progress", 3 * n);
		Phone.set(car, "lastProgress", 3 * n - 1);
		// Two finished laps of 20000 and 21000 ms, with raceStart 19000 ms back, give a third lap
		// of about 19 s that beats both.
		p.put("raceTimes", 20000L, 0);
		p.put("raceTimes", 21000L, 1);
		p.set("raceStart", System.currentTimeMillis() - 19000);
		// Positions are held in pixels shifted left by 7, so point 0 at pixel 40 becomes 5120.
		Phone.set(car, "posY", ((Number) p.at("pathY", 0, 0)).intValue() << 7);
		Phone.set(car, "posX", ((Number) p.at("pathX", 0, 0)).intValue() << 7);
		// Only the game's own running thread sees the crossing, so this polls for up to 3 s.
		Phone.waitFor("the finish", () -> p.num("raceResult") == 3, 3000);
	}

	@Test
	public void startShowsLogoSplashIntroThenTheMainMenu() throws Exception {
		// Phone.start records each state it sees once, in order, until the main menu is up.
		assertEquals(Arrays.asList((Object) (byte) 10, (byte) 27, (byte) 11), p.statesSeen);
		assertEquals(128, p.num("screenWidth"));
		assertEquals(128, p.num("screenHeight"));
		assertTrue(p.is("showMainMenu"));
		// A fresh main menu has its first row, texts[28], selected.
		assertEquals(text(28), Phone.callOn(p.get("mainMenu"), "getSelectedText"));
	}

	@Test
	public void newGameTakesASlotAndANameAsksBeforeOverwritingAndSaves() throws Exception {
		// The first OK opens the slot list in state 16, and the second picks slot 0 and opens name
		// entry in state 15.
		p.press(OK);
		assertEquals(16, state());
		p.press(OK);
		assertEquals(15, state());
		// These keys turn the name AAA into BAZ: DOWN moves the first letter from A to B, the two
		// RIGHTs reach the third letter, and UP wraps its A back to Z.
		p.press(DOWN);
		p.press(RIGHT, 2);
		p.press(UP);
		p.press(OK);
		assertEquals(18, state());
		assertEquals("BAZ", p.at("playerNames", 0));
		// Clearing the name in memory and loading slot 0 proves that confirming the name wrote it
		// to the store.
		p.put("playerNames", "---", 0);
		Phone.callOn(app(), "load", 0);
		assertEquals("BAZ", p.at("playerNames", 0));

		// Starting a new game on the same slot now asks first, and OK on that question goes back
		// to name entry.
		p.press(BACK);
		p.press(OK);
		p.press(OK);
		assertTrue(p.is("confirmDelete"));
		assertEquals(16, state());
		p.press(OK);
		assertEquals(15, state());
	}

	@Test
	public void loadGameBringsBackMoneyTracksAndUpgradesAndAnEmptySlotGoesToNameEntry() throws Exception {
		p.newCareer();
		p.put("money", 5000, 0);
		p.put("trackPlaces", 0, 0, 3);
		// The first career menu row opens the upgrades screen, where RIGHT then OK buys for 700
		// and 5000 drops to 4300. Leaving with BACK saves.
		p.press(DOWN);
		p.press(OK);
		p.press(RIGHT);
		p.press(OK);
		p.press(BACK);
		p.press(BACK);
		// The money, the track place and the gear level are spoiled in memory only, so the load
		// below has to bring back the saved values.
		p.put("money", 1, 0);
		p.put("trackPlaces", -1, 0, 3);
		((byte[]) Phone.of(p.car(0), "gearLevels"))[0] = 0;

		p.press(DOWN);
		p.press(OK);
		assertEquals(16, state());
		p.press(OK);
		assertEquals(18, state());
		assertEquals(4300, p.at("money", 0));
		assertEquals((byte) 0, p.at("trackPlaces", 0, 3));
		assertEquals((byte) 1, ((byte[]) Phone.of(p.car(0), "gearLevels"))[0]);
		// Gear level 1 is read back together with its tuning value of 830.
		assertEquals((short) 830, ((short[]) Phone.of(p.car(0), "tuning"))[0]);

		// An empty second slot goes to name entry in state 15 and not to the career menu, and it
		// becomes the current slot.
		p.press(BACK);
		p.press(OK);
		p.press(DOWN);
		p.press(OK);
		assertEquals(15, state());
		assertEquals(1, p.num("playerIndex"));
	}

	@Test
	public void helpPagesAndGoesBackToWhereItCameFrom() throws Exception {
		// Kept by reference, since the dialog box object outlives the screens that use it.
		Object pages = p.get("dialogBox");
		// Help is the third main menu row and opens state 24 with texts[30] as its subtitle.
		p.press(DOWN, 2);
		p.press(OK);
		assertEquals(24, state());
		assertEquals(text(30), p.get("subtitle"));
		assertTrue(Phone.numOf(pages, "pageCount") > 0);
		// FIRE turns the page from 0 to 1.
		p.press(FIRE);
		assertEquals(1, Phone.numOf(pages, "pageIndex"));
		p.press(BACK);
		assertTrue(p.is("showMainMenu"));

		// Help is then opened from the career menu and from the pause menu, and BACK returns to
		// each caller's state, 18 and 23.
		p.press(UP, 2);
		p.newCareer();
		p.press(DOWN, 3);
		p.press(OK);
		assertEquals(24, state());
		p.press(BACK);
		assertEquals(18, state());

		p.press(UP, 3);
		p.startRace(0);
		p.press(BACK);
		p.press(DOWN, 2);
		p.press(OK);
		assertEquals(24, state());
		p.press(BACK);
		assertEquals(23, state());
	}

	@Test
	public void aboutShowsTheCopyrightAndGoesBack() throws Exception {
		p.press(DOWN, 4);
		p.press(OK);
		assertEquals(24, state());
		assertEquals(text(92), p.get("subtitle"));
		// The dialog's wrapped lines are joined with spaces, so a word split across two lines
		// still matches.
		String shown = String.join(" ", (String[]) Phone.of(p.get("dialogBox"), "lines"));
		assertTrue(shown, shown.contains("COPYRIGHT"));
		p.press(BACK);
		assertTrue(p.is("showMainMenu"));
	}

	@Test
	public void optionsToggleSteeringAndMusicAndDoneReturnsSavingFromTheCareer() throws Exception {
		p.newCareer();
		p.press(DOWN, 4);
		p.press(OK);
		assertEquals(21, state());
		// The first options row flips reverseSteering, and the third row leaves to the career
		// menu. Clearing the flag and reloading slot 0 shows that leaving saved it.
		p.press(OK);
		assertTrue(p.is("reverseSteering"));
		p.press(DOWN, 2);
		p.press(OK);
		assertEquals(18, state());
		p.set("reverseSteering", false);
		Phone.callOn(app(), "load", 0);
		assertTrue(p.is("reverseSteering"));

		p.press(BACK);
		p.press(DOWN, 3);
		p.press(OK);
		assertEquals(21, state());
		// Opened from the main menu, UP then OK turns the music off, and DOWN then OK leaves back
		// to the main menu.
		p.press(UP);
		p.press(OK);
		assertFalse(p.is("musicOn"));
		p.press(DOWN);
		p.press(OK);
		assertTrue(p.is("showMainMenu"));
	}

	@Test
	public void exitAsksFirstBackCancelsAndASecondOkEndsTheMidlet() throws Exception {
		p.press(DOWN, 5);
		p.press(OK);
		assertTrue(p.is("confirmExit"));
		p.press(BACK);
		assertFalse(p.is("confirmExit"));
		// The second OK confirms the exit. The test passes once the game reports stopped and
		// MIDletBridge no longer holds this MIDlet.
		p.press(OK);
		p.press(OK);
		Phone.waitFor("the MIDlet to end", () -> p.is("stopped") && MIDletBridge.getCurrentMIDlet() != p.midlet, 3000);
	}

	@Test
	public void trackScreenBrowsesTheTwelveTracksBuysWhenTheCashAllowsAndStartsTheRace() throws Exception {
		p.newCareer();
		p.press(OK);
		assertEquals(14, state());
		List<Object> maps = new ArrayList<Object>();
		// Twelve RIGHTs go round every track and wrap back to 0 (12 % 12). Each step loads the
		// track's cells and its raw map.
		for (int i = 1; i <= 12; i++) {
			p.press(RIGHT);
			assertEquals(i % 12, p.num("selectedTrack"));
			assertNotNull(p.get("trackCells"));
			maps.add(p.get("rawTrack"));
		}
		assertNotSame(maps.get(0), maps.get(1));
		assertTrue(((String) p.get("statsText")).startsWith(text(5)));
		// LEFT from track 0 wraps to 11. The two RIGHTs after it stop on track 1, which has not
		// been bought.
		p.press(LEFT);
		assertEquals(11, p.num("selectedTrack"));
		p.press(RIGHT, 2);

		// With no cash, OK on an unbought track stays in state 14. With 600 it pays 500, leaving
		// 100, marks the track with 0 and starts the race in state 12.
		p.press(OK);
		assertEquals(14, state());
		assertEquals((byte) -1, p.at("trackPlaces", 0, 1));
		p.put("money", 600, 0);
		p.press(OK);
		assertEquals(12, state());
		assertEquals(100, p.at("money", 0));
		assertEquals((byte) 0, p.at("trackPlaces", 0, 1));
	}

	@Test
	public void raceCountsDownThenTheCarDrivesSteersBrakesAndBoostsAmongFiveRivals() throws Exception {
		p.newCareer();
		p.press(OK);
		p.press(OK);
		List<Object> labels = new ArrayList<Object>();
		// Each distinct countdown label is collected until racePhase reaches 35, which is the same
		// condition startRace waits for.
		Phone.waitFor("the countdown", () -> {
			Object label = p.get("countdownLabel");
			if (label != null && !labels.contains(label)) labels.add(label);
			return p.num("racePhase") == 35;
		}, 5000);
		assertEquals(Arrays.asList((Object) "", "3", "2", "1", "!!!"), labels);
		// elapsedTime advances once a frame, so its growth over one second has to land between 8
		// and 25.
		long ticks = (Long) p.get("elapsedTime");
		Thread.sleep(1000);
		long perSecond = (Long) p.get("elapsedTime") - ticks;
		assertTrue(perSecond + " frames a second", perSecond >= 8 && perSecond <= 25);
		Object car = p.car(0);

		// A held key is pressed without a release until the frames have passed, so the car
		// accelerates for about 8 frames and brakes for 6.
		p.keyDown(UP);
		p.frames(8);
		p.keyUp(UP);
		int speed = Phone.numOf(car, "speed");
		assertTrue("speed " + speed, speed > 300);
		p.keyDown(DOWN);
		p.frames(6);
		p.keyUp(DOWN);
		assertTrue(Phone.numOf(car, "speed") < speed);
		p.keyDown(RIGHT);
		// The car starts at heading 12, and holding RIGHT moves it exactly one step, to 13.
		Phone.waitFor("a turn", () -> Phone.numOf(car, "heading") != 12, 2000);
		p.keyUp(RIGHT);
		assertEquals(13, Phone.numOf(car, "heading"));

		// A boost is given by hand. FIRE starts boostTimer and uses up the only boost.
		Phone.set(car, "boostCount", 1);
		p.press(FIRE);
		assertTrue(Phone.numOf(car, "boostTimer") > 0);
		assertEquals(0, Phone.numOf(car, "boostCount"));

		// With reverseSteering on, LEFT still reaches heading 8. Key code 48 then brakes and must
		// leave the heading alone.
		p.set("reverseSteering", true);
		p.keyDown(LEFT);
		Phone.waitFor("the car to turn left", () -> Phone.numOf(car, "heading") == 8, 3000);
		p.keyUp(LEFT);
		p.keyDown(48);
		p.frames(8);
		p.keyUp(48);
		assertEquals("0 brakes without steering", 8, Phone.numOf(car, "heading"));

		// The rivals drive on their own, so this waits until each of cars 1 to 5 has a lapCount of
		// 0 or more and a progress of at least 3.
		Phone.waitFor("the rivals to pass the start line", () -> {
			for (int i = 1; i < 6; i++)
				if (Phone.numOf(p.car(i), "lapCount") < 0 || Phone.numOf(p.car(i), "progress") < 3) return false;
			return true;
		}, 8000);
		int place = p.num("playersLeft");
		assertTrue("place " + place, place >= 1 && place <= 6);
	}

	@Test
	public void pauseResumesOpensOptionsAndHelpAndRetiresAfterAsking() throws Exception {
		p.newCareer();
		p.startRace(0);
		// BACK pauses in state 23 and OK resumes in state 12. The pause rows below each return to
		// 23 on BACK.
		p.press(BACK);
		assertEquals(23, state());
		p.press(OK);
		assertEquals(12, state());
		p.press(BACK);
		p.press(DOWN);
		p.press(OK);
		assertEquals(21, state());
		p.press(BACK);
		assertEquals(23, state());
		p.press(DOWN);
		p.press(OK);
		assertEquals(24, state());
		p.press(BACK);
		assertEquals(23, state());
		// Retiring asks first. BACK cancels the question but keeps the pause, and two OKs retire
		// to the main menu.
		p.press(DOWN);
		p.press(OK);
		assertTrue(p.is("confirmRetire"));
		p.press(BACK);
		assertFalse(p.is("confirmRetire"));
		assertEquals(23, state());
		p.press(OK);
		p.press(OK);
		assertTrue(p.is("showMainMenu"));
	}

	@Test
	public void aFinishShowsThePlaceAndTheResultsCountPrizeAndBonusIntoTheCashAndFlagRecords() throws Exception {
		p.newCareer();
		p.startRace(0);
		// With a reward of 100 waiting and the player home first, playerPlace is 0 and the prize
		// is 1000, so the count-up brings the money from 0 to 1100.
		p.set("pendingReward", 100);
		lastLapAtTheLine();
		assertEquals(0, p.num("playerPlace"));
		assertEquals(1000, p.num("pendingPrize"));
		p.press(OK);
		assertEquals(13, state());
		Phone.waitFor("the count-up", () -> p.num("pendingPrize") == 0 && p.num("pendingReward") == 0, 5000);
		assertEquals(1100, p.at("money", 0));
		assertTrue(p.is("newBestLap") && p.is("newBestTotal"));
		// The finish beats the empty records, so both are new, stored under the name AAA, and the
		// lap is at most the faked 20000 ms.
		assertEquals("AAA", p.at("recordNames", 0, 0));
		assertTrue(((Long) p.at("recordValues", 0, 0)) <= 20000L);
		// OK leaves the results for state 17 and the track's place is written as 1.
		p.press(OK);
		assertEquals(17, state());
		assertEquals((byte) 1, p.at("trackPlaces", 0, 0));
	}

	@Test
	public void timeTrialDrivesAloneAndEndsInTheCareerMenu() throws Exception {
		p.newCareer();
		// The third career menu row starts a race with one car. Its finish pays nothing and OK
		// goes back to the career menu.
		p.startRace(2);
		assertEquals(1, p.num("carCount"));
		lastLapAtTheLine();
		p.press(OK);
		assertEquals(18, state());
		assertEquals(0, p.at("money", 0));
	}

	@Test
	public void upgradesAreBoughtWhenTheCashAllowsNotPastTheTopAndLeavingSaves() throws Exception {
		p.newCareer();
		p.press(DOWN);
		p.press(OK);
		assertEquals(17, state());
		// The first OK with 0 cash buys nothing. With 800 the first level costs 700, leaving 100,
		// and sets tuning[0] to 830.
		p.press(RIGHT);
		byte[] levels = (byte[]) Phone.of(p.car(0), "gearLevels");
		p.press(OK);
		assertEquals(0, levels[0]);
		p.put("money", 800, 0);
		p.press(OK);
		assertEquals(1, levels[0]);
		assertEquals(100, p.at("money", 0));
		assertEquals((short) 830, ((short[]) Phone.of(p.car(0), "tuning"))[0]);
		p.put("money", 100000, 0);
		// With 100000, three presses stop at level 3 and leave 55000, so levels 2 and 3 cost 45000
		// together and one press buys nothing.
		p.press(OK, 3);
		assertEquals(3, levels[0]);
		assertEquals(55000, p.at("money", 0));
		p.press(BACK);
		assertEquals(18, state());
		// Zeroing the live array and reloading shows that BACK saved level 3.
		levels[0] = 0;
		Phone.callOn(app(), "load", 0);
		assertEquals(3, ((byte[]) Phone.of(p.car(0), "gearLevels"))[0]);
	}

	@Test
	public void placingOnEveryTrackLeadsToTheEndScreenThenProgressStartsOver() throws Exception {
		p.newCareer();
		// Tracks 1 to 11 are marked placed, so winning track 0 completes the set. Two OKs pass the
		// results and reach state 26.
		for (int i = 1; i < 12; i++) p.put("trackPlaces", 1, 0, i);
		p.startRace(0);
		lastLapAtTheLine();
		p.press(OK);
		p.press(OK);
		assertEquals(26, state());
		// The end screen's pages are passed with at most ten OKs, and then the career is reset to
		// 0 cash and every track back to -1.
		for (int i = 0; i < 10 && !p.is("showMainMenu"); i++) p.press(OK);
		assertTrue(p.is("showMainMenu"));
		assertEquals(0, p.at("money", 0));
		for (int i = 0; i < 12; i++) assertEquals((byte) -1, p.at("trackPlaces", 0, i));
	}

	@Test
	public void hidingTheGameDuringARaceOpensThePauseMenu() throws Exception {
		p.newCareer();
		p.startRace(0);
		// hideNotify during a race opens the pause menu in state 23, and OK resumes once the
		// canvas is shown again.
		p.call("hideNotify");
		assertEquals(23, state());
		p.call("showNotify");
		p.press(OK);
		assertEquals(12, state());
	}
}

/*
 * Checks single game rules by calling the game's methods on one race that stays frozen for the
 * whole class. Every test shares that game, its cars and its slot-0 data, so each test sets the
 * fields it reads and puts back those it borrows. The helpers place cars in pixel coordinates,
 * which the game holds shifted left by 7, fake a finished last lap and trigger track zones, and
 * all of them go through Phone's reflection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, called on one game held still in the middle of a race on track 0:
 * hiding the canvas stops the game's own thread, so each test moves the world itself.
 */
public class RulesTest {
	/**
	 * Shared by every test, because starting the MIDlet and a race takes seconds.
	 */
	static Phone p;
	/**
	 * The game's bigFont, reused by the font, menu and text panel tests.
	 */
	static Object font;
	/**
	 * Points in track 0's path. A lap advances progress by this much.
	 */
	static int n;

	@BeforeClass
	public static void raceAndHold() throws Exception {
		p = Phone.start();
		p.newCareer();
		p.startRace(0);
		// With the game thread stopped, the tests below run on one thread only, and a value set in
		// one step stays put until the next call reads it.
		p.call("hideNotify");
		Phone.waitFor("the game thread to stop", () -> !((Thread) p.get("gameThread")).isAlive(), 3000);
		font = p.get("bigFont");
		n = p.num("trackPointCount");
	}

	@Before
	public void firstSlotFirstTrack() throws Exception {
		// Some tests switch to slot 1 or track 1, so each test starts again from slot 0 and track
		// 0.
		setAll(p.game, "playerIndex", 0, "selectedTrack", 0);
	}

	static Object car(int i) throws Exception {
		return p.car(i);
	}

	static void setAll(Object owner, Object... fieldsAndValues) throws Exception {
		// Arguments alternate name and value. Phone.set narrows Integer values to byte, short or
		// long fields, so plain ints can be passed.
		for (int i = 0; i < fieldsAndValues.length; i += 2) Phone.set(owner, (String) fieldsAndValues[i], fieldsAndValues[i + 1]);
	}

	/** Puts a car's centre at (x, y) pixels, as the game holds it. */
	static void place(Object car, int x, int y) throws Exception {
		// Setting prev to the same point leaves the car with no step from its last position, and
		// updateTileCoords is called after the move. For example 200 px is stored as 25600.
		setAll(car, "posX", x << 7, "posY", y << 7, "prevX", x << 7, "prevY", y << 7);
		Phone.callOn(car, "updateTileCoords");
	}

	static int pathX(int point) throws Exception {
		// Point indexes are read from row 0 of the path arrays, the row the held race uses.
		return ((Number) p.at("pathX", 0, point)).intValue();
	}

	static int pathY(int point) throws Exception {
		return ((Number) p.at("pathY", 0, point)).intValue();
	}

	/** A car n points into its last lap, at the point just past the start line. */
	static void lastLapAtTheLine(Object car) throws Exception {
		// Same fields as the jobs' fake finish, plus lapDone cleared, so the same car can cross
		// the line again.
		setAll(car, "lapCount", 2, "progress", 3 * n, "lastProgress", 3 * n - 1, "lapDone", 0);
		place(car, pathX(0), pathY(0));
	}

	@Test
	public void lapsCountOnlyPastTheLineAndRivalsHomeFirstSetThePlaceAndTheFee() throws Exception {
		// The money is set to 5000 so the fee taken at the end shows as the drop to 4000.
		setAll(p.game, "playerPlace", 0, "raceResult", 0, "pendingPrize", 0);
		p.put("money", 5000, 0);
		for (int i = 0; i < 6; i++) setAll(car(i), "lapCount", 0, "lapDone", 0);
		Object rival = car(1);
		// The rival is one lap's progress in, just past the line, but 40 px below point 0. Off the
		// path, updateProgress leaves lapCount at 0.
		setAll(rival, "progress", n, "lastProgress", n - 1);
		place(rival, pathX(0), pathY(0) + 40);
		Phone.callOn(rival, "updateProgress");
		assertEquals(0, Phone.numOf(rival, "lapCount"));
		// On point 0 the lap counts and progress advances by one, from n to n + 1.
		place(rival, pathX(0), pathY(0));
		Phone.callOn(rival, "updateProgress");
		assertEquals(1, Phone.numOf(rival, "lapCount"));
		assertEquals(n + 1, Phone.numOf(rival, "progress"));

		// The rival finishing first sets playerPlace to 1. The player finishing next gets
		// trackPrizes[1], and a later finisher does not move the player's place.
		lastLapAtTheLine(rival);
		Phone.callOn(rival, "updateProgress");
		assertEquals(1, Phone.numOf(rival, "lapDone"));
		assertEquals(1, p.num("playerPlace"));

		lastLapAtTheLine(car(0));
		Phone.callOn(car(0), "updateProgress");
		assertEquals(3, p.num("raceResult"));
		assertEquals(((int[]) p.get("trackPrizes"))[1], p.num("pendingPrize"));
		lastLapAtTheLine(car(2));
		Phone.callOn(car(2), "updateProgress");
		assertEquals(1, p.num("playerPlace"));

		setAll(car(0), "lapDone", 0);
		// With the player not home and three cars in front, cars 3 and 4 finishing sets place 5
		// and raceResult 1, takes a 1000 fee and marks the race times with -1.
		setAll(p.game, "playerPlace", 3, "raceResult", 0);
		for (int i = 3; i <= 4; i++) {
			lastLapAtTheLine(car(i));
			Phone.callOn(car(i), "updateProgress");
		}
		assertEquals(5, p.num("playerPlace"));
		assertEquals(1, p.num("raceResult"));
		assertEquals(4000, p.at("money", 0));
		assertEquals(-1L, p.at("raceTimes", 0));
	}

	@Test
	public void aLostRaceWithoutTheFeeTakesTheCarBack() throws Exception {
		p.put("money", 500, 0);
		((byte[]) Phone.of(car(0), "gearLevels"))[0] = 2;
		// With 500 cash and gear level 2, the fee cannot be paid: raceResult becomes 2, the cash
		// goes to 0, and the gear drops to level 0 with tuning 750.
		p.call("payEntryFee");
		assertEquals(2, p.num("raceResult"));
		assertEquals(0, p.at("money", 0));
		assertEquals(0, ((byte[]) Phone.of(car(0), "gearLevels"))[0]);
		assertEquals((short) 750, ((short[]) Phone.of(car(0), "tuning"))[0]);
	}

	@Test
	public void placeRanksByProgressThenByDistanceToTheNextPoint() throws Exception {
		// Car 1 leads on progress 12. Cars 0, 3 and 4 tie on 10 and are split by distance to point
		// 10: car 4 at 10 px, the player at 30 and car 3 at 60. computePlace therefore returns 3.
		int[] progress = { 10, 12, 8, 10, 10, 9 };
		for (int i = 0; i < 6; i++) Phone.set(car(i), "progress", progress[i]);
		int next = 10 % n;
		place(car(0), pathX(next), pathY(next) + 30);
		place(car(3), pathX(next), pathY(next) + 60);
		place(car(4), pathX(next), pathY(next) + 10);
		assertEquals((byte) 3, p.call("computePlace"));
	}

	static void buy(int item, int money, int times) throws Exception {
		// trackPanel's selected row chooses which gear item upgradeEngine buys.
		Phone.set(p.get("trackPanel"), "selected", item);
		p.put("money", money, 0);
		for (int i = 0; i < times; i++) p.call("upgradeEngine");
	}

	@Test
	public void upgradesChargeTheNextLevelsPriceAndStopAtEachItemsTop() throws Exception {
		Object carousel = p.get("trackPanel");
		byte[] levels = (byte[]) Phone.of(car(0), "gearLevels");
		short[] tuning = (short[]) Phone.of(car(0), "tuning");
		levels[0] = 0;
		levels[3] = 0;
		levels[4] = 0;
		// Item 3 rises two levels for 11000 out of 20000, and the third call buys nothing.
		buy(3, 20000, 3);
		assertEquals(2, levels[3]);
		assertEquals(9000, p.at("money", 0));
		assertEquals(1, tuning[3]);

		// Item 4 reaches level 3 for 34600 out of 40000. At that point the panel shows texts[11]
		// and three dots.
		buy(4, 40000, 4);
		assertEquals(3, levels[4]);
		assertEquals(5400, p.at("money", 0));
		assertEquals(3, tuning[4]);
		assertEquals(p.at("texts", 11), Phone.of(carousel, "subtitle"));
		assertEquals(3, Phone.numOf(carousel, "activeDots"));

		// Level 1 of item 0 costs 700, so 699 buys nothing and the money is kept.
		buy(0, 699, 1);
		assertEquals(0, levels[0]);
		assertEquals(699, p.at("money", 0));
	}

	@Test
	public void winningsCountUpBiggestDigitFirst() throws Exception {
		p.put("money", 0, 0);
		setAll(p.game, "pendingPrize", 250, "pendingReward", 40);
		// powerOfTen(3) gives the first step of the count-up.
		p.set("scoreStep", p.call("powerOfTen", 3));
		List<Integer> steps = new ArrayList<Integer>();
		// Fifty calls are a bound. The loop ends as soon as both sums are used up, counting only
		// the calls that changed the money.
		for (int i = 0; i < 50 && (p.num("pendingPrize") > 0 || p.num("pendingReward") > 0); i++) {
			int before = (Integer) p.at("money", 0);
			p.call("countWinnings");
			if ((Integer) p.at("money", 0) != before) steps.add((Integer) p.at("money", 0) - before);
		}
		// 250 + 40 ends as 290 in eleven changes, the first of them 100.
		assertEquals(290, p.at("money", 0));
		assertEquals(0, p.num("pendingReward"));
		assertEquals(Integer.valueOf(100), steps.get(0));
		assertEquals(11, steps.size());
	}

	@Test
	public void recordsKeepTheFastestLapAndRaceAndSkipALostRace() throws Exception {
		p.set("selectedTrack", 1);
		p.put("recordValues", 0L, 1, 0);
		p.put("recordValues", 0L, 1, 1);
		// A zero record shows as dashes.
		assertEquals("--:--:---", p.call("formatBest", 1, 0));
		long[] times = (long[]) p.get("raceTimes");
		times[0] = 30000;
		times[1] = 28000;
		times[2] = 29000;
		// Laps of 30000, 28000 and 29000 set the best lap to 28000 and the best total to their
		// sum, 87000, held by the current slot's name.
		p.call("recordTime");
		assertTrue(p.is("newBestLap") && p.is("newBestTotal"));
		assertEquals(28000L, p.at("recordValues", 1, 0));
		assertEquals(87000L, p.at("recordValues", 1, 1));
		assertEquals(p.at("playerNames", p.num("playerIndex")), p.call("bestHolder", 1, 0));
		assertEquals("0:28:000", p.call("formatBest", 1, 0));

		// Laps of 31000 and 32000, with the third still 29000, total 92000 and beat neither
		// record.
		times[0] = 31000;
		times[1] = 32000;
		p.call("recordTime");
		assertFalse(p.is("newBestLap") || p.is("newBestTotal"));
		// A first lap of -1 marks a race not finished, and recordTime then leaves the records
		// alone.
		times[0] = -1;
		p.call("recordTime");
		assertEquals(28000L, p.at("recordValues", 1, 0));
	}

	@Test
	public void timesShowMinutesSecondsAndMilliseconds() throws Exception {
		// 83456 ms splits into 1 minute, 23 seconds and 456 ms. Seconds are padded to two digits
		// and milliseconds to three.
		assertEquals("1:23:456", p.call("formatTime", 83456L));
		assertEquals("0:05:007", p.call("formatTime", 5007L));
		assertEquals(p.at("texts", 77), p.call("formatTime", -1L));
		// The results screen measures a lap not run with fixed digits on and moves it 34 px right,
		// which right-aligns it in its box only where that measure is its drawn width.
		Phone.set(font, "fixedDigits", true);
		Object fixed = Phone.callOn(font, "getStringWidth", p.at("texts", 77));
		Phone.set(font, "fixedDigits", false);
		assertEquals(Phone.callOn(font, "getStringWidth", p.at("texts", 77)), fixed);
	}

	@Test
	public void theSaveLayoutRoundTripsSlotsSettingsAndRecords() throws Exception {
		Object app = p.get("app");
		// Every slot gets different values, and trackPlaces gets (i + t) % 5 - 1, which runs from
		// -1 to 3, so a field read from the wrong slot or track would show.
		String[] names = { "ABC", "DEF", "---" };
		int[] money = { 1, 22222, 333 };
		byte[] gears = { 1, 2, 0, 2, 3 };
		p.set("playerIndex", 1);
		p.set("reverseSteering", true);
		p.set("musicOn", false);
		for (int i = 0; i < 3; i++) {
			p.put("playerNames", names[i], i);
			p.put("money", money[i], i);
			p.put("levelProgress", i + 4, i);
			for (int t = 0; t < 12; t++) p.put("trackPlaces", (i + t) % 5 - 1, i, t);
		}
		// Only the current slot, 1, has its gear levels saved from the player's car.
		System.arraycopy(gears, 0, Phone.of(car(0), "gearLevels"), 0, 5);
		p.put("recordValues", 61234L, 11, 1);
		p.put("recordNames", "ZZZ", 11, 1);
		assertEquals(true, Phone.callOn(app, "save"));

		// Everything saved is spoiled in memory before loading, so each check below has to come
		// from the store.
		p.set("reverseSteering", false);
		p.set("musicOn", true);
		for (int i = 0; i < 3; i++) {
			p.put("playerNames", "?", i);
			p.put("money", 0, i);
			p.put("levelProgress", 0, i);
			p.put("trackPlaces", 9, i, 11);
		}
		System.arraycopy(new byte[5], 0, Phone.of(car(0), "gearLevels"), 0, 5);
		p.put("recordValues", 0L, 11, 1);
		p.put("recordNames", "?", 11, 1);
		// Loading slot 1 also brings back every slot's name, money, levelProgress and track
		// places, as well as the settings and the records.
		assertEquals(true, Phone.callOn(app, "load", 1));

		assertTrue(p.is("reverseSteering"));
		assertFalse(p.is("musicOn"));
		assertArrayEquals(names, (String[]) p.get("playerNames"));
		assertArrayEquals(money, (int[]) p.get("money"));
		for (int i = 0; i < 3; i++) {
			assertEquals((byte) (i + 4), p.at("levelProgress", i));
			for (int t = 0; t < 12; t++) assertEquals((byte) ((i + t) % 5 - 1), p.at("trackPlaces", i, t));
		}
		assertArrayEquals(gears, (byte[]) Phone.of(car(0), "gearLevels"));
		assertEquals(61234L, p.at("recordValues", 11, 1));
		assertEquals("ZZZ", p.at("recordNames", 11, 1));
		// loadStore succeeds for the store named SAVE and returns false for a store that does not
		// exist.
		assertEquals(true, Phone.callOn(app, "loadStore", "SAVE"));
		assertEquals(false, Phone.callOn(app, "loadStore", "NONE"));
	}

	@Test
	public void theSquareRootFollowsTheRealOne() throws Exception {
		Class<?> game = p.game.getClass();
		for (int k = 0; k < 16; k++) assertEquals(k, Phone.callOn(game, "sqrt", k * k));
		// x grows by about 2% a step, so the whole int range is covered in a few hundred calls.
		// The allowed error is 1 + sqrt(x)/16, for example 7.25 at x = 10000.
		for (long x = 0; x < Integer.MAX_VALUE; x += x / 50 + 1) {
			int root = (Integer) Phone.callOn(game, "sqrt", (int) x);
			assertTrue(x + " gives " + root, Math.abs(root - Math.sqrt(x)) <= 1 + Math.sqrt(x) / 16);
		}
		// A negative input returns -1.
		assertEquals(-1, Phone.callOn(game, "sqrt", -5));
	}

	static boolean meet(int... xy) throws Exception {
		// The varargs ints are boxed one by one, because callOn passes the array as the method's
		// eight arguments.
		Object[] args = new Object[8];
		for (int i = 0; i < 8; i++) args[i] = xy[i];
		return (Boolean) Phone.callOn(p.game.getClass(), "segmentsIntersect", args);
	}

	@Test
	public void segmentsMeetWhenTheyCrossOrTouchAndNotWhenApart() throws Exception {
		// Crossing, meeting end to end and overlapping on one line all count. Parallel segments,
		// collinear segments 1 apart, and segments whose lines cross at (5, 5) outside the second
		// segment do not.
		assertTrue(meet(0, 0, 10, 10, 0, 10, 10, 0));
		assertTrue(meet(0, 0, 10, 0, 10, 0, 10, 10));
		assertTrue(meet(0, 0, 10, 0, 5, 0, 15, 0));
		assertFalse(meet(0, 0, 10, 0, 0, 5, 10, 5));
		assertFalse(meet(0, 0, 10, 0, 11, 0, 20, 0));
		assertFalse(meet(0, 0, 10, 10, 6, 4, 20, -10));
	}

	@Test
	public void carsThatTouchArePushedApartOnlyOnTheSameLevel() throws Exception {
		Object a = car(0), b = car(1);
		// Both cars are cleared of turning, impulses and pausing, so velX and the positions are
		// the only inputs to the collision.
		for (Object c : new Object[] { a, b }) setAll(c, "heading", 0, "velY", 0, "impulseX", 0, "impulseY", 0, "turnTimer", 0, "sector", false, "paused", false);
		place(a, 200, 100);
		place(b, 210, 100);
		Phone.set(a, "velX", 600);
		Phone.set(b, "velX", 0);
		// Cars 10 px apart but with different sector flags are not touched.
		Phone.set(b, "sector", true);
		p.call("checkCollisions");
		assertEquals(200 << 7, Phone.numOf(a, "posX"));

		// On the same level, the overlap pushes the cars apart, slows car 0 and passes an impulse
		// to car 1.
		Phone.set(b, "sector", false);
		p.call("checkCollisions");
		assertTrue(Phone.numOf(a, "posX") < 200 << 7);
		assertTrue(Phone.numOf(b, "posX") > 210 << 7);
		assertTrue(Phone.numOf(a, "velX") < 600);
		assertTrue(Phone.numOf(b, "impulseX") > 0);

		// At 100 px apart nothing happens and car 0 keeps its 600.
		place(b, 300, 100);
		Phone.set(a, "velX", 600);
		p.call("checkCollisions");
		assertEquals(600, Phone.numOf(a, "velX"));
	}

	/** The first zone of a kind, as the track's objects stand. */
	static Object zone(int type) throws Exception {
		for (int i = 0; i < p.num("zoneCount"); i++) {
			Object z = p.at("zones", i);
			int t = Phone.numOf(z, "type");
			// Asking for 55 matches the first zone of any type from 55 to 59.
			if (t == type || type == 55 && t > 54 && t < 60) return z;
		}
		throw new AssertionError("no zone of type " + type);
	}

	static int index(Object zone) throws Exception {
		// The zone's level field indexes objectSprites.
		return Phone.numOf(zone, "level");
	}

	static Object reach(Object car, Object zone, int velX) throws Exception {
		// The car is stopped except for velX, facing heading 0 with no boost or turn running, and
		// set 3 px inside the zone's origin. The call returns what checkObstacles returns.
		setAll(car, "heading", 0, "velX", velX, "velY", 0, "impulseX", 0, "impulseY", 0, "turnTimer", 0, "turnPhase", 0, "boostTimer", 0);
		place(car, Phone.numOf(zone, "originX") + 3, Phone.numOf(zone, "originY") + 3);
		return Phone.callOn(car, "checkObstacles");
	}

	@Test
	public void trackObjectsActOnTheCarsThatReachThem() throws Exception {
		Object player = car(0), rival = car(1);
		int reward = p.num("pendingReward");
		Object coin = zone(53);
		// Zone 53 adds rewardTable[selectedTrack] to the reward, goes inactive and hides its
		// sprite. A second visit then returns false.
		assertEquals(true, reach(player, coin, 0));
		assertEquals(reward + ((short[]) p.get("rewardTable"))[p.num("selectedTrack")], p.num("pendingReward"));
		assertEquals(0, Phone.numOf(coin, "active"));
		assertFalse((Boolean) Phone.of(p.at("objectSprites", index(coin)), "visible"));
		assertEquals(false, reach(player, coin, 0));

		// At 800, zone 50 leaves velX at 613, zone 55 drops it below 400, and zone 51 starts a
		// turn in phase 1.
		reach(player, zone(50), 800);
		assertEquals(613, Phone.numOf(player, "velX"));
		reach(player, zone(55), 800);
		assertTrue(Phone.numOf(player, "velX") < 400);
		reach(player, zone(51), 800);
		assertTrue(Phone.numOf(player, "turnTimer") > 0);
		assertEquals(1, Phone.numOf(player, "turnPhase"));
		Object block = zone(68);
		// Zone 68 stops the car and pushes it back with an impulse of -200.
		reach(player, block, 800);
		assertEquals(-200, Phone.numOf(player, "impulseX"));
		assertEquals(0, Phone.numOf(player, "velX"));

		Object barrier = zone(54);
		// Zone 54 is passed with updateHit(0) but hit with updateHit(1), which slows the car,
		// takes the zone out and sets effect slot 3.
		p.call("updateHit", 0);
		assertEquals(false, reach(player, barrier, 800));
		p.call("updateHit", 1);
		assertEquals(true, reach(player, barrier, 800));
		assertTrue(Phone.numOf(player, "velX") < 400);
		assertEquals(0, Phone.numOf(barrier, "active"));
		assertNotEquals(-1, ((int[]) p.get("effectX"))[3]);

		Object pad = zone(52);
		Phone.set(player, "boostCount", 1);
		// A car standing on zone 52 with a boost gets no boostTimer.
		reach(player, pad, 0);
		assertEquals(0, Phone.numOf(player, "boostTimer"));
		p.set("elapsedTime", 200L);
		setAll(rival, "boostCount", 1, "bumpCooldown", 0);
		// The rival is sent onto the pad up to 30 times, and the test needs a visit that sets its
		// boostTimer to 15.
		for (int i = 0; i < 30 && Phone.numOf(rival, "boostTimer") == 0; i++) reach(rival, pad, 0);
		assertEquals(15, Phone.numOf(rival, "boostTimer"));
	}

	@Test
	public void tyreMarksStartAtTheRearWheelsAndALongDriftDrawsWithoutThrowing() throws Exception {
		Object player = car(0);
		int[] headings = { 0, 4, 8, 12 };
		int[][] behind = { { -1, 0 }, { 0, -1 }, { 1, 0 }, { 0, 1 } };
		for (int k = 0; k < 4; k++) {
			setAll(player, "heading", headings[k], "turnTimer", 0, "boostTimer", 1, "trailIndex", -1, "trailCount", 0);
			place(player, 200, 200);
			Phone.callOn(player, "recordTrail");
			// The two wheels' sum minus twice 200 is twice the midpoint's offset. At heading 0 it
			// is -20, so the marks start 10 px behind the centre.
			int x = ((short[]) Phone.of(player, "trailX1"))[0] + ((short[]) Phone.of(player, "trailX2"))[0] - 400;
			int y = ((short[]) Phone.of(player, "trailY1"))[0] + ((short[]) Phone.of(player, "trailY2"))[0] - 400;
			assertEquals("heading " + headings[k], behind[k][0] * 20, x);
			assertEquals("heading " + headings[k], behind[k][1] * 20, y);
		}
		// After 40 more records the write index has wrapped round to 10, and drawing that full
		// trail must not throw.
		for (int i = 0; i < 40; i++) Phone.callOn(player, "recordTrail");
		assertEquals(10, Phone.numOf(player, "trailIndex"));
		p.call("drawTrails", javax.microedition.lcdui.Image.createImage(128, 128).getGraphics());
	}

	@Test
	public void aBoostCutShortByACornerOrAHitGivesBackItsDrag() throws Exception {
		Object player = car(0);
		int drag = ((short[]) Phone.of(player, "tuning"))[2];
		for (String cut : new String[] { "turnAtCorner", "brakeFor" }) {
			// useItem doubles drag, capped at 16. Turning at a corner and braking both have to
			// restore the drag the boost began from.
			setAll(player, "drag", drag, "boostCount", 1, "boostTimer", 0, "turnPhase", 0);
			Phone.callOn(player, "useItem");
			assertEquals(Math.min(drag * 2, 16), Phone.numOf(player, "drag"));
			if (cut.equals("brakeFor")) Phone.callOn(player, cut, 10);
			else Phone.callOn(player, cut);
			assertEquals(cut, drag, Phone.numOf(player, "drag"));
		}
	}

	@Test
	public void emptyCellsAreLeftOutOfTheMinimapAndTheCachedMap() throws Exception {
		byte[][] cells = (byte[][]) p.get("trackCells");
		byte kept = cells[0][0];
		// Cell (0, 0) is emptied only while the minimap is built and is put back even on failure,
		// so the other tests see the track as it was.
		cells[0][0] = 0;
		try {
			p.call("buildMinimap");
		} finally {
			cells[0][0] = kept;
		}
		int[] pixel = new int[1];
		((Image) p.get("minimap")).getRGB(pixel, 0, 1, 0, 0, 1, 1);
		// The emptied cell leaves the minimap's top-left pixel black.
		assertEquals(0, pixel[0] & 0xFFFFFF);

		Image[] tiles = (Image[]) p.get("tileImages");
		// A two-cell map of 0 and 1: its cache must show tiles[0] under the cell holding 1,
		// compared one pixel inside that second cell.
		Object map = p.type("TileMap").getConstructor(int.class, int.class, Image[].class, byte[][].class, int.class, int.class,
				boolean.class).newInstance(2, 1, tiles, new byte[][] { { 0, 1 } }, 128, 128, true);
		int w = tiles[0].getWidth();
		int[] drawn = new int[1], tile = new int[1];
		((Image) Phone.of(map, "cacheImage")).getRGB(drawn, 0, 1, w + 1, 1, 1, 1);
		tiles[0].getRGB(tile, 0, 1, 1, 1, 1, 1);
		assertEquals(tile[0], drawn[0]);
	}

	@Test
	public void resourcesAreReadWholeFromAStreamThatGivesAByteAtATime() throws Exception {
		BufferedImage picture = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(picture, "png", png);
		byte[] image = png.toByteArray();
		// The PNG is split after 33 bytes and written as two length-prefixed pieces after the
		// value 1, so readImages has to join them.
		int header = 33;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Two blocks go first, 3 bytes and then 2, so skipBlocks(1) has to pass the first one and
		// readByteArray must return 5, 6.
		out.writeInt(3);
		out.write(new byte[] { 9, 9, 9 });
		out.writeInt(2);
		out.write(new byte[] { 5, 6 });
		out.writeInt(1);
		out.writeInt(header);
		out.write(image, 0, header);
		out.writeInt(image.length);
		out.write(image, header, image.length - header);
		// Each read and skip moves at most one byte, so a reader that takes one read as the whole
		// block gets short data.
		InputStream slow = new ByteArrayInputStream(bytes.toByteArray()) {
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 1));
			}

			public synchronized long skip(long n) {
				return super.skip(Math.min(n, 1));
			}
		};
		Constructor<?> open = p.type("ResourceReader").getDeclaredConstructor(InputStream.class);
		open.setAccessible(true);
		Object reader = open.newInstance(slow);
		Phone.callOn(reader, "skipBlocks", 1);
		assertArrayEquals(new byte[] { 5, 6 }, (byte[]) Phone.callOn(reader, "readByteArray"));
		assertEquals(3, ((Image[]) Phone.callOn(reader, "readImages"))[0].getWidth());
	}

	@Test
	public void theMemoryErrorScreenShowsItsText() throws Exception {
		Image screen = Image.createImage(128, 128);
		// storeReady is cleared only for this paint and restored in finally, so the later tests
		// still see a ready store.
		p.set("storeReady", false);
		try {
			p.call("paint", screen.getGraphics());
		} finally {
			p.set("storeReady", true);
		}
		int[] pixels = new int[128 * 128];
		screen.getRGB(pixels, 0, 128, 0, 0, 128, 128);
		boolean text = false;
		// Any pixel that is not black counts as drawn text.
		for (int px : pixels) text |= (px & 0xFFFFFF) != 0;
		assertTrue(text);
	}

	@Test
	public void reverseSteeringTurnsTheShorterWayAndNotRoundFromBehind() throws Exception {
		Object player = car(0);
		p.set("keyPending", 1);
		// Each case gives the current heading, the target and the expected turn. From 2, target 12
		// is 6 steps left against 10 right, so the car turns left. From 14 to 2 is 4 steps right.
		// 2 and 10 are 8 apart, directly behind, so neither flag is set.
		int[][] cases = { { 2, 12, -1 }, { 14, 2, 1 }, { 2, 10, 0 } };
		for (int[] c : cases) {
			setAll(player, "heading", c[0], "steerTimer", 0, "turnLeft", false, "turnRight", false, "drifting", true);
			p.call("steerCar", c[1]);
			assertEquals(c[2] < 0, Phone.of(player, "turnLeft"));
			assertEquals(c[2] > 0, Phone.of(player, "turnRight"));
		}
		// steerCar also clears drifting.
		assertFalse((Boolean) Phone.of(player, "drifting"));
		p.set("keyPending", 0);
	}

	@Test
	public void menusScrollAThreeRowWindow() throws Exception {
		// A new picker is built so that the game's own menus are left alone.
		Object menu = p.type("OptionPicker").getConstructor(short.class, short.class, p.type("BitmapFont"), int.class)
				.newInstance((short) 128, (short) 128, font, 0);
		String[] items = new String[12];
		for (int i = 0; i < 12; i++) items[i] = "ITEM " + i;
		Phone.callOn(menu, "setItems", "TITLE", items);
		// Six moves down select row 5, and the three-row window starts at row 3 so that row 5 is
		// its last row.
		for (int i = 0; i < 6; i++) Phone.callOn(menu, "selectNext");
		assertEquals(5, Phone.numOf(menu, "selectedIndex"));
		assertEquals(3, Phone.numOf(menu, "firstVisible"));
		assertEquals("ITEM 5", Phone.callOn(menu, "getSelectedText"));
		assertEquals("ITEM 11", ((String[]) Phone.of(menu, "values"))[5]);
		// Moving up to row 2 pulls the window's top to row 2, and from there it follows back to 0.
		for (int i = 0; i < 3; i++) Phone.callOn(menu, "selectPrevious");
		assertEquals(2, Phone.numOf(menu, "firstVisible"));
		for (int i = 0; i < 3; i++) Phone.callOn(menu, "selectPrevious");
		assertEquals(0, Phone.numOf(menu, "selectedIndex"));
		assertEquals(0, Phone.numOf(menu, "firstVisible"));
	}

	static Object panel(String text, int height) throws Exception {
		// Panels are 62 px wide, with a height given by the test, and use the game's big font.
		return p.type("TextPanel").getConstructor(String.class, javax.microedition.lcdui.Image[].class, int.class, int.class,
				p.type("BitmapFont")).newInstance(text, null, 62, height, font);
	}

	@Test
	public void textPagesBreakByHeightAndAtPageMarksAndScrollWithinThem() throws Exception {
		// pageIndex stops at pageCount, so pageCount is the last page's index. A count of 1 here
		// means two pages, split at the page mark.
		Object marked = panel("ONE\\pTWO", 100);
		assertEquals(1, Phone.numOf(marked, "pageCount"));
		Object panel = panel("A RACE OVER THREE LAPS AGAINST FIVE RIVALS FOR CASH AND TRACKS", 16);
		int pages = Phone.numOf(panel, "pageCount");
		assertTrue(pages >= 2);
		// Scrolling with 2 moves forward and with 1 moves back. Extra scrolls stop at each end.
		for (int i = 0; i < pages + 2; i++) Phone.callOn(panel, "scroll", 2);
		assertEquals(pages, Phone.numOf(panel, "pageIndex"));
		for (int i = 0; i < pages + 2; i++) Phone.callOn(panel, "scroll", 1);
		assertEquals(0, Phone.numOf(panel, "pageIndex"));
	}

	@Test
	public void wrappingKeepsLinesWithinTheWidthAndBreaksAtNewlinesAndDirectives() throws Exception {
		String text = "THE QUICK BROWN FOX JUMPS OVER THE LAZY DOG";
		String[] lines = (String[]) Phone.callOn(font, "wrap", text, 50);
		assertTrue(lines.length > 1);
		for (String line : lines) assertTrue(line, (Integer) Phone.callOn(font, "getStringWidth", line) <= 50);
		// Lines break only at spaces, so joining them with spaces rebuilds the text.
		assertEquals(text, String.join(" ", lines));
		assertArrayEquals(new String[] { "AB", "CD" }, (String[]) Phone.callOn(font, "wrap", "AB\nCD", 100));
		// The directive \c stays on a line of its own, ahead of the text that follows it.
		assertArrayEquals(new String[] { "\\c", "AB" }, (String[]) Phone.callOn(font, "wrap", "\\cAB", 100));
	}
}

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the TFATF MIDlet in MicroEmulator, headless on the 128x128 screen the game is drawn for,
 * with the record store in memory, and drives its Game canvas with the phone's key codes. The
 * game's classes come from MicroEmulator's class loader, so everything is reached by reflection.
 */
class Phone {
	static final int OK = -6, BACK = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = 53;
	static final int FRAME = 60;

	final MIDlet midlet;
	final Object game;
	/** The screens (Game.state) the start went through, each once. */
	final List<Object> statesSeen = new ArrayList<Object>();

	private static MIDlet last;

	private Phone(MIDlet midlet, Object game) {
		this.midlet = midlet;
		this.game = game;
	}

	/** A fresh MIDlet, waited for until its main menu shows. */
	static Phone start() throws Exception {
		Headless.main(new String[] { "--resizableDevice", "128", "128", "TFATF" });
		MIDlet m = null;
		for (long end = System.currentTimeMillis() + 20000; m == null || m == last
				|| !m.getClass().getName().equals("TFATF"); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("the MIDlet did not start");
			m = MIDletBridge.getCurrentMIDlet();
		}
		last = m;
		long end = System.currentTimeMillis() + 30000;
		Object canvas = null;
		for (; canvas == null; Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("the game's canvas was never shown");
			canvas = Display.getDisplay(m).getCurrent();
		}
		Phone phone = new Phone(m, canvas);
		for (; !phone.is("showMainMenu"); Thread.sleep(20)) {
			Object state = phone.get("state");
			if (!phone.statesSeen.contains(state)) phone.statesSeen.add(state);
			if (System.currentTimeMillis() > end) throw new AssertionError("no main menu, state " + state);
		}
		phone.frames(2);
		return phone;
	}

	Class<?> type(String name) throws Exception {
		return Class.forName(name, true, game.getClass().getClassLoader());
	}

	Object get(String field) throws Exception {
		return of(game, field);
	}

	boolean is(String field) throws Exception {
		return (Boolean) get(field);
	}

	int num(String field) throws Exception {
		return ((Number) get(field)).intValue();
	}

	void set(String field, Object value) throws Exception {
		set(game, field, value);
	}

	static Object of(Object owner, String field) throws Exception {
		return field(owner, field).get(owner instanceof Class ? null : owner);
	}

	static int numOf(Object owner, String field) throws Exception {
		return ((Number) of(owner, field)).intValue();
	}

	static void set(Object owner, String field, Object value) throws Exception {
		Field f = field(owner, field);
		Class<?> t = f.getType();
		if (value instanceof Integer && t == byte.class) value = (byte) (int) (Integer) value;
		if (value instanceof Integer && t == short.class) value = (short) (int) (Integer) value;
		if (value instanceof Integer && t == long.class) value = (long) (int) (Integer) value;
		f.set(owner instanceof Class ? null : owner, value);
	}

	private static Field field(Object owner, String name) throws Exception {
		Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
		for (; c != null; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.getName().equals(name)) {
					f.setAccessible(true);
					return f;
				}
			}
		}
		throw new NoSuchFieldException(name);
	}

	Object call(String method, Object... args) throws Exception {
		return callOn(game, method, args);
	}

	static Object callOn(Object owner, String method, Object... args) throws Exception {
		Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
		for (Method m : c.getMethods()) {
			if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
				return m.invoke(owner instanceof Class ? null : owner, args);
			}
		}
		throw new NoSuchMethodException(method);
	}

	/** Element i of an array field, or of a row of it: at("money", 0), at("trackPlaces", 0, 3). */
	Object at(String field, int... index) throws Exception {
		Object a = get(field);
		for (int i : index) a = Array.get(a, i);
		return a;
	}

	void put(String field, Object value, int... index) throws Exception {
		Object a = get(field);
		for (int i = 0; i < index.length - 1; i++) a = Array.get(a, index[i]);
		Class<?> t = a.getClass().getComponentType();
		if (t == byte.class) value = (byte) (int) (Integer) value;
		if (t == short.class) value = (short) (int) (Integer) value;
		Array.set(a, index[index.length - 1], value);
	}

	Object car(int i) throws Exception {
		return at("cars", i);
	}

	/** A press and release, as a person's: the game takes the key on its next frame. */
	void press(int key) throws Exception {
		keyDown(key);
		for (long end = System.currentTimeMillis() + 2000; num("keyPending") != 0
				&& System.currentTimeMillis() < end;) Thread.sleep(10);
		keyUp(key);
		frames(2);
	}

	void press(int key, int times) throws Exception {
		for (int i = 0; i < times; i++) press(key);
	}

	void keyDown(int key) throws Exception {
		call("keyPressed", key);
	}

	void keyUp(int key) throws Exception {
		call("keyReleased", key);
	}

	void frames(int n) throws InterruptedException {
		Thread.sleep(n * FRAME);
	}

	static void waitFor(String what, Callable<Boolean> done, long ms) throws Exception {
		for (long end = System.currentTimeMillis() + ms; !done.call(); Thread.sleep(10)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
		}
	}

	/** New game in slot 1 with the name AAA, arriving in the career menu. */
	void newCareer() throws Exception {
		press(OK);
		press(OK);
		press(OK);
		waitFor("the career menu", () -> num("state") == 18, 2000);
	}

	/** From the career menu, a race on the selected track, waited for until the cars may drive. */
	void startRace(int shopItem) throws Exception {
		press(DOWN, shopItem);
		press(OK);
		press(OK);
		waitFor("the start", () -> num("state") == 12 && num("racePhase") == 35, 5000);
	}
}

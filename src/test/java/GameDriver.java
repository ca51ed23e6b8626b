import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;

/**
 * Runs GameMIDlet in MicroEmulator's Headless host, as a player would start it, and reaches the
 * game's classes through the MIDlet's own class loader (the emulator loads the MIDlet with its
 * instrumenting loader, which serves the game's resources).
 */
public final class GameDriver
{
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	static Object midlet;
	static Class screen;

	static void start() throws Exception
	{
		final String[] args = { "--rms", "memory", "--appclasspath", new File("target/classes").getAbsolutePath(),
				"--device", "org/microemu/device/large/device.xml", "GameMIDlet" };
		Thread host = new Thread() {
			public void run() {
				org.microemu.app.Headless.main(args);
			}
		};
		host.setDaemon(true);
		host.start();
		for (int i = 0; i < 200 && (midlet = MIDletBridge.getCurrentMIDlet()) == null; i++)
			Thread.sleep(50);
		screen = midlet.getClass().getClassLoader().loadClass("GameScreen");
		waitUntil("gameState", 0);
	}

	static Field field(Class c, String name) throws Exception
	{
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object get(String name) throws Exception
	{
		return field(screen, name).get(null);
	}

	static int num(String name) throws Exception
	{
		return ((Number) get(name)).intValue();
	}

	static boolean flag(String name) throws Exception
	{
		return ((Boolean) get(name)).booleanValue();
	}

	static void set(String name, Object value) throws Exception
	{
		field(screen, name).set(null, value);
	}

	static Class type(String className) throws Exception
	{
		return screen.getClassLoader().loadClass(className);
	}

	/** Calls a GameScreen method (or a static of another game class, "Class.method") by name and arity. */
	static Object call(String name, Object[] args) throws Exception
	{
		Class c = screen;
		Object target = null;
		int dot = name.indexOf('.');
		if (dot > 0) {
			c = type(name.substring(0, dot));
			name = name.substring(dot + 1);
		}
		if (name.startsWith("key") || name.startsWith("pointer"))
			target = field(type("GameMIDlet"), "canvas").get(null);
		if (name.endsWith("App"))
			target = midlet;
		for (Method m : c.getDeclaredMethods())
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(target, args);
			}
		throw new NoSuchMethodException(name);
	}

	static Object call(String name) throws Exception
	{
		return call(name, new Object[0]);
	}

	/** Holds the game loop still (as pauseApp does), runs the change, and lets it go on. */
	static void paused(Runnable change) throws Exception
	{
		call("pause");
		Thread.sleep(200);
		change.run();
		call("resume");
	}

	static void frames(int n) throws Exception
	{
		int end = num("frameCount") + n;
		for (int i = 0; i < n * 20 && num("frameCount") < end; i++)
			poll();
	}

	/** The game states passed through, in order. */
	static java.util.Vector states = new java.util.Vector();

	static void poll() throws Exception
	{
		Integer state = new Integer(num("gameState"));
		if (states.isEmpty() || !states.lastElement().equals(state))
			states.addElement(state);
		Thread.sleep(20);
	}

	static void press(int keyCode) throws Exception
	{
		call("keyPressed", new Object[] { new Integer(keyCode) });
		frames(2);
		call("keyReleased", new Object[] { new Integer(keyCode) });
		frames(2);
	}

	static void hold(int keyCode, int frameCount) throws Exception
	{
		call("keyPressed", new Object[] { new Integer(keyCode) });
		frames(frameCount);
		call("keyReleased", new Object[] { new Integer(keyCode) });
		frames(1);
	}

	static void tap(int x, int y) throws Exception
	{
		call("pointerPressed", new Object[] { new Integer(x), new Integer(y) });
		frames(2);
		call("pointerReleased", new Object[] { new Integer(x), new Integer(y) });
		frames(2);
	}

	static void waitUntil(String field, int value) throws Exception
	{
		for (int i = 0; i < 500 && num(field) != value; i++)
			poll();
	}

	/** From the splash to the main menu, as a player gets there. */
	static void toMainMenu() throws Exception
	{
		waitUntil("gameState", 1);
		frames(3);
		press('5');
		waitUntil("gameState", 2);
		frames(14);
	}

	/** New game from the main menu: story panels, stage loading, then play. */
	static void toPlay() throws Exception
	{
		press(FIRE);
		toPlayFromPanels();
	}

	static void toPlayFromPanels() throws Exception
	{
		waitUntil("gameState", 19);
		frames(20);
		press(FIRE);
		waitUntil("gameState", 9);
		finishLoading();
	}

	/** Waits for the stage loading (state 9) to finish, then any key starts play. */
	static void finishLoading() throws Exception
	{
		frames(3);
		for (int i = 0; i < 500 && !flag("inMenu2"); i++)
			Thread.sleep(20);
		press('5');
		waitUntil("gameState", 8);
		frames(10);
	}

	/** Moves a menu cursor (cycleIndex) down to the given item. */
	static void select(int index) throws Exception
	{
		for (int i = 0; i < 10 && num("cycleIndex") != index; i++)
			press(DOWN);
	}

	/** Pause menu, "main menu", yes: back on the main menu. */
	static void quitToMainMenu() throws Exception
	{
		press(LEFT_SOFT);
		select(4);
		press(FIRE);
		press(LEFT_SOFT);
		waitUntil("gameState", 2);
		frames(14);
	}

	static Object hero() throws Exception
	{
		return get("hero");
	}

	static int of(Object actor, String name) throws Exception
	{
		return ((Number) field(actor.getClass(), name).get(actor)).intValue();
	}

	static void put(Object actor, String name, int value) throws Exception
	{
		Field f = field(actor.getClass(), name);
		if (f.getType() == boolean.class)
			f.setBoolean(actor, value != 0);
		else
			f.setInt(actor, value);
	}

	/** The first listed actor of this type, or null. */
	static Object actor(int type) throws Exception
	{
		Object[] list = (Object[]) get("enemies");
		for (int i = 0; i < list.length; i++)
			if (list[i] != null && of(list[i], "type") == type)
				return list[i];
		return null;
	}
}

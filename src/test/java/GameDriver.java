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
			Thread.sleep(20);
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
}

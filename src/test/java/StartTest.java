/*
 * Checks the start-up sequence and the helpers the menus use. start() polls gameState every 10 ms,
 * at most 500 times, while it stays 0, and records the highest frameCount it sees as the splash
 * length. The tests then check the title and menu states, the bounds and results of getString, the
 * key bits from keyToBits and how keyPressed cancels directions, and that a full-screen
 * fillRectWithAlpha call throws nothing.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The start: splash, title, main menu; the rules the menus rest on. */
public class StartTest
{
	static int splashFrames;

	@BeforeClass
	public static void start() throws Exception
	{
		GameDriver.start();
		for (int i = 0; i < 500 && GameDriver.num("gameState") == 0; i++) {
			splashFrames = Math.max(splashFrames, GameDriver.num("frameCount"));
			Thread.sleep(10);
		}
	}

	@Test
	public void splashThenTitleThenAnyKeyOpensMenu() throws Exception
	{
		// The range 38 to 40 allows for the 10 ms poll missing the last one or two splash frames.
		assertTrue("the splash lasts 40 frames: " + splashFrames, splashFrames >= 38 && splashFrames <= 40);
		assertEquals(1, GameDriver.num("gameState"));
		assertEquals("the title follows the splash", 0, GameDriver.num("previousState"));
		// Any key opens the menu from the title, and '9' is the key used here.
		GameDriver.press('9');
		GameDriver.waitUntil("gameState", 2);
		assertEquals(2, GameDriver.num("gameState"));
		assertNotNull("the menu sprite is loaded again after unloadAll", ((Object[]) GameDriver.get("sprites"))[52]);
	}

	@Test
	public void getStringChecksGroupAndIndexAndSplitsAtEquals() throws Exception
	{
		Object[] a = { new Integer(0), new Integer(1) };
		String newGame = (String) GameDriver.call("getString", a);
		assertTrue(newGame.length() > 0 && newGame.indexOf('=') < 0);
		// An index out of range on either side, or an unknown group such as 13, returns an empty
		// string, but entry 29 returns null.
		assertEquals("", GameDriver.call("getString", new Object[] { new Integer(0), new Integer(9999) }));
		assertEquals("", GameDriver.call("getString", new Object[] { new Integer(0), new Integer(-1) }));
		assertEquals("", GameDriver.call("getString", new Object[] { new Integer(13), new Integer(0) }));
		assertNull("entry 29 is dropped after the #SK substitution", GameDriver.call("getString", new Object[] { new Integer(0), new Integer(29) }));
		// None of the dropIds entries may still contain "#SK" after substitution.
		int[] withSkill = (int[]) GameDriver.get("dropIds");
		for (int i = 0; i < withSkill.length; i++) {
			String s = (String) GameDriver.call("getString", new Object[] { new Integer(0), new Integer(withSkill[i]) });
			assertTrue(s, s.indexOf("#SK") < 0);
		}
	}

	@Test
	public void keyBitsAndDirectionCancelling() throws Exception
	{
		// 262144 is 1 << 18, 131072 is 1 << 17, '5' gives 1 << 5 = 32, and 'A' has no bit.
		assertEquals(262144, GameDriver.call("keyToBits", new Object[] { new Integer(-6) }));
		assertEquals(131072, GameDriver.call("keyToBits", new Object[] { new Integer(-7) }));
		assertEquals(32, GameDriver.call("keyToBits", new Object[] { new Integer('5') }));
		assertEquals(0, GameDriver.call("keyToBits", new Object[] { new Integer('A') }));
		GameDriver.paused(new Runnable() {
			public void run() {
				try {
					// clearKeys runs before and after so held bits do not leak into the asserts or
					// into later tests.
					GameDriver.call("clearKeys");
					GameDriver.call("keyPressed", new Object[] { new Integer('4') });
					GameDriver.call("keyPressed", new Object[] { new Integer('6') });
					// holdTimer holds the key bits: after '4' and then '6' only 64 is left, so the
					// right press removed the left bit.
					assertEquals("right cancels left", 64, GameDriver.num("holdTimer"));
					GameDriver.call("keyPressed", new Object[] { new Integer('5') });
					assertEquals("fire cancels every direction", 32, GameDriver.num("holdTimer"));
					GameDriver.call("clearKeys");
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	@Test
	public void translucentFillOfTheWholeScreenStaysOnIt() throws Exception
	{
		// There is no assert, so the test passes when the fill of 0, 0, 240, 320 throws nothing;
		// fadeAlpha is set back to 0 afterwards.
		GameDriver.paused(new Runnable() {
			public void run() {
				try {
					GameDriver.set("fadeAlpha", new Integer(0x80FF0000));
					GameDriver.call("fillRectWithAlpha", new Object[] { new Integer(0), new Integer(0), new Integer(240), new Integer(320) });
					GameDriver.set("fadeAlpha", new Integer(0));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}
}

/*
 * Starts one session into play, drops the hero's health to 3 and puts him on a walker, then
 * expects the defeat screen (state 12) with health 0. Retry must return to play (state 8) with
 * health restored and the hero back at x 50.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Defeat: the hero's health runs out, the defeat screen shows, retry starts the stage again. */
public class DefeatTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		GameDriver.start();
		GameDriver.toMainMenu();
		GameDriver.toPlay();
	}

	@Test
	public void enemiesTakeAllHealthThenRetry() throws Exception
	{
		final Object walker = GameDriver.actor(1);
		GameDriver.paused(new Runnable() {
			public void run() {
				try {
					// Both writes happen while the loop is held, so no frame runs between lowering
					// the health and moving the hero onto the walker's x.
					GameDriver.set("heroHealth", new Integer(3));
					GameDriver.put(GameDriver.hero(), "posX", GameDriver.of(walker, "posX"));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		GameDriver.waitUntil("gameState", 12);
		assertEquals("the defeat screen", 12, GameDriver.num("gameState"));
		assertEquals(0, GameDriver.num("heroHealth"));
		GameDriver.frames(20);
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.waitUntil("gameState", 8);
		assertEquals("retry", 8, GameDriver.num("gameState"));
		assertTrue("with health again", GameDriver.num("heroHealth") > 0);
		assertEquals(50, GameDriver.of(GameDriver.hero(), "posX"));
	}
}

/*
 * Starts play once and exercises the pause menu (state 14) and the upgrade menu (state 31) on that
 * session. pauseMenuItem waits for play, opens the pause menu with the left soft key, moves the
 * cursor and confirms. Both tests leave play running at their end, so the other test finds state 8
 * in either order.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The pause menu (left soft key in play) and the upgrade menu (right soft key). */
public class PlayMenusTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		GameDriver.start();
		GameDriver.toMainMenu();
		GameDriver.toPlay();
	}

	static void pauseMenuItem(int index) throws Exception
	{
		GameDriver.waitUntil("gameState", 8);
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertEquals(14, GameDriver.num("gameState"));
		GameDriver.select(index);
		GameDriver.press(GameDriver.FIRE);
	}

	@Test
	public void pauseMenuResumesSwitchesSoundShowsHelpRestartsAndQuits() throws Exception
	{
		pauseMenuItem(0);
		assertEquals("resume", 8, GameDriver.num("gameState"));
		// Item 2 toggles the sound without leaving the pause menu, so DOWN then FIRE reaches item
		// 3, help.
		pauseMenuItem(2);
		assertTrue("sound", GameDriver.flag("soundEnabled"));
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		assertEquals("help", 5, GameDriver.num("gameState"));
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals("back to the pause menu", 14, GameDriver.num("gameState"));
		// This second RIGHT_SOFT leaves the pause menu for play, so the next pauseMenuItem call
		// finds state 8.
		GameDriver.press(GameDriver.RIGHT_SOFT);
		// Moving the hero to x 250 first makes the restart visible: after confirming, posX is back
		// at the stage start of 50.
		GameDriver.put(GameDriver.hero(), "posX", 250);
		pauseMenuItem(1);
		assertTrue("restart asks to confirm", GameDriver.flag("confirmPending"));
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.frames(3);
		assertEquals(8, GameDriver.num("gameState"));
		assertEquals("the stage starts over", 50, GameDriver.of(GameDriver.hero(), "posX"));
		pauseMenuItem(4);
		assertTrue("main menu asks to confirm", GameDriver.flag("confirmPending"));
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertEquals(2, GameDriver.num("gameState"));
		GameDriver.toPlay();
	}

	@Test
	public void upgradeMenuSpendsRingsUntilALevelAndRefusesAMaxedOne() throws Exception
	{
		GameDriver.waitUntil("gameState", 8);
		GameDriver.set("ringCount", new Integer(5000));
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals(31, GameDriver.num("gameState"));
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.UP);
		assertEquals("back on the first category", 0, GameDriver.num("cursor"));
		// attack is the live damageIndex array, so attack[0] shows each level as the game raises
		// it without reading the field again.
		int[] attack = (int[]) GameDriver.field(GameDriver.type("Actor"), "damageIndex").get(null);
		for (int level = 1; level <= 3; level++) {
			int rings = GameDriver.num("ringCount");
			GameDriver.call("keyPressed", new Object[] { new Integer(GameDriver.FIRE) });
			// FIRE is held with keyPressed alone and polled five frames at a time, up to 100
			// times, because a held confirm spends rings over many frames until the next level.
			// keyReleased then stops the spending.
			for (int i = 0; i < 100 && attack[0] < level; i++)
				GameDriver.frames(5);
			GameDriver.call("keyReleased", new Object[] { new Integer(GameDriver.FIRE) });
			assertEquals("a held confirm spends rings up to the next level", level, attack[0]);
			int[] costs = (int[]) GameDriver.get("costTable");
			// costTable is indexed by level minus one, so reaching level 1 must cost costs[0],
			// level 2 costs[1], and level 3 costs[2].
			assertEquals("the level's cost is paid", costs[level - 1], rings - GameDriver.num("ringCount"));
			GameDriver.press(GameDriver.FIRE);
		}
		int rings = GameDriver.num("ringCount");
		// After three levels the category is full, so five held frames must show popup 5 and leave
		// the rings unchanged.
		GameDriver.hold(GameDriver.FIRE, 5);
		assertEquals("a maxed category refuses", 5, GameDriver.num("popupText"));
		assertEquals(rings, GameDriver.num("ringCount"));
		GameDriver.press(GameDriver.FIRE);
		final Class actor = GameDriver.type("Actor");
		// The three table writes happen while the loop is held, so the next frames see them
		// together. The assertions then expect canBlock to be set and selectedPower to be 1.
		GameDriver.paused(new Runnable() {
			public void run() {
				try {
					((int[]) GameDriver.field(actor, "damageTable").get(null))[0] = 3;
					((int[]) GameDriver.field(actor, "manaCur").get(null))[0] = 3;
					((int[]) GameDriver.field(actor, "costTable").get(null))[0] = 2;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		GameDriver.frames(3);
		assertTrue("every tier-0 category maxed opens tier 1", GameDriver.field(actor, "canBlock").getBoolean(null));
		assertEquals(1, GameDriver.num("selectedPower"));
		GameDriver.press(GameDriver.FIRE);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals("back returns to play", 8, GameDriver.num("gameState"));
	}
}

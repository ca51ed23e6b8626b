/*
 * Drives one run from the main menu into stage 1 to check the skill pickup, in a fixed order where
 * each step relies on the state the one before left. It gives the player 1000 rings and uses
 * PlayTest.place with the pickup's posX, then checks that canSpecial turns on and which messages
 * show. It then buys category 3 in the upgrade screen, counts the shots the spell casts, clears
 * the stage and returns through the menu. Last, it clears canSpecial by reflection and picks
 * Continue to see whether the skill comes back.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

/** Learning the skill in stage 1: its messages, upgrade category 3, the stronger spell, and Continue keeping it. */
public class SkillTest
{
	/**
	 * SKILL is the actor type of the pickup, and SHOT is the enemy type counted as spell shots.
	 */
	static final int SKILL = 29, SHOT = 39;

	/**
	 * Passes only when coinPhase is 14 and the shown message equals entry index of string group 0.
	 */
	static void assertMessage(int index) throws Exception
	{
		assertEquals(14, GameDriver.num("coinPhase"));
		assertEquals(GameDriver.call("getString", new Object[] { new Integer(0), new Integer(index) }), GameDriver.get("message"));
	}

	@Test
	public void pickupTeachesTheSkillOpensItsUpgradeAndContinueKeepsIt() throws Exception
	{
		GameDriver.start();
		GameDriver.toMainMenu();
		GameDriver.press(GameDriver.FIRE);
		GameDriver.set("nextStage", new Integer(1));
		GameDriver.toPlayFromPanels();
		Field canSpecial = GameDriver.field(GameDriver.type("Actor"), "canSpecial");
		// costTable is a static field, so it is read with a null target; spell[0] is read after
		// the purchase from this same array reference.
		int[] spell = (int[]) GameDriver.field(GameDriver.type("Actor"), "costTable").get(null);
		assertFalse(canSpecial.getBoolean(null));
		// 1000 rings is enough for the 300-ring level, so the purchase leaves exactly 700.
		GameDriver.set("ringCount", new Integer(1000));
		PlayTest.place(GameDriver.of(GameDriver.actor(SKILL), "posX"), 400);
		GameDriver.frames(2);
		assertTrue("learned", canSpecial.getBoolean(null));
		assertMessage(73);
		GameDriver.press(GameDriver.FIRE);
		assertMessage(73);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals("its right soft key opens the upgrades", 31, GameDriver.num("gameState"));
		GameDriver.press(GameDriver.UP);
		assertEquals("up from the top wraps to category 3", 3, GameDriver.num("cursor"));
		// Holding FIRE on category 3 buys its first level, so spell[0] becomes 1.
		GameDriver.hold(GameDriver.FIRE, 80);
		assertEquals(1, spell[0]);
		assertEquals("category 3's first level costs 300", 700, GameDriver.num("ringCount"));
		GameDriver.press(GameDriver.FIRE);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.frames(5);
		assertMessage(70);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.frames(3);
		assertMessage(57);
		GameDriver.frames(10);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.frames(3);
		// Message 57 showed after the previous FIRE, so null here proves it does not come back.
		assertNull("57 comes once", GameDriver.get("message"));
		assertNull("the pickup is gone", GameDriver.actor(SKILL));
		GameDriver.press('0');
		int shots = 0;
		// For each of 20 frames, counts the SHOT actors in currentAction 9 and keeps the largest
		// count; frames(1) runs only after each frame's count.
		for (int i = 0; i < 20; i++, GameDriver.frames(1)) {
			int n = 0;
			Object[] list = (Object[]) GameDriver.get("enemies");
			for (int j = 0; j < list.length; j++)
				if (list[j] != null && GameDriver.of(list[j], "type") == SHOT && GameDriver.of(list[j], "currentAction") == 9)
					n++;
			shots = Math.max(shots, n);
		}
		assertEquals("the level-1 spell casts two shots", 2, shots);
		ProgressTest.clearStage();
		GameDriver.press(GameDriver.FIRE);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.waitUntil("gameState", 19);
		GameDriver.frames(20);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals(2, GameDriver.num("gameState"));
		// canSpecial is cleared first, so a true value at the end can only come from choosing
		// Continue.
		canSpecial.setBoolean(null, false);
		GameDriver.select(1);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitUntil("gameState", 9);
		assertTrue("Continue keeps the skill", canSpecial.getBoolean(null));
	}
}

/*
 * Tests the main menu on one session with no save, so the menu uses layerIndex 0, the table
 * without Continue. The tests share the cursor position and their order is not fixed, so each one
 * first moves the cursor with select.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Main menu: cursor, sound, help, about (Continue is hidden without a save). */
public class MainMenuTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		GameDriver.start();
		GameDriver.toMainMenu();
	}

	/**
	 * GameDriver.select gives up after ten DOWN presses, so this assertion turns an unreachable
	 * item into a failure here instead of a wrong item later.
	 */
	static void select(int index) throws Exception
	{
		GameDriver.select(index);
		assertEquals(index, GameDriver.num("cycleIndex"));
	}

	@Test
	public void cursorWrapsAndSkipsHiddenItems() throws Exception
	{
		assertEquals("no save: the table without Continue", 0, GameDriver.num("layerIndex"));
		select(3);
		// From item 3, a single DOWN skips the hidden items 4 and 5 and lands on 6. The next DOWN
		// wraps to 0, and UP wraps back the same way.
		GameDriver.press(GameDriver.DOWN);
		assertEquals("items 4 and 5 are hidden", 6, GameDriver.num("cycleIndex"));
		GameDriver.press(GameDriver.DOWN);
		assertEquals(0, GameDriver.num("cycleIndex"));
		GameDriver.press(GameDriver.UP);
		assertEquals(6, GameDriver.num("cycleIndex"));
		GameDriver.press(GameDriver.UP);
		assertEquals(3, GameDriver.num("cycleIndex"));
	}

	@Test
	public void soundSwitchesOffAndOn() throws Exception
	{
		select(1);
		boolean on = GameDriver.flag("soundEnabled");
		GameDriver.press(GameDriver.FIRE);
		assertEquals(!on, GameDriver.flag("soundEnabled"));
		GameDriver.press(GameDriver.FIRE);
		assertEquals(on, GameDriver.flag("soundEnabled"));
		assertEquals(2, GameDriver.num("gameState"));
	}

	@Test
	public void helpAndAboutReturnOnBack() throws Exception
	{
		select(2);
		GameDriver.press(GameDriver.FIRE);
		assertEquals(5, GameDriver.num("gameState"));
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals(2, GameDriver.num("gameState"));
		select(3);
		GameDriver.press(GameDriver.FIRE);
		assertEquals(6, GameDriver.num("gameState"));
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals(2, GameDriver.num("gameState"));
	}
}

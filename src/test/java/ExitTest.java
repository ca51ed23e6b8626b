/*
 * Checks the exit confirmation from the main menu. UP from the first item wraps to Exit at index
 * 6. The right soft key and a tap at the bottom right both cancel, and a tap at the bottom left
 * confirms.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Exit asks to confirm; soft keys and the bottom touch corners answer it. */
public class ExitTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		GameDriver.start();
		GameDriver.toMainMenu();
	}

	@Test
	public void exitConfirmsThenEndsTheMidlet() throws Exception
	{
		GameDriver.press(GameDriver.UP);
		assertEquals("Exit is the last item", 6, GameDriver.num("cycleIndex"));
		GameDriver.press(GameDriver.FIRE);
		assertTrue("asks to confirm", GameDriver.flag("confirmPending"));
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertFalse("right soft key says no", GameDriver.flag("confirmPending"));
		assertEquals(2, GameDriver.num("gameState"));
		GameDriver.press(GameDriver.FIRE);
		GameDriver.tap(230, 315);
		assertFalse("a tap bottom-right says no", GameDriver.flag("confirmPending"));
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.flag("confirmPending"));
		GameDriver.tap(10, 315);
		// Polls the running flag for up to 100 times 20 ms, so the final checks do not run before
		// the shutdown started by the tap has finished.
		for (int i = 0; i < 100 && GameDriver.flag("running"); i++)
			Thread.sleep(20);
		assertEquals("a tap bottom-left says yes", 11, GameDriver.num("gameState"));
		assertFalse("the MIDlet is shut down", GameDriver.flag("running"));
	}
}

/*
 * Turns the sound on from the main menu, then calls pauseApp and startApp directly. It checks that
 * the frame counter stands still while paused and runs again afterwards, that track 0 plays again,
 * and that pendingTrack is left at -1.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The device pauses the MIDlet (pauseApp) and starts it again (startApp). */
public class PauseResumeTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		GameDriver.start();
		GameDriver.toMainMenu();
	}

	@Test
	public void pauseAndResumeKeepTheScreenAndRestartTheMusic() throws Exception
	{
		// DOWN to the sound item at index 1 and FIRE toggles the sound; the next assertion expects
		// it to be on.
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		assertTrue("sound on", GameDriver.flag("soundEnabled"));
		GameDriver.call("GameMIDlet.pauseApp");
		int frame = GameDriver.num("frameCount");
		Thread.sleep(300);
		assertEquals("nothing runs while paused", frame, GameDriver.num("frameCount"));
		GameDriver.call("GameMIDlet.startApp");
		Thread.sleep(300);
		assertTrue("the game runs again", GameDriver.num("frameCount") > frame + 3);
		assertEquals(2, GameDriver.num("gameState"));
		assertEquals("the menu music plays again", 0, GameDriver.num("currentTrack"));
		assertEquals("no track is left stopped and waiting", -1, GameDriver.num("pendingTrack"));
	}
}

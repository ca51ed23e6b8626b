/*
 * Drives the cheat keys on one emulator session started once for the class, so each test goes on
 * from the screen the one before left. The name order runs a_ first, then b_, which leaves play
 * running on stage 1 for c_, and then d_, which quits from there to the main menu. Renaming or
 * reordering the methods breaks that chain.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The cheat keys: 1,0,0,5 on the main menu, the stage select, free mode and air moves, all stages on the panels. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		GameDriver.start();
		GameDriver.toMainMenu();
	}

	@Test
	public void a_aWrongKeyStartsTheSequenceOver() throws Exception
	{
		GameDriver.press('1');
		GameDriver.press('0');
		// sceneTarget counts how far the 1,0,0,5 sequence has got: two correct keys give 2, and
		// the wrong '9' drops it back to 0 without setting canSpawn.
		assertEquals(2, GameDriver.num("sceneTarget"));
		GameDriver.press('9');
		assertEquals(0, GameDriver.num("sceneTarget"));
		assertFalse(GameDriver.flag("canSpawn"));
	}

	@Test
	public void b_sequenceOpensTheStageSelect() throws Exception
	{
		GameDriver.press('1');
		GameDriver.press('0');
		GameDriver.press('0');
		GameDriver.press('5');
		assertTrue(GameDriver.flag("canSpawn"));
		assertEquals("the sequence's 5 selects nothing", 2, GameDriver.num("gameState"));
		// Five presses of '0' from stage 0 give 1, 2, 3, 4 and then wrap to 0, which is what i % 5
		// checks. The extra '0' afterwards selects stage 1 before '*' starts loading it.
		for (int i = 1; i <= 5; i++) {
			GameDriver.press('0');
			assertEquals("'0' steps through stages 0..4", i % 5, GameDriver.num("stageIndex"));
		}
		GameDriver.press('0');
		GameDriver.press('*');
		GameDriver.waitUntil("gameState", 9);
		assertEquals(1, GameDriver.num("stageIndex"));
		GameDriver.finishLoading();
		assertEquals(8, GameDriver.num("gameState"));
	}

	@Test
	public void c_freeModeAndAirMovesInPlay() throws Exception
	{
		Class actor = GameDriver.type("Actor");
		GameDriver.press('*');
		assertTrue(GameDriver.field(actor, "dirty").getBoolean(null));
		assertEquals(20000, GameDriver.num("ringCount"));
		GameDriver.press('#');
		assertTrue(GameDriver.field(actor, "allowAirMoves").getBoolean(null));
		GameDriver.press('*');
		assertFalse(GameDriver.field(actor, "dirty").getBoolean(null));
		assertFalse(GameDriver.field(actor, "allowAirMoves").getBoolean(null));
	}

	@Test
	public void d_storyPanelsShowAllStages() throws Exception
	{
		GameDriver.quitToMainMenu();
		GameDriver.select(0);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.waitUntil("gameState", 19);
		GameDriver.frames(20);
		// reached is read before the cheat, so the second '*' can be shown to restore the old
		// value rather than leave 11 in place.
		int reached = GameDriver.num("stagesReached");
		GameDriver.press('*');
		assertEquals(11, GameDriver.num("stagesReached"));
		GameDriver.press('*');
		assertEquals(reached, GameDriver.num("stagesReached"));
	}
}

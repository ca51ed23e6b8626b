/*
 * Runs one session through stage clears, saving, Continue and New game. The name order makes each
 * test start where the previous one stopped: a_ ends in stage 1, b_ continues into stage 2, c_
 * starts over from the main menu, and d_ jumps to stage 10. clearStage moves the hero onto
 * exitActor while the loop is held, then waits for state 15.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Stage clear, upgrades, the story panels into the next stage, the save, Continue and New game over a save. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		GameDriver.start();
		GameDriver.toMainMenu();
		GameDriver.toPlay();
	}

	static int saved(int offset, int size) throws Exception
	{
		// size picks the reader: 1 for readByte, 2 for readShort, anything else for readInt. Each
		// reads the in-memory saveData at the given offset.
		return ((Number) GameDriver.call(size == 1 ? "readByte" : size == 2 ? "readShort" : "readInt",
				new Object[] { GameDriver.get("saveData"), new Integer(offset) })).intValue();
	}

	/** Walks the hero into the exit: the end script opens the stage-clear screen. */
	static void clearStage() throws Exception
	{
		final Object exit = GameDriver.get("exitActor");
		GameDriver.paused(new Runnable() {
			public void run() {
				try {
					GameDriver.put(GameDriver.hero(), "posX", GameDriver.of(exit, "posX"));
					GameDriver.put(GameDriver.hero(), "posY", GameDriver.of(exit, "posY"));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		GameDriver.waitUntil("gameState", 15);
		assertEquals("stage clear", 15, GameDriver.num("gameState"));
		GameDriver.frames(30);
	}

	@Test
	public void a_clearSpendInUpgradesAndGoOnToTheNextStage() throws Exception
	{
		// With 250 rings, holding FIRE for 60 frames in the upgrade menu buys one attack level,
		// which is checked on attack[0].
		GameDriver.set("ringCount", new Integer(250));
		clearStage();
		GameDriver.press(GameDriver.FIRE);
		assertEquals("upgrades open after a clear", 31, GameDriver.num("gameState"));
		GameDriver.hold(GameDriver.FIRE, 60);
		GameDriver.press(GameDriver.FIRE);
		int[] attack = (int[]) GameDriver.field(GameDriver.type("Actor"), "damageIndex").get(null);
		assertEquals(1, attack[0]);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals("story panels", 19, GameDriver.num("gameState"));
		assertEquals(1, GameDriver.num("nextStage"));
		// The save is already written when the panels open, before any further input.
		assertEquals("progress is saved", 1, saved(16, 2));
		assertEquals("saved at a stage clear", 1, saved(24, 2));
		assertEquals(0, saved(14, 1));
		assertEquals(1, saved(32, 2));
		GameDriver.toPlayFromPanels();
		assertEquals(1, GameDriver.num("stageIndex"));
		assertNotNull(GameDriver.hero());
	}

	@Test
	public void b_continueAfterAQuitResumesAtTheNextStageWithRingsAndUpgrades() throws Exception
	{
		clearStage();
		GameDriver.press(GameDriver.FIRE);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.waitUntil("gameState", 19);
		GameDriver.frames(20);
		// RIGHT_SOFT on the panels returns to the main menu instead of loading the next stage, so
		// the saved progress is left for Continue.
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals("back to the main menu", 2, GameDriver.num("gameState"));
		final int rings = GameDriver.num("ringCount");
		GameDriver.paused(new Runnable() {
			public void run() {
				try {
					// The loop is held while rings, the attack level and the in-memory saveData
					// are cleared and syncRecordStore(false) is called. Offset 14 can only read 1
					// again if the record was loaded back from the store.
					GameDriver.set("ringCount", new Integer(0));
					((int[]) GameDriver.field(GameDriver.type("Actor"), "damageIndex").get(null))[0] = 0;
					java.util.Arrays.fill((byte[]) GameDriver.get("saveData"), (byte) 0);
					GameDriver.call("syncRecordStore", new Object[] { Boolean.FALSE });
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		assertEquals("the record is read back: stage 1 cleared", 1, saved(14, 1));
		GameDriver.frames(14);
		// layerIndex 2 is the menu table that includes Continue, which sits at cursor index 1 in
		// it.
		assertEquals("Continue is in the menu", 2, GameDriver.num("layerIndex"));
		GameDriver.select(1);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitUntil("gameState", 9);
		// Continue must load stage 2, the one after the cleared stage 1, with the ring count and
		// attack level taken from the save.
		assertEquals("the next stage", 2, GameDriver.num("stageIndex"));
		assertEquals("rings kept", rings, GameDriver.num("ringCount"));
		assertEquals("upgrades kept", 1, ((int[]) GameDriver.field(GameDriver.type("Actor"), "damageIndex").get(null))[0]);
		GameDriver.finishLoading();
		assertNotNull(GameDriver.hero());
	}

	@Test
	public void c_newGameOverASaveConfirmsAndStartsOver() throws Exception
	{
		GameDriver.quitToMainMenu();
		GameDriver.select(0);
		GameDriver.press(GameDriver.FIRE);
		assertTrue("asks first", GameDriver.flag("confirmPending"));
		assertEquals(7, GameDriver.num("popupText"));
		// Confirming with LEFT_SOFT goes straight to the story panels. Syncing afterwards shows
		// the stored progress back at 0, along with ringCount and nextStage.
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertEquals(19, GameDriver.num("gameState"));
		GameDriver.call("syncRecordStore", new Object[] { Boolean.FALSE });
		assertEquals("the stored save starts over", 0, saved(16, 2));
		assertEquals(0, GameDriver.num("ringCount"));
		assertEquals(0, GameDriver.num("nextStage"));
	}

	@Test
	public void d_stageTenIsTheLastAndLeadsBackToTheFirst() throws Exception
	{
		// Setting nextStage to 10 makes the panels load stage 10. Its clear only opens the upgrade
		// menu (state 31) in some cases, so RIGHT_SOFT is pressed only when that state shows.
		// After that, nextStage must wrap to 0 with panelMap at 11.
		GameDriver.set("nextStage", new Integer(10));
		GameDriver.toPlayFromPanels();
		assertEquals(10, GameDriver.num("stageIndex"));
		clearStage();
		GameDriver.press(GameDriver.FIRE);
		if (GameDriver.num("gameState") == 31)
			GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals(19, GameDriver.num("gameState"));
		assertEquals(0, GameDriver.num("nextStage"));
		assertEquals(11, GameDriver.num("panelMap"));
	}
}

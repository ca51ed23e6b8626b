/*
 * Checks the stage-progression rules on a game brought into play once by start(), so all three
 * tests share that state. step sets stageIndex and panelMap while the game is paused, calls
 * updateNextStage, then sets stageIndex back to 0. The ring test removes an actor of type 35 and
 * reloads the stage twice, first with one removed id and then with the removed-id list full. The
 * last test loads stages 1 to 10 in turn through setScreen(9).
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules the progression rests on: the stage and chapter steps, the removed-entry lists, every stage loading. */
public class StageRulesTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		GameDriver.start();
		GameDriver.toMainMenu();
		GameDriver.toPlay();
	}

	/**
	 * Example: step(4, true) gives nextStage 5 and panelMap 13, while step(4, false) leaves
	 * nextStage at 4.
	 */
	static void step(final int stage, final boolean next) throws Exception
	{
		GameDriver.paused(new Runnable() {
			public void run() {
				try {
					GameDriver.set("stageIndex", new Integer(stage));
					// panelMap starts from 11 on every call, so each assert measures the change
					// from the same value.
					GameDriver.set("panelMap", new Integer(11));
					GameDriver.call("updateNextStage", new Object[] { Boolean.valueOf(next) });
					// stageIndex goes back to 0 so the later steps and tests start from the same
					// stage index.
					GameDriver.set("stageIndex", new Integer(0));
				} catch (Exception e) {
					// Runnable.run cannot throw checked exceptions, so reflection failures are
					// wrapped and rethrown.
					throw new RuntimeException(e);
				}
			}
		});
	}

	@Test
	public void stageAndChapterSteps() throws Exception
	{
		step(4, true);
		assertEquals(5, GameDriver.num("nextStage"));
		assertEquals("chapters start at stages 2 and 5", 13, GameDriver.num("panelMap"));
		step(4, false);
		assertEquals(4, GameDriver.num("nextStage"));
		step(10, true);
		assertEquals("after stage 10 comes stage 0", 0, GameDriver.num("nextStage"));
		assertEquals(11, GameDriver.num("panelMap"));
	}

	@Test
	public void aCollectedRingIsListedMarkedAndNotRebuilt() throws Exception
	{
		final Object ring = GameDriver.actor(35);
		final int id = GameDriver.of(ring, "recordId");
		final int slot = GameDriver.of(ring, "entrySlot");
		GameDriver.paused(new Runnable() {
			public void run() {
				try {
					// Removing the ring must put its recordId in animDelays at animIndex - 1 and
					// set its removalMarks slot to -99.
					GameDriver.call("removeActor2", new Object[] { ring });
					short[] removed = (short[]) GameDriver.get("animDelays");
					assertEquals("the id goes on the stage's skip list", id, removed[GameDriver.num("animIndex") - 1]);
					assertEquals("the entry is marked removed", -99, ((byte[]) GameDriver.get("removalMarks"))[slot]);
					// resetSprites runs before each reloadStage so the reload builds the actors
					// again.
					GameDriver.call("Actor.resetSprites");
					GameDriver.call("reloadStage");
					Object[] list = (Object[]) GameDriver.get("enemies");
					for (int i = 0; i < list.length; i++)
						assertFalse("not rebuilt", list[i] != null && GameDriver.of(list[i], "recordId") == id);
					assertNotNull("the other rings are", GameDriver.actor(35));
					// Fills every free slot with ids that match no ring, for example 30003 to
					// 30009 when animIndex is 3 and the length is 10, then sets animIndex to the
					// length so the list is full.
					for (int i = GameDriver.num("animIndex"); i < removed.length; i++)
						removed[i] = (short) (30000 + i);
					GameDriver.set("animIndex", new Integer(removed.length));
					GameDriver.call("Actor.resetSprites");
					GameDriver.call("reloadStage");
					assertNotNull("a full list still loads the stage", GameDriver.actor(35));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	@Test
	public void everyStageLoadsWithItsHeroAndExit() throws Exception
	{
		// Each stage is set and loaded while paused, then finishLoading waits for gameState 8, and
		// the hero and exitActor must exist.
		for (int stage = 1; stage <= 10; stage++) {
			final int s = stage;
			GameDriver.paused(new Runnable() {
				public void run() {
					try {
						GameDriver.set("stageIndex", new Integer(s));
						GameDriver.call("setScreen", new Object[] { new Integer(9) });
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			});
			GameDriver.finishLoading();
			assertEquals("stage " + s, 8, GameDriver.num("gameState"));
			assertNotNull("stage " + s, GameDriver.hero());
			assertNotNull("stage " + s, GameDriver.get("exitActor"));
		}
	}
}

/*
 * Starts one session into stage 0 and checks walking, landing, combat, rings, magic, the camera, a
 * message script, and two internal helpers reached by reflection. place is the common setup for
 * these checks. While the loop is held it moves the hero, clears his vertical speed and
 * invulnerability and moves the camera, then lets three frames run so collisions and triggers at
 * the new spot take effect. Test order is not fixed, so each test places the hero itself.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** New game into stage 0, and the play there: moving, landing, fighting, rings, magic, camera, a message script. */
public class PlayTest
{
	/**
	 * Actor type codes for GameDriver.actor, which returns the first actor of that type listed in
	 * enemies.
	 */
	static final int WALKER = 1, RING = 35;

	@BeforeClass
	public static void start() throws Exception
	{
		GameDriver.start();
		GameDriver.toMainMenu();
		GameDriver.toPlay();
	}

	static void place(final int x, final int y) throws Exception
	{
		GameDriver.paused(new Runnable() {
			public void run() {
				try {
					Object hero = GameDriver.hero();
					GameDriver.put(hero, "posX", x);
					GameDriver.put(hero, "posY", y);
					// Clearing velY keeps a fall from carrying over from before the move, and
					// clearing invulnerable lets contact damage apply at once.
					GameDriver.put(hero, "velY", 0);
					GameDriver.put(hero, "invulnerable", 0);
					GameDriver.call("updateCamera", new Object[] { new Integer(1) });
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		GameDriver.frames(3);
	}

	@Test
	public void newGameGoesThroughStoryPanelsAndLoadingIntoPlay() throws Exception
	{
		String seen = GameDriver.states.toString();
		// GameDriver.states records each state change in order, so the run "19, 9, 8" shows story
		// panels, then loading, then play with nothing in between.
		assertTrue(seen, seen.indexOf("19, 9, 8") >= 0);
		assertEquals(8, GameDriver.num("gameState"));
		assertNotNull(GameDriver.hero());
	}

	@Test
	public void heroWalksJumpsOntoTheLedgeAndFallsBackDown() throws Exception
	{
		Object hero = GameDriver.hero();
		place(430, 360);
		assertEquals("stands on the step", 360, GameDriver.of(hero, "posY"));
		// From the step at y 360, '3' held for two frames plus RIGHT for four frames must carry
		// the hero onto the ledge at y 320 past x 460. Walking further right then drops him to the
		// floor at y 400.
		GameDriver.hold('3', 2);
		GameDriver.hold(GameDriver.RIGHT, 4);
		GameDriver.frames(25);
		assertEquals("landed on the ledge", 320, GameDriver.of(hero, "posY"));
		assertTrue(GameDriver.of(hero, "posX") > 460);
		GameDriver.hold(GameDriver.RIGHT, 20);
		GameDriver.frames(25);
		assertEquals("fell back to the floor", 400, GameDriver.of(hero, "posY"));
		// The tile lookup takes the hero's x divided by 20 and row 20, the row that lines up with
		// the floor at y 400 when the same divisor of 20 is applied to y.
		int tile = ((Integer) GameDriver.call("getTile", new Object[] { new Integer(GameDriver.of(hero, "posX") / 20), new Integer(20) })).intValue();
		assertTrue("the floor tile is solid", tile != 0);
	}

	@Test
	public void contactHurtsAndAttacksDefeatTheEnemy() throws Exception
	{
		Object walker = GameDriver.actor(WALKER);
		int x = GameDriver.of(walker, "posX");
		int health = GameDriver.num("heroHealth");
		place(x, 400);
		assertTrue("touching an enemy lowers health", GameDriver.num("heroHealth") < health);
		// Thirty pixels left of the walker and facing right, FIRE is pressed up to 30 times until
		// actor(WALKER) no longer returns the same object.
		place(x - 30, 400);
		GameDriver.put(GameDriver.hero(), "facingLeft", 0);
		for (int i = 0; i < 30 && GameDriver.actor(WALKER) == walker; i++)
			GameDriver.press(GameDriver.FIRE);
		assertNotSame("the enemy goes", walker, GameDriver.actor(WALKER));
	}

	@Test
	public void ringRaisesTheBonus() throws Exception
	{
		Object ring = GameDriver.actor(RING);
		int rings = GameDriver.num("ringCount");
		// Standing on the ring's x must raise the count, and afterwards the first listed ring must
		// be a different object.
		place(GameDriver.of(ring, "posX"), 400);
		assertTrue(GameDriver.num("ringCount") > rings);
		assertNotSame(ring, GameDriver.actor(RING));
	}

	@Test
	public void magicCostsEnergyAndTheCameraFollows() throws Exception
	{
		place(900, 400);
		int energy = GameDriver.num("heroEnergy");
		// After '0' and twelve frames, energy must be lower. A cameraX2 above 900 - 240 = 660
		// shows the camera has moved toward the hero at x 900.
		GameDriver.press('0');
		GameDriver.frames(12);
		assertTrue("casting uses energy", GameDriver.num("heroEnergy") < energy);
		assertTrue("the camera follows the hero", GameDriver.num("cameraX2") > 900 - 240);
	}

	@Test
	public void messageScriptShowsItsDialogAndAKeyDismissesIt() throws Exception
	{
		place(140, 400);
		GameDriver.frames(15);
		assertEquals("the dialog shows", 5, GameDriver.num("coinPhase"));
		assertNotNull(GameDriver.get("message"));
		GameDriver.press(GameDriver.FIRE);
		GameDriver.frames(15);
		assertTrue("a key dismisses it", GameDriver.num("coinPhase") != 5);
	}

	@Test
	public void aScriptTrackStartsAtItsStoredTwoByteOffset() throws Exception
	{
		GameDriver.paused(new Runnable() {
			public void run() {
				try {
					// Puts a 300-byte track into slot 0 whose last two bytes are 4 and 1, rebuilds
					// frameOffsets and expects 4 + 1 * 256 = 260. The original track, the offsets
					// and the animationStates cloned beforehand are then put back, so later tests
					// see the stage as it was loaded.
					byte[][] tracks = ((byte[][][]) GameDriver.get("animationFrames"))[0];
					byte[] track = tracks[0];
					short[] states = (short[]) ((short[]) GameDriver.get("animationStates")).clone();
					tracks[0] = new byte[300];
					tracks[0][298] = 4;
					tracks[0][299] = 1;
					GameDriver.call("buildFrameOffsets");
					assertEquals("low byte 4, high byte 1", 260, ((int[][]) GameDriver.get("frameOffsets"))[0][0]);
					tracks[0] = track;
					GameDriver.call("buildFrameOffsets");
					GameDriver.set("animationStates", states);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	@Test
	public void removingTheFirstListedActorKeepsTheNextListed() throws Exception
	{
		final Object walker = GameDriver.actor(WALKER), ring = GameDriver.actor(RING);
		GameDriver.paused(new Runnable() {
			public void run() {
				try {
					// The counts asserted below hold only if the actors list is empty before these
					// two adds. Removing list[0] must shift the second actor into slot 0 and leave
					// actorCount at 1.
					GameDriver.call("addActor", new Object[] { walker });
					GameDriver.call("addActor", new Object[] { ring });
					Object[] list = (Object[]) GameDriver.get("actors");
					Object second = list[1];
					GameDriver.call("removeActor", new Object[] { list[0] });
					assertEquals(1, GameDriver.num("actorCount"));
					assertSame(second, list[0]);
					GameDriver.call("removeActor", new Object[] { second });
					assertEquals(0, GameDriver.num("actorCount"));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}
}

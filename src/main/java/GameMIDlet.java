/*
 * Runs the application lifecycle: the first startApp loads resources, shows a new GameScreen and
 * runs it on its own thread, later startApp calls resume it, pauseApp pauses it and destroyApp
 * shuts it down.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet
{
	public static GameMIDlet midlet;
	public static GameScreen canvas = null;
	public static Display display = null;

	public GameMIDlet()
	{ 
		// Kept static so the PlatformConfig static block can read the "mf" property through it;
		// this constructor must run before that class is first used.
		midlet = this;
	}
	public void startApp()
	{
		if (GameMIDlet.display == null)
			GameMIDlet.display = Display.getDisplay(this);
		if (GameMIDlet.canvas == null)
			{
				ResourceLoader.load();
				canvas = new GameScreen();
				GameMIDlet.display.setCurrent(canvas);
				Thread thread = new Thread(canvas);
				thread.start();
			}
		else
			{
				// Setting the canvas that is already shown makes the host send hideNotify after
				// showNotify, which would stop the game again.
				if (GameMIDlet.display.getCurrent() != canvas)
					GameMIDlet.display.setCurrent(canvas);
				GameScreen.resume();
				// On platform 12, showNotify and hideNotify are called directly here and in
				// pauseApp.
				if (PlatformConfig.platformId == 12) 
					GameMIDlet.canvas.showNotify();
			}
	}
	public void pauseApp()
	{
		notifyPaused();
		GameScreen.pause();
		if (PlatformConfig.platformId == 12) GameMIDlet.canvas.hideNotify();
	}
	public void destroyApp(boolean unconditional)
	{
		if (canvas != null && GameScreen.running)
			GameScreen.shutdown(true);
		notifyDestroyed();
	}
}

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet
{
	public static GameMIDlet midlet;
	public static GameCanvas canvas = null;
	public static Display display = null;

	public GameMIDlet()
	{ 
		// PlatformConfig's static initializer reads this field to get the "mf" property, so it
		// must be set before PlatformConfig is first used.
		midlet = this;
	}
	public void startApp()
	{
		if (GameMIDlet.display == null)
			GameMIDlet.display = Display.getDisplay(this);
		// A null canvas means first start; otherwise this is a resume after pauseApp.
		if (GameMIDlet.canvas == null)
			{
				ResourceLoader.load();
				canvas = new GameCanvas();
				GameMIDlet.display.setCurrent(canvas);
				Thread thread = new Thread(canvas);
				thread.start();
			}
		else
			{
				GameMIDlet.display.setCurrent(canvas);
				GameCanvas.resume();
				if (PlatformConfig.platformId == 12) 
					GameMIDlet.canvas.showNotify();
			}
	}
	public void pauseApp()
	{
		notifyPaused();
		GameCanvas.pause();
		if (PlatformConfig.platformId == 12) GameMIDlet.canvas.hideNotify();
	}
	public void destroyApp(boolean unconditional)
	{
		// Shutdown runs only if the canvas was created and is still running.
		if (canvas != null && GameCanvas.running)
			GameCanvas.shutdown(true);
		notifyDestroyed();
	}
}

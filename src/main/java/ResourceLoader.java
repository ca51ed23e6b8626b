// Loads what is needed before the canvas exists: the channel settings. GameScreen loads its own
// resources once its resource path is set.
public final class ResourceLoader
{
	public static final void load()
	{
		ChannelConfig.loadChannel();
	}
}

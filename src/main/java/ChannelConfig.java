/**
 * Holds channel settings; loadChannel reads the optional ChannelID application property, then sets
 * channel from channelTable at that index.
 */
public final class ChannelConfig 
{
	public static int channelId = 0;
	public static int channel = 0;
	
	public static String[] channelCodes = { "01" } ;
	public static final String[] channelTags = { "dxhd" };
	public static final int[] channelTable = new int[ channelTags.length ];
	
	public static final void loadChannel()
	{
		String id;
		if((id = GameMIDlet.midlet.getAppProperty("ChannelID")) != null)
			channelId = Integer.parseInt(id);
		// ChannelID must parse as an integer below channelTags.length.
		channel = channelTable[channelId];
	}
}

/**
 * Chooses a platform number once, at class load, from the "mf" application property, and offers
 * per-platform tables indexed by that number plus predicates other classes branch on. flags holds
 * the configValues entry for the chosen platform; its bit 33554432 switches sound to AudioClip,
 * and its bit 8 limits which players are stopped or remembered.
 */
public final class PlatformConfig
{	
	public static String appProperty;
	public static int platformId = 0;
	public static int flags = 0;    
	/**
	 * screenWidths, screenHeights and resourceKeys run in parallel, so entry i describes platform
	 * i: for example, index 14 gives 176 by 205.
	 */
	public static final int[] screenWidths = {
		240, 240, 176, 176, 208, 208, 128, 128, 128, 
		240, 240, 240, 240, 240, 176, 176, 176, 176, 128, 128, 240, 240, 240, 
		176, 128, 128, 128, 240, 176, 128, 128, 176, 240, 320};
    
	public static final int[] screenHeights = {
		320, 320, 208, 208, 208, 208, 160, 128, 128, 
		320, 320, 320, 320, 320, 205, 204, 204, 204, 149, 116, 320, 320, 320, 
		220, 160, 128, 127, 320, 220, 160, 140, 208, 262, 240};

    /**
     * Entries the static block leaves unset stay 0, so platforms 0, 21, 22 and 33 get no flags.
     */
    public static final int[] configValues = new int[34];
    
	public static final String[] resourceKeys = {
		"a240320", "b240320", "a176208", "a176208", "a208208", "a208208", "a176208", "a176208", "a176208",
		"c240320", "c240320", "c240320", "b240320", "b240320", "a176205",
		"a176208", "a176208", "a176208", "a176208", "a176208", "a240320", "a240320", "a240320", "a176220",
		"a128160", "a128128", "a176208", "b240320", "a176220", "a176208", "a176208", "a176208", "a176208", "a320240"
	};
    

	static {
        configValues[1] = 5;
        configValues[2] = 0x1000047;
        configValues[3] = 0x1000047;
        configValues[4] = 0x45;
        configValues[5] = 0x45;
        configValues[6] = 1;
        configValues[7] = 1;
        configValues[8] = 1;
        configValues[9] = 64;
        configValues[10] = 96;
        configValues[11] = 64;
        configValues[12] = 5;
        configValues[13] = 5;
        configValues[14] = 25;
        configValues[15] = 1;
        configValues[16] = 1;
        configValues[17] = 1;
        configValues[18] = 1;
        configValues[19] = 1;
        configValues[20] = 1;
        configValues[23] = 1;
        configValues[24] = 5;
        // 77 includes bit 8, as does 25 at index 14, so platforms 14 and 25 are the ones where
        // SoundManager handles only tracks 0 and 1.
        configValues[25] = 77;
        configValues[26] = 1;
        // This is the only entry carrying bit 33554432, so platform 27 alone takes the AudioClip
        // sound path.
        configValues[27] = 0x2000005;
        configValues[28] = 1;
        configValues[29] = 1;
        configValues[30] = 1;
        configValues[31] = 1;
        configValues[32] = 1;

		// A missing property falls back to platform 0.
		appProperty = GameMIDlet.midlet.getAppProperty("mf");
		platformId = Integer.parseInt(appProperty == null ? "0" : appProperty);
		// A non-numeric value, or a number outside 0 to 33, throws here during class
		// initialization.
		flags = configValues[platformId];
	}
	/**
	 * Platform 11 satisfies both this check and isGroupB.
	 */
	public static final boolean isGroupA() {
		return platformId == 11 || platformId == 12 || 
			   platformId == 13 || platformId == 22;
	}

	public static final boolean isPlatformZero() {
		return platformId==0;
	}

	
	public static final boolean isNotPlatformThreeOrTwentySeven() {
		return platformId != 3 && platformId != 27;
	}
	public static final boolean isPlatformThree() {
		return platformId==3;
	} 
	/**
	 * Same test as isPlatformThree.
	 */
	public static final boolean isPlatformThreeAlt() {
		return platformId==3; 				
	}  
	public static final boolean isGroupB() {
		return platformId == 9 || platformId == 10 || 
			   platformId == 11;		
		}
}

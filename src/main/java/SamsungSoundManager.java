import com.samsung.util.AudioClip;

import java.io.InputStream;

public final class SamsungSoundManager {
     /**
     * Loads an AudioClip with the specified resource name
     * @param resourceName the name of the resource to load
     * @return the AudioClip object, or null if it could not be created
     */
    public final Object loadClip(String resourceName) {
        Object audioClip = null;
        InputStream resourceStream;
        
        // Try to open resource stream from classpath
        resourceStream = getClass().getResourceAsStream(resourceName);
    
        // The clip is built from the resource name, not the stream. If the stream is null, close()
        // throws after the clip has been assigned, so the clip is still returned.
        try {
            // Create audio clip with type 1 and the resource name
            audioClip = new AudioClip(1, resourceName);

            // Close the input stream after creating the audio clip
            resourceStream.close();
        } catch(Exception e) {
            // Log any errors during sound loading
            e.printStackTrace();
        }
        
        // Return the audio clip object
        return audioClip;
    }

    /**
     * Plays a sound clip by its index from the GameScreen sounds array.
     *
     * @param soundIndex The index of the sound clip to play
     */
    public static final void playClip(int soundIndex) {
        // Check if sound is disabled or invalid index
        if (soundIndex == -1 || !GameScreen.soundEnabled) {
            // playSound lets -1 through because -1 is below trackCount, so it is rejected here.
            return; // Exit early if sound is disabled or invalid index
        }
        
        // Remember the current index for these sounds
        switch(soundIndex) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 7:
            GameScreen.currentTrack = soundIndex;
        default:
        }

        // Retrieve the sound object based on the index
        Object soundObj = GameScreen.audioClips[soundIndex];
        
        // Always uses the same play arguments and ignores the loop count the caller gave to
        // playSound.
        try {
            ((AudioClip)soundObj).play(-1, 5);

        } catch(Exception e) {
            // Log any exceptions that occur during sound playback
            e.printStackTrace();
        }
        
        // Clear pending sound index (sound is now playing)
        GameScreen.pendingTrack = -1;
    }
    
    /**
     * Stops all sound playback.
     */
    public static final void stopAll() {
        try {
            // Check if we have valid sound data
            if (GameScreen.audioClips == null) {
                return; // Exit if no sounds are loaded
            }
        } catch (Exception e) {
            // Log any exceptions during the check
            e.printStackTrace();
            return;
        }

        // Bounded by trackCount and skips empty slots, unlike the Player path, which uses a fixed
        // count.
        for (int i = 0; i < GameScreen.trackCount; i++) {
            // Stop every loaded clip
            if (GameScreen.audioClips[i] != null) {
                ((AudioClip)GameScreen.audioClips[i]).stop();
            }
        }
    }

    /**
     * Remembers the current sound index as pending if sound is enabled.
     */
    public static void rememberClipIndex() {
        // Unlike the Player path, this does not check that the slot is non-null.
        if(GameScreen.currentTrack >= 0 &&
           GameScreen.audioClips != null &&
           GameScreen.soundEnabled) {
            // Store the current sound index
            GameScreen.pendingTrack = GameScreen.currentTrack;
        }
    }
    
}

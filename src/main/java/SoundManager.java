/*
 * Loads and controls game sounds held in GameScreen.audioClips, routing every call to
 * SamsungSoundManager when flag bit 33554432 is set and otherwise to MMAPI Player objects.
 * playSound starts a slot and records tracks 0, 1, 2, 3 and 7 in currentTrack. rememberSoundIndex
 * copies currentTrack into pendingTrack, and playSound clears it back to -1 after starting a
 * sound.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager {
   public static final Object loadPlayer(String resourceName, String mediaType) {
      if((PlatformConfig.flags & 33554432) != 0) {
         return (new SamsungSoundManager()).loadClip(resourceName);
     } else {
         // If the stream is null or a step fails, the error is logged and the method returns
         // whatever player was created before the failure, which may be null.
         InputStream inputStream = "".getClass().getResourceAsStream(resourceName);
         Player player = null;

         try {
             player = Manager.createPlayer(inputStream, mediaType);
             // Under MMAPI, prefetch acquires the resources needed to play, so a later start has
             // less to do.
             player.realize();
             player.prefetch();
             inputStream.close();
         } catch (Exception e) {
            e.printStackTrace();
         }

         return player;
      }
   }
 
   
   public static final void playSound(int index, int loopCount) {
      // An index of -1 passes this check, since it is below any non-negative trackCount, and
      // platform 0 skips the bound entirely, so the soundEnabled test below must reject -1.
      if(index < GameScreen.trackCount || PlatformConfig.isPlatformZero()) {
         if((PlatformConfig.flags & 33554432) != 0) {
            SamsungSoundManager.playClip(index);
         } else if(index != -1 && GameScreen.soundEnabled) {
            // Indexes 0, 1, 2, 3 and 7 set currentTrack and then fall through into default, so
            // they play like any other index.
            switch(index) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 7:
                GameScreen.currentTrack = index;
            default:
                Object sound = GameScreen.audioClips[index];
                // Platform 1 always plays slot 1 and platform 12 always plays slot 0, while
                // currentTrack still holds the requested index.
                if(PlatformConfig.platformId == 1) {
                    sound = GameScreen.audioClips[1];
                }

                if(PlatformConfig.platformId == 12) {
                    sound = GameScreen.audioClips[0];
                }

                // Under MMAPI, a loopCount of -1 repeats forever; exceptions, including a null
                // slot, are only logged.
                try {
                    ((Player)sound).setLoopCount(loopCount);
                    ((Player)sound).start();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Cleared even when start threw.
                GameScreen.pendingTrack = -1;
            }
        }
     }

   }
 
   
   public static final void stopAll() {
      if((PlatformConfig.flags & 33554432) != 0) {
         SamsungSoundManager.stopAll();
     } else {
         try {
            if(GameScreen.audioClips == null) {
               return;
            }
         } catch (Exception e) {
            e.printStackTrace();
            return;
         }

         // Platform 0 stops 17 players and the others stop 10, whatever trackCount is.
         int count = PlatformConfig.isPlatformZero()?17:10;

         // The loop runs over the fixed count, so an empty slot throws, is logged, and the loop
         // moves on to the next index.
         for(int i = 0; i < count; ++i) {
            // With flag bit 8, only players 0 and 1 are stopped.
            if((PlatformConfig.flags & 8) == 0 || i == 0 || i == 1) {
               try {
                  ((Player)GameScreen.audioClips[i]).stop();
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }
         }

      }
   }

   public static void rememberSoundIndex() {
      // With flag bit 8, only tracks 0 and 1 can be remembered, which matches what stopAll stops.
      if((PlatformConfig.flags & 8) != 0 &&
              GameScreen.currentTrack != 0 &&
              GameScreen.currentTrack != 1) {
         return;
     }

      if((PlatformConfig.flags & 33554432) != 0) {
         SamsungSoundManager.rememberClipIndex();
     } else if(GameScreen.currentTrack >= 0 &&
           GameScreen.audioClips != null &&
           GameScreen.audioClips[GameScreen.currentTrack] != null &&
           GameScreen.soundEnabled) {
        // Set only when that slot holds a player and sound is on; a currentTrack of -1 leaves
        // pendingTrack unchanged.
        GameScreen.pendingTrack = GameScreen.currentTrack;
     }
   }
}

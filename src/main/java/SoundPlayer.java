/*
 * Holds ten MIDI players created from resource names and plays them by index, gated by an enabled
 * flag. Starting a different sound first deallocates the one played last, while stopping and every
 * playback error are silent.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

//
// MIDI sound player; the previously played sound is released
// when another one starts
//
public class SoundPlayer {

    public boolean enabled=true;
    Player[] sounds = new Player[10];
    int lastPlayed=-1;

    public void loadSounds(String[] resources) {
        // A failing entry, including one past the end of a short array, leaves its slot null;
        // playing that slot later does nothing because the exception is caught.
        for(int i=0;i<10;i++) {
            try {
                InputStream is =getClass().getResourceAsStream(resources[i]);
                sounds[i] = Manager.createPlayer(is, "audio/midi");

            } catch (Exception ex1) {
                System.out.println("Failed to load SFX");
            }
        }
    }

    void playSound(int index) {
        if(!enabled)
            return;

        try {
            if(index != lastPlayed && lastPlayed!=-1) {
                sounds[lastPlayed].deallocate();
            }
        } catch (Exception ex1) {
        }

        try {
            sounds[index].start();
        } catch (Exception ex1) {
        }

        lastPlayed=index;
    }

    void stopSound(int index) {
        try {
            sounds[index].stop();
        } catch (Exception ex1) {
        }
    }

    //
    // Stops all sounds
    //
    void stopAll() {
        for(int i=0;i<10;i++) stopSound(i);
    }
}

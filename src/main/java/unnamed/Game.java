/*
 * Wraps one sound effect and one music track in MMAPI players. The constructor loads each
 * according to its flag and starts the music. A player that fails to load stays null, and every
 * start and stop helper ignores null and swallows exceptions. After a release, start calls do
 * nothing until the matching load is called again.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The sound manager: one sound effect and one looping music track.
 * A phone without an audio device plays nothing and the game goes on.
 */
public final class Game {

    private Player sound = null;
    private Player music = null;

    public Game(boolean soundOn, boolean musicOn) {
        if (soundOn) {
            loadSound();
        }
        if (musicOn) {
            loadMusic();
            startMusic();
        }
    }

    private static Player load(String path, int loops) {
        try {
            // Any exception while creating or preparing the player ends here with null.
            Player player = Manager.createPlayer(Game.class.getResourceAsStream(path), "audio/x-wav");
            // realize then prefetch moves the player through the MMAPI states in order, so a later
            // start can begin without loading delay.
            player.realize();
            player.prefetch();
            // A count of 1 plays the effect once; -1 loops the music without end.
            player.setLoopCount(loops);
            return player;
        } catch (Exception e) {
            System.out.println("no audio: " + e);
            return null;
        }
    }

    private static void start(Player player) {
        try {
            if (player != null) {
                // Rewinding first makes every start play from the beginning, not from where the
                // last play stopped.
                player.setMediaTime(0);
                player.start();
            }
        } catch (Exception e) {
        }
    }

    private static void stop(Player player) {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
        }
    }

    public void loadSound() {
        sound = load("/sound/effect.wav", 1);
    }

    public void startSound() {
        start(sound);
    }

    public void playSound() {
        // Stopping first makes a sound that is still playing restart from the beginning.
        stop(sound);
        start(sound);
    }

    public void stopSound() {
        stop(sound);
    }

    public void releaseSound() {
        if (sound != null) {
            sound.close();
            // Clearing the field turns later start and stop calls into no-ops until loadSound runs
            // again.
            sound = null;
        }
    }

    public void loadMusic() {
        music = load("/sound/music.wav", -1);
    }

    public void startMusic() {
        start(music);
    }

    public void stopMusic() {
        stop(music);
    }

    public void releaseMusic() {
        if (music != null) {
            music.close();
            music = null;
        }
    }
}

/*
 * Plays MIDI resources through one shared Player. play picks and loads a track, startPlayback sets
 * its volume and starts it, and stopPlayback releases it. The singleton listener restarts music
 * when a track ends. Indices 0 to 4 are background tracks and 8 is the menu track. trackType marks
 * 0 to 8 as type 0, music at the user volume, and 9 to 17 as type 1, at a fixed level.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
implements PlayerListener {
    public static final String[] trackFiles = new String[]{"background1_1_1.mid", "background2_1_1.mid", "background3_1_1.mid", "background4_1_1.mid", "background5_1_1.mid", "intro1_1_1.mid", "intro2_1_1.mid", "intro3_1_1.mid", "menu_bg_1_1.mid", "menu_back_1_1.mid", "menu_change_1_1.mid", "menu_next_1_1.mid", "sfx_last_5_sec_1_1.mid", "sfx_match_start_1_1.mid", "sfx_out_1_1.mid", "sfx_score_1_1.mid", "sfx_shot_1_1.mid", "sfx_steal_1_1.mid"};
    public static final int[] trackType = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    public static SoundPlayer instance = new SoundPlayer();
    public static Player player;

    public static final boolean loadTrack(int track) {
        try {
            // Resources are looked up at the jar root by file name. Any exception returns false
            // and leaves player as it was.
            InputStream inputStream = trackFiles.getClass().getResourceAsStream("/" + trackFiles[track]);
            player = Manager.createPlayer(inputStream, "audio/midi");
            player.addPlayerListener(instance);
        }
        catch (Exception exception) {
            return false;
        }
        if (player == null) {
            return false;
        }
        return true;
    }

    public static final void play(int track, int loopCount) {
        if (track < 0) {
            SoundPlayer.stopPlayback();
            return;
        }
        if (!GameState.soundOn) {
            return;
        }
        // A background request is ignored while currentTrack is above 8.
        if (track < 5 && GameState.currentTrack > 8) {
            return;
        }
        if (track >= 9 && (track <= 8 || GameState.volume != 0)) {
            return;
        }
        // Any earlier sound is stopped first. A background request is then replaced by
        // GameState.randomUpTo(4), so the caller's exact index below 5 is not used.
        SoundPlayer.stopPlayback();
        if (track < 5) {
            track = GameState.randomUpTo(4);
        }
        SoundPlayer.loadTrack(track);
        SoundPlayer.startPlayback(track, loopCount);
        // Only background and menu tracks are recorded, so playerUpdate knows what to restart;
        // effects leave currentTrack alone.
        if (track < 5 && track > -1 || track == 8) {
            GameState.currentTrack = track;
        }
    }

    public static final boolean startPlayback(int track, int loopCount) {
        try {
            if (GameState.soundOn) {
                player.realize();
                player.prefetch();
                // setLoopCount rejects 0, so only counts above 1 are set. Otherwise the player's
                // default of a single play applies.
                if (loopCount > 1) {
                    player.setLoopCount(loopCount);
                }
                VolumeControl volumeControl = (VolumeControl)player.getControl("VolumeControl");
                if (trackType[track] == 0) {
                    // Music volume is GameState.volume times 20, so 3 gives level 60 of 100.
                    // Effects always use 60.
                    volumeControl.setLevel(GameState.volume * 20);
                } else {
                    volumeControl.setLevel(60);
                }
                player.start();
            }
        }
        catch (Exception exception) {
            return false;
        }
        return true;
    }

    public static final boolean stopPlayback() {
        if (player != null) {
            try {
                player.stop();
                player.deallocate();
                // Clearing player lets the next loadTrack start fresh. If stop or deallocate
                // throws, false is returned and player is kept.
                player = null;
            }
            catch (MediaException mediaException) {
                return false;
            }
        }
        return true;
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        // When a background track ends, a new random one starts; when the menu track ends, it
        // restarts. Effects simply end.
        if (event == "endOfMedia") {
            if (GameState.currentTrack < 5) {
                GameScreen.playSound(GameState.randomUpTo(4));
            }
            if (GameState.currentTrack == 8) {
                GameScreen.playSound(8);
            }
        }
    }
}

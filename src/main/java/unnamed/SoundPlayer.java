/*
 * Plays one audio track at a time through a single shared MMAPI Player, and only for channel 0;
 * calls for any other channel return at once. setResources supplies the file list. loadTrack
 * builds a player from a file's extension-derived MIME type, and playTrack either loads a new
 * track or rewinds the one already loaded. schedulePlay, scheduleStop and setSavedVolume only
 * record a request, and applyPending later carries it out. All state is static and shared.
 */
package unnamed;

import com.slg.j2me.lib.sys.Application;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

// AUDIO RESOURCES AND PLAYBACK
public final class SoundPlayer implements PlayerListener {

    private static Player player;
    private static VolumeControl volumeControl;
    private static SoundPlayer instance = null;
    public static boolean soundEnabled = true;
    public static int volume = 50;
    /**
     * Holds -1 when no track is loaded; playTrack compares against it to choose between loading
     * and rewinding.
     */
    public static int currentIndex = -1;
    
    
    // File extension to MIME type
    private static final String[][] mimeTypes =
    {
        {
            ".amr", "audio/amr"
        }, {
            ".mid", "audio/midi"
        }
    };
    private static String audioFiles[];

    public static void setResources(int channel, String files[])
    {
        if (channel != 0)
            return;
        audioFiles = files;
        if (instance == null)
            instance = new SoundPlayer();
        // Resetting forces the next play to reload from the new list, even when the index matches
        // one from the old list.
        currentIndex = -1;
    }

    private static boolean loadTrack(int trackIndex)
    {
        // The previous player is released before a new one is built, so at most one is held;
        // errors during teardown are ignored.
        if (player != null)
            try
            {
                player.removePlayerListener(instance);
                player.stop();
                player.close();
                player.deallocate();
                player = null;
            }
            catch (MediaException mediaexception) { }
            catch (Exception exception) { }
        volumeControl = null;
        String mimeType = null;
        try
        {
        	int i = 0;
            // The loop does not break, so a later match would override an earlier one; for
            // example, "x.mid" maps to "audio/midi".
            for (; i < mimeTypes.length; i++)
                if (audioFiles[trackIndex].endsWith(mimeTypes[i][0]))
                    mimeType = mimeTypes[i][1];

            // Unknown extensions, missing resources and players that fail to load return false
            // and leave currentIndex unchanged.
            if (mimeType == null)
                return false;
            InputStream inputStream = Application.instance.getClass().getResourceAsStream(audioFiles[trackIndex]);
            if (inputStream == null)
                return false;
            player = Manager.createPlayer(inputStream, mimeType);
            if (player != null)
            {
                player.addPlayerListener(instance);
                player.realize();
                player.prefetch();
                // getControl may return null, which is why later volume calls check volumeControl
                // first.
                volumeControl = (VolumeControl)player.getControl("VolumeControl");
            }
        }
        catch (MediaException mediaexception1) { return false; }
        catch (IOException ioexception) { return false; }
        catch (Exception exception1) { return false; }
        // Reached only when no exception occurred and the extension and resource were found.
        currentIndex = trackIndex;
        return true;
    }

    public static void stopPlayback()
    {
        if (player != null)
            try
            {
                player.removePlayerListener(instance);
                player.stop();
                player.close();
                player.deallocate();
                player = null;
            }
            catch (MediaException mediaexception) { }
            catch (Exception exception) { }
        volumeControl = null;
        currentIndex = -1;
        Application.collectGarbage();
    }

    private static void playTrack(int channel, int trackIndex, boolean loop)
    {
        if (!soundEnabled || channel != 0)
            return;
        try
        {
            // For the same index, the loaded player is reused: it is stopped and rewound to time 0
            // so it restarts from the beginning.
            if (trackIndex != currentIndex)
            {
                if (!loadTrack(trackIndex))
                    return;
            } else
            {
                player.stop();
                player.setMediaTime(0L);
            }
            // Under MMAPI, a loop count of -1 repeats without end, and 1 plays once.
            player.setLoopCount(loop ? -1 : 1);
            player.start();
            if (volumeControl != null)
                volumeControl.setLevel(volume);
        }
        catch (MediaException mediaexception) { }
        catch (Exception exception) { }
    }

    private static void stopChannel(int channel)
    {
        if (channel != 0)
        {
            return;
        } else
        {
            stopPlayback();
            return;
        }
    }

    private static void setVolume(int channel, int level)
    {
        if (channel != 0)
        {
            return;
        } else
        {
            volume = level;
            if (volumeControl != null)
                volumeControl.setLevel(volume);
            return;
        }
    }

    public static void setSoundEnabled(boolean enabled)
    {
    	soundEnabled = enabled;
        // Disabling stops the current track, but enabling again does not resume it.
        if (!soundEnabled)
            stopChannel(0);
    }

    /**
     * Left empty; the instance exists so that add and remove listener calls have a target.
     */
    public final void playerUpdate(Player player1, String event, Object eventData)
    {
    }

    /**
     * -2 means nothing is pending, -1 means a stop is pending, and any other value is a track to
     * play.
     */
    private static int pendingIndex = -2;
    /**
     * Starts equal to volume (50), so applyPending leaves the volume alone until setSavedVolume
     * changes it.
     */
    public static int savedVolume = volume;
    public static boolean pendingLoop;

    public static void scheduleStop(int channel)
    {
        if (channel != 0)
            return;
        // Overwrites any pending play, so the last request before applyPending wins.
        pendingIndex = -1;
    }

    public static void schedulePlay(int channel, int trackIndex, boolean loop)
    {
        if (channel != 0)
        {
            return;
        } else
        {
            pendingIndex = trackIndex;
            pendingLoop = loop;
            return;
        }
    }

    public static void setSavedVolume(int channel, int level)
    {
        if (channel != 0)
        {
            return;
        } else
        {
            savedVolume = level;
            return;
        }
    }

    /**
     * Volume is applied first, then a stop or play, and pendingIndex returns to -2 so each request
     * runs once. For example, schedulePlay(0, 3, true) followed by two applyPending calls plays
     * track 3 looped on the first call and does nothing on the second.
     */
    public static void applyPending()
    {
    	if (savedVolume != volume)
            setVolume(0, savedVolume);
    	if (pendingIndex == -1)
        {
            stopChannel(0);
            pendingIndex = -2;
            return;
        }
    	if (pendingIndex != -2) {
            playTrack(0, pendingIndex, pendingLoop);
            pendingIndex = -2;
        }
    }
	
}

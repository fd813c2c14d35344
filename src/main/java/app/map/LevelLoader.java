/*
 * Manages sound. play stops what is running and queues a request, and update (called from each
 * game-loop pass) starts it. Every operation acts on the single clip in slot 1, which playByName
 * loads from a stage name. resume restarts the last started sound looping.
 */
package app.map;

public final class LevelLoader
{
    private static SoundClip[] sounds;
    private static int pendingSound = -1;
    private static int currentSound = -1;
    private static boolean pendingLoop = false;
    private static int soundCount;

    public static void init(int count)
    {
        // Allocates nine slots whatever count is passed.
        soundCount = 9;
        sounds = new SoundClip[soundCount];
    }

    public static void play(int soundId, boolean loop)
    {
        if (!GameState.soundOn)
            return;
        
        // Stops immediately but defers the start to update.
        stopAll();
        pendingSound = soundId;
        pendingLoop = loop;
    }

    public static void stop(int index)
    {
        // The index is range-checked, but slot 1 is the one stopped.
        if (index >= 0 && index < soundCount)
        {
            if (sounds[1] != null)
                sounds[1].stopAll();
        }
    }

    public static void stopAll()
    {
        if (sounds[1] != null)
            sounds[1].stopAll();
    }

    public static void resume()
    {
        // The sound is always restarted looping, whatever loop flag it first had.
        if (currentSound >= 0)
            play(currentSound, true);
    }

    public static void update()
    {
        if (pendingSound >= 0)
        {
            boolean loop = pendingLoop;
            int index = pendingSound;
            
            if (index >= 0 && index < soundCount && GameState.soundOn)
            {
                if (sounds[1] != null)
                {
                    currentSound = index;
                    sounds[1].play(loop);
                }
            }
            
            // The request is consumed even when sound is off or no clip is loaded, so it is not
            // retried.
            pendingSound = -1;
        }
    }

    public static int playByName(int index, int param1, int param2)
    {
        String filename = GameState.stageNames[index];
        
        // An existing clip is released and reused instead of being recreated; the return value is
        // always 0.
        if (sounds[1] == null)
            sounds[1] = new SoundClip();
        else
            sounds[1].release();
        
        sounds[1].setName(filename);
        return 0;
    }

    public static int release()
    {
        if (sounds[1] != null)
        {
            // Stops before releasing, and nulling the slot makes the next playByName create a
            // fresh clip.
            stop(1);
            sounds[1].release();
            sounds[1] = null;
        }
        return 0;
    }
}

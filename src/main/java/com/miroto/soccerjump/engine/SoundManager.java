package com.miroto.soccerjump.engine;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

/**
 * Wraps a SoundPool. It records looped stream ids so that stopAll can end them.
 */
public class SoundManager {

    private static final int maxStreams = 10;

    private SoundPool mSoundPool;
    private HashMap<Integer, Integer> mSoundPoolMap;
    private AudioManager  mAudioManager;
    private Context       mContext;

    /**
     * A 0 marks a free slot. Only looped streams are recorded, and a loop started while all 10
     * slots are full is not tracked.
     */
    private int[] streamIDs = new int[maxStreams];
    
    /**
    * Constructor, setting up the variables
    */    
    public SoundManager(Context theContext)
    {
        init(theContext);
    }

    private void init(Context theContext) 
    {
        mContext = theContext;
        // The pool plays at most 4 streams at once. maxStreams only sizes the tracking table.
        mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        mSoundPoolMap = new HashMap<Integer, Integer>();
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        
        for(int i = 0; i < maxStreams; ++i) {
            streamIDs[i] = 0;
        }
    }
    

    /**
    * Add a new Sound to the SoundPool
    * 
    * @Param - Index - Index key for the sound
    * @Param - SoundID - Resource Id for the sound
    */
    public void addSound(int Index,int SoundID)
    {
        if (mSoundPoolMap != null && mSoundPool != null) {
            // Maps the caller's index to the sample id that load returns. Re-adding an index
            // replaces the mapping.
            mSoundPoolMap.put(Index, mSoundPool.load(mContext, SoundID, 1));
        }
    }    

    /**
     * Plays a sound, with the music stream volume
     */
    public void play(int soundID)
    {
        if (mSoundPoolMap != null && mSoundPool != null && mAudioManager != null) {
            int streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

            // An index never passed to addSound returns null from the map, and unboxing it throws.
            mSoundPool.play(mSoundPoolMap.get(soundID), streamVolume, streamVolume, 1, 0, 1f);
        }
    }
    
    /**
     * Plays a sound in a loop, with the music stream volume and returns the streamID
     */
    public int playLooped(int soundID)
    {
        if (mSoundPoolMap != null && mSoundPool != null && mAudioManager != null) {
            int streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

            // A loop count of -1 repeats until the stream is stopped.
            int streamID = mSoundPool.play(mSoundPoolMap.get(soundID), streamVolume, streamVolume, 1, -1, 1f);

            for(int i = 0; i < maxStreams; ++i) {
                if (streamIDs[i] == 0) {
                    streamIDs[i] = streamID;
                    break;
                }
            }

            // A failed play returns 0, which leaves the slot it took still reading as free.
            return (streamID);
        }

        return(0);
    }
    
    /**
     * Stop playing a specific stream
     */
    public void stop(int streamID) {
        if (mSoundPoolMap != null && mSoundPool != null) {
            for(int i = 0; i < maxStreams; ++i) {
                if (streamIDs[i] == streamID) {
                    streamIDs[i] = 0;
                    break;
                }
            }
            // Stops the stream even when it was not in the table.
            mSoundPool.stop(streamID);
        }
    }
    
    /**
     * Stop all sounds currently playing
     */
    public void stopAll() {
        if (mSoundPoolMap != null && mSoundPool != null) {
            for(int i = 0; i < maxStreams; ++i) {
                if (streamIDs[i] > 0) {
                    mSoundPool.stop(streamIDs[i]);
                    streamIDs[i] = 0;
                }
            }
        }
    }
    
    /**
     * Pause a currently playing sound
     */
    public void pause(int streamID) {
        if (mSoundPoolMap != null && mSoundPool != null) {
            mSoundPool.pause(streamID);
        }
    }
    
    /**
     * Resume a sound
     */
    public void resume(int streamID) {
        if (mSoundPoolMap != null && mSoundPool != null) {
            mSoundPool.resume(streamID);
        }
    }
    
    /**
     * Releases any resources we've been using
     */
    public void cleanup()
    {
        // After release the pool cannot play again, so call this last.
        if (mSoundPool != null) {
            mSoundPool.release();
        }
        if (mSoundPoolMap != null) {
            mSoundPoolMap.clear();
        }
        if (mAudioManager != null) {
            mAudioManager.unloadSoundEffects();
        }
    }
    
}

/*
 * Plays a WAV sound taken from a SoundBank through an MMAPI Player that is created and prepared
 * once per clip. Playback goes through the bank's shared currentClip field: play stops the
 * recorded clip and records this one, and stop clears the record only when it points here. Every
 * failure is swallowed, so calls silently do nothing.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

	public final class SoundClip
	{
		
		private SoundBank soundBank;
		private SoundData soundData;
	    public Player player;

	    
	    public SoundClip(SoundBank soundBank1, String sound)
	    {
	        soundBank = soundBank1;
	        soundData = soundBank.loadSound(sound);
	        try
	        {
	            player = Manager.createPlayer(new ByteArrayInputStream(soundData.data, 0, soundData.length), "audio/x-wav");
	            // Realizing and prefetching here acquires resources up front, so each play only
	            // needs start.
	            player.realize();
	            player.prefetch();
	        }
	        catch(Exception exception) { }
	    }

	    // Only one clip plays at a time: the bank's current clip is stopped first.
	    public final void play(int loops)
	    {
	        try 
	        {
	            if(soundBank.currentClip != null)
	                soundBank.currentClip.stop();
	            // Under MMAPI, -1 loops forever; zero throws and is swallowed.
	            player.setLoopCount(loops);
	            // A clip stopped partway starts again from its beginning.
	            player.setMediaTime(0);
	            player.start();
	            // Recorded only after start succeeds; if a step throws, the old clip may already
	            // be stopped and currentClip null.
	            soundBank.currentClip = this;
	        }
	        catch(Exception exception) { }
	    }

	    public final void stop()
	    {
	        try
	        {
	            player.stop();
	            // The identity check keeps stopping an idle clip from clearing another clip's
	            // record.
	            if(soundBank.currentClip == this)
	                soundBank.currentClip = null;
	        }
	        catch(Exception exception) { }
	    }

	
	}

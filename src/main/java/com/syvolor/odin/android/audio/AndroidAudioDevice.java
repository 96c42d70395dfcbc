/*
 * Plays sound effects and music on Android. Short sounds are loaded from assets into a SoundPool
 * and played as streams. Music runs through one MediaPlayer fed from an AndroidAudioPlaylist.
 * Looping effect streams are kept in a fixed array so pauseAll, resumeAll and stopAll can reach
 * them, and every volume is scaled by the system music volume. When a music track finishes, the
 * next one from the active playlist starts, so a playlist keeps cycling until it is stopped,
 * replaced, or a track fails to start. Playlists can also be read from the device's media store.
 */
package com.syvolor.odin.android.audio;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.SoundPool;
import android.net.Uri;
import android.provider.MediaStore;

import com.syvolor.odin.android.AndroidApp;
import com.syvolor.odin.audio.AudioPlaylist;
import com.syvolor.odin.audio.AudioTrack;
import com.syvolor.odin.audio.BaseAudioDevice;

import java.io.IOException;
import java.util.Vector;

public class AndroidAudioDevice extends BaseAudioDevice
{
	/**
	 * Projection that asks the media store for every column.
	 */
	static final String[] QUERY_STAR = new String[]{"*"};
	
	private AndroidApp m_AndroidApp;
	
	private MediaPlayer m_MusicPlayer;
	private SoundPool m_SoundPool;
	/**
	 * Stream IDs of looping effects, sized to the pool's maximum number of sources; a slot holding
	 * a value below 1 is free.
	 */
	private int[] m_LoopingStreams;
	
	private AndroidAudioPlaylist m_ActivePlaylist;
	
	// ****************************************
	// Initialisation
	
	public AndroidAudioDevice(AndroidApp aApp)
	{
		super(aApp);
		
		m_AndroidApp = aApp;
		
		// Read from the game config; it sets both the pool's stream limit and the capacity for
		// looping streams.
		int maxSources = m_AndroidApp.getGame().getConfig().getInteger("audio.maxsources");
		m_SoundPool = new SoundPool(maxSources, AudioManager.STREAM_MUSIC, 0);
		m_LoopingStreams = new int[maxSources];
	}

	// ****************************************
	// Internals
	
	private void addLoopingStream(int aStream)
	{
		// Takes the first free slot. When all slots are taken, the stream is not recorded, and the
		// bulk pause, resume and stop calls miss it.
		for (int i=0; i<m_LoopingStreams.length; i++)
		{
			if (m_LoopingStreams[i] < 1)
			{
				m_LoopingStreams[i] = aStream;
				break;
			}
		}
	}
	
	private float makeVolume(float aVolume)
	{
		AudioManager am = (AudioManager)m_AndroidApp.getActivity().getSystemService(Context.AUDIO_SERVICE);
		// Scales by the system music volume as a fraction. For example, gain 0.5 with volume 6 of
		// 15 gives 0.5 * 0.4 = 0.2.
		return aVolume * (am.getStreamVolume(AudioManager.STREAM_MUSIC) / (float)am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)); 
	}
	
	private void playNextPlaylistTrack()
	{
		// Releases the previous player first, so at most one music track plays at a time.
		stopMusic();
		
		if (m_ActivePlaylist != null)
		{
			AudioTrack nextTrack = m_ActivePlaylist.getNextTrack();
			if (nextTrack != null)
			{
				String dataSource = nextTrack.getFileName();
				if (dataSource != null)
				{
					try
					{
						float volume = makeVolume(m_ActivePlaylist.getVolume());
						m_MusicPlayer = new MediaPlayer();
						m_MusicPlayer.setVolume(volume, volume);
						
						if (nextTrack.isResource())
						{
							// Asset tracks are passed by file descriptor, offset and length; other
							// tracks are passed by path.
							AssetFileDescriptor afd = m_AndroidApp.getActivity().getAssets().openFd(dataSource);
							m_MusicPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
							afd.close();
						}
						else
						{
							m_MusicPlayer.setDataSource(dataSource);
						}
						
						m_MusicPlayer.setOnCompletionListener(new OnCompletionListener()
						{
							@Override
							public void onCompletion(MediaPlayer mp) 
							{
								// Chains playback: each completion stops this player and starts
								// the playlist's next track.
								playNextPlaylistTrack();
							}
						});
						// Any failure is only printed; the music stays off, which ends the chain.
						m_MusicPlayer.prepare();
						m_MusicPlayer.start();
					}
					catch (IllegalArgumentException e)
					{
						e.printStackTrace();
					}
					catch (IllegalStateException e)
					{
						e.printStackTrace();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	private void removeLoopingStream(int aStream)
	{
		for (int i=0; i<m_LoopingStreams.length; i++)
		{
			if (m_LoopingStreams[i] == aStream)
			{
				m_LoopingStreams[i] = 0;
				break;
			}
		}
	}
	
	private void stopMusic()
	{
		if (m_MusicPlayer != null)
		{
			m_MusicPlayer.reset();
			m_MusicPlayer.release();
			m_MusicPlayer = null;
		}
	}
	
	// ****************************************
	// BaseAudioDevice overrides
	
	@Override
	public void destroy()
	{
		if (m_SoundPool != null)
		{
			m_SoundPool.release();
			m_SoundPool = null;
			// A null looping array makes pauseAll, resumeAll and stopAll skip effects after
			// destroy.
			m_LoopingStreams = null;
		}
		stopMusic();
	}
	
	@Override
	public int getMaxSimultaneousSources()
	{
		return 8;
	}
	
	@Override
	public AudioPlaylist findPlaylistID(String id)
	{
		// Re-queries the media store on every call and compares the given ID with each playlist's
		// ID, which is the media store ID as decimal text.
		if (id != null)
		{
			AudioPlaylist[] playlists = queryPlaylists(false);
			if (playlists != null)
			{
				for (int i=0; i<playlists.length; i++)
				{
					AudioPlaylist playlist = playlists[i];
					if (playlist != null && id.equals(playlist.getID()))
						return playlist;
				}
			}
		}
		return null;
	}

	@Override
	public int loadBuffer(String fileName) throws IOException 
	{
		// The asset is opened under a lowercased name but mapped under the name as given.
		AssetFileDescriptor afd = m_AndroidApp.getAssets().openFd(fileName.toLowerCase());
		int nSoundID = m_SoundPool.load(afd, 1);
		afd.close();
		mapBuffer(fileName, nSoundID);
		return nSoundID;
	}

	@Override
	public void pause(int streamID) 
	{
		m_SoundPool.pause(streamID);
	}

	@Override
	public void pauseAll() 
	{
		if (m_LoopingStreams != null)
		{
			for (int i=0; i<m_LoopingStreams.length; i++)
			{
				pause(m_LoopingStreams[i]);
			}
		}
		if (m_MusicPlayer != null)
		{
			m_MusicPlayer.pause();
		}
	}

	@Override
	public int play(int bufferID, float gain, boolean bLoop, int priority) 
	{
		// Buffer ID -1 plays nothing and returns -1, which stop also ignores.
		if (bufferID != -1)
		{
			float volume = makeVolume(gain);
			// A loop count of -1 repeats until stopped and 0 plays once; the rate is fixed at 1.0.
			int streamID = m_SoundPool.play(bufferID, volume, volume, priority, (bLoop ? -1 : 0), 1.0f);
			if (bLoop)
			{
				addLoopingStream(streamID);
			}
			return streamID;
		}
		return -1;
	}

	@Override
	public void playMusic(AudioPlaylist playlist) 
	{
		m_ActivePlaylist = (AndroidAudioPlaylist)playlist;
		playNextPlaylistTrack();
	}

	@Override
	public void playMusic(String fileName, float volume) 
	{
		// Wraps one asset file in a single-track playlist whose name and ID are both the file
		// name.
		m_ActivePlaylist = new AndroidAudioPlaylist(fileName, fileName);
		
		AndroidAudioTrack track = new AndroidAudioTrack(fileName, true);
		m_ActivePlaylist.addTrack(track);
		m_ActivePlaylist.setVolume(volume);
		
		playNextPlaylistTrack();
	}

	@Override
	public AudioPlaylist[] queryPlaylists(boolean longTracks) 
	{
		AudioPlaylist[] playlists = null;
		Vector<AudioPlaylist> tempList = new Vector<AudioPlaylist>();

		try
		{
		    Activity activity = m_AndroidApp.getActivity();
		    ContentResolver contentResolver = activity.getContentResolver();
		    // Each playlist row triggers a second query for its members, whose DATA column gives a
		    // file path used as a non-asset track.
		    Cursor cursor = contentResolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, QUERY_STAR, null, null, null);
		    if (cursor != null)
		    {
		    	cursor.moveToFirst();
			
		    	while (!cursor.isAfterLast())
		    	{
		    		int nPlaylistID = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID));
		    		String sPlaylistName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME));
					
					AndroidAudioPlaylist playlist = new AndroidAudioPlaylist(sPlaylistName, Integer.toString(nPlaylistID));
	                Uri playlistUri = MediaStore.Audio.Playlists.Members.getContentUri("external", nPlaylistID);
	                Cursor playlistCursor = activity.getContentResolver().query(playlistUri, QUERY_STAR, null, null, null);

	                playlistCursor.moveToFirst();
	                while (!playlistCursor.isAfterLast())
	                {
	                    // Location
	                	String sTrackPath = playlistCursor.getString(playlistCursor.getColumnIndex(MediaStore.Audio.Media.DATA));
	                	AndroidAudioTrack track = new AndroidAudioTrack(sTrackPath, false);
						playlist.addTrack(track);
	
	                	playlistCursor.moveToNext();
	                }
					playlistCursor.close();
	
					tempList.addElement(playlist);
		    		cursor.moveToNext();
		    	}
			    cursor.close();
		    }
		}
		catch(Exception e)
		{
			// Errors are only printed; playlists gathered before the failure are still returned.
			e.printStackTrace();
		}
		
		// The result is never null; if no playlists were read, it is an empty array.
		int nNumPlaylists = tempList.size();
		playlists = new AudioPlaylist[nNumPlaylists];
		for (int i=0; i<nNumPlaylists; i++)
		{
			playlists[i] = tempList.elementAt(i);
		}
		return playlists;
	}

	@Override
	public void resume(int streamID) 
	{
		m_SoundPool.resume(streamID);
	}

	@Override
	public void resumeAll() 
	{
		if (m_LoopingStreams != null)
		{
			for (int i=0; i<m_LoopingStreams.length; i++)
			{
				resume(m_LoopingStreams[i]);
			}
		}
		if (m_MusicPlayer != null)
		{
			m_MusicPlayer.start();
		}
	}

	@Override
	public void setPitch(int streamID, float pitch) 
	{
		m_SoundPool.setRate(streamID, pitch);
	}

	@Override
	public void stop(int streamID) 
	{
		if (streamID != -1)
		{
			m_SoundPool.setLoop(streamID, 0);
			m_SoundPool.setVolume(streamID, 0, 0);	// Silence the stream before stopping it
			m_SoundPool.stop(streamID);
			// Freeing the looping slot lets addLoopingStream reuse it.
			removeLoopingStream(streamID);
		}
	}

	@Override
	public void stopAll()
	{
		if (m_LoopingStreams != null)
		{
			for (int i=0; i<m_LoopingStreams.length; i++)
			{
				stop(m_LoopingStreams[i]);
			}
		}
		stopMusic();
	}
}

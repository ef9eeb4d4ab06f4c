/*
 * Wraps one MediaPlayer that plays a single sound from the app's assets, created lazily on first
 * play or by an explicit load. _loaded records whether the asset opened and the player prepared;
 * getDuration and play check it so a missing or broken file is skipped without throwing. stop
 * re-prepares the player so it can be started again. destroy releases it, after which a later play
 * loads it afresh.
 */
package com.soldazo.journals.audio;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

public class GameAudio {
	
	public static final int TYPE_EFFECT = 0;
	public static final int TYPE_MUSIC = 1;
	
	private Activity _gameActivity;
	private boolean _loaded = false;
	private String _url;
	private String _soundId;
	private int _type;
	private boolean _loop;
	private MediaPlayer _media;
	
	public GameAudio(Activity gameActivity, String soundId, String url, int type) {
		_gameActivity = gameActivity;
		_soundId = soundId;
		_url = url;
		_type = type;
		_loop = false;
		
		_loaded = false;
	}
	
	public void load()
	{
		AssetFileDescriptor fd;

		try 
	    {
			// openFd fails for assets stored compressed as well as for missing ones, and both
			// cases are logged as not found.
			fd = _gameActivity.getAssets().openFd(_url);
	    	_loaded = true;
	    }
	    catch (IOException e)
	    {
	    	_loaded = false;
	    	Log.e("GameAudio", "Audio file not found [" + _url + "]");
	    	return;
	    }
		
		try
		{
			_media = new MediaPlayer();
			// The asset lives inside the APK, so the player is given the offset and length of this
			// sound within the shared descriptor rather than the whole file.
			_media.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			_media.prepare();
			fd.close();
		}
		catch(IOException e)
		{
			_loaded = false;
			Log.e("GameAudio", "Error preparing audio file [" + _url + "]");
		}	

	}

	public int getDuration()
	{
		// 0 stands for unknown or unplayable; when _loaded is true the player has been prepared,
		// so its duration can be read.
		return _loaded ? _media.getDuration() : 0;
	}
	
	public void play(boolean loop)
	{
		_loop = loop;
		
		if (_media == null)
		{
			load();
		}

		// nothing to play if the file could not be loaded or prepared
		if (_media == null || !_loaded)
		{
			return;
		}

		_media.setLooping(loop);
		_media.start();
	}
	
	public void stop()
	{
		if (_media != null)
		{
			if (_media.isPlaying()){
				_media.stop();
				// A stopped player must be prepared again before the next start.
				try
				{
					_media.prepare();
				}
				catch(IOException e)
				{
					_loaded = false;
					Log.e("GameAudio", "Error preparing audio file [" + _url + "]");
				}
			}
		}
	}
	
	public void setVolume(float value)
	{
		if (_media != null)
		{
			_media.setVolume(value, value);
		}
	}
	
	public void pause()
	{
		// Only a started player may be paused; a prepared or stopped one would go to its error state.
		if (_media != null && _media.isPlaying()){
			_media.pause();
		}
	}
	
	public void resume()
	{
		if (_media != null){
			// Goes through play with the saved loop flag; start on a paused player continues from
			// where it paused.
			play(_loop);
		}
	}
	
	public boolean isPlaying()
	{
		return _media == null ? false : _media.isPlaying();
		
	}
	
	public void destroy()
	{
		if (_media != null)
		{
			_media.release();
			_media = null;
		}
	}
}

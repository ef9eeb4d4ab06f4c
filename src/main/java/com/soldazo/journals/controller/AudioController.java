/*
 * Keeps one GameAudio per sound id in a map and routes play, stop, pause, resume and volume calls
 * to it by id. init must run first to set the activity and create the map. Background music is
 * tracked by id so that only one music track plays at a time. The lifecycle hooks use that id to
 * pause everything and later resume only that track. onDestroy releases every player and drops the
 * singleton.
 */
package com.soldazo.journals.controller;

import android.app.Activity;

import com.soldazo.journals.audio.GameAudio;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

public class AudioController implements IAppLifecycle {
	
	private static AudioController _instance;
	private HashMap<String, GameAudio> _audioLibrary;
	private Activity _gameActivity;
	private String _currentBGMusic;
	
	public static AudioController getInstance(){
		if (_instance == null) {
		  _instance = new AudioController();
		}
		return _instance;
	}
	
	/**
	 * Singleton
	 */
	private AudioController(){ }
	
	public void init(Activity gameActivity)
	{
		_gameActivity = gameActivity;
		_audioLibrary = new HashMap<String, GameAudio>();
	}
	
	public int load(String soundId, String url, int type)
	{
		GameAudio gameAudio = getAudioFromLibrary(soundId);
		
		// A repeated id keeps the first entry: the url and type of later calls are ignored and
		// only the stored duration is returned.
		if (gameAudio == null)
		{	
			gameAudio = new GameAudio(_gameActivity, soundId, url, type);
			// The entry is stored before loading and kept even when loading fails, so its duration
			// reads 0 and later calls reuse it instead of creating a new one.
			_audioLibrary.put(soundId, gameAudio);
			gameAudio.load();
		}
		
		return gameAudio.getDuration();
	}
	
	public void play(String soundId, String url, boolean loop, int type)
	{
		GameAudio gameAudio = getAudioFromLibrary(soundId);
 
		if (gameAudio == null)
		{	
			load(soundId, url, type);
			gameAudio = getAudioFromLibrary(soundId);
		}
		
		if (type == GameAudio.TYPE_MUSIC)
		{
			// A previous track that is playing is stopped and re-prepared first, so replaying the
			// same id restarts it from the beginning.
			if (_currentBGMusic != null) {
				stop(_currentBGMusic, GameAudio.TYPE_MUSIC);
			}
			_currentBGMusic = soundId;
		}

		gameAudio.play(loop);
	}
	
	public void stop(String soundId, int type)
	{
		GameAudio gameAudio = getAudioFromLibrary(soundId);
		
		if (gameAudio != null) {
			gameAudio.stop();
		}
	}
	
	public void pause(String soundId, int type)
	{
		GameAudio gameAudio = getAudioFromLibrary(soundId);
 
		if (gameAudio != null)
		{
			gameAudio.pause();
		}
	}
	
	public void resume(String soundId, int type)
	{
		GameAudio gameAudio = getAudioFromLibrary(soundId);
		if (gameAudio != null) {
			gameAudio.resume();
		}
	}
	
	public void setVolume(String soundId, float value, int type)
	{
		GameAudio gameAudio = getAudioFromLibrary(soundId);
 
		if (gameAudio != null)
		{
			gameAudio.setVolume(value);
		}
	}
	
	private GameAudio getAudioFromLibrary(String soundId)
	{
		if (_audioLibrary.containsKey(soundId))
		{
			return _audioLibrary.get(soundId);
		}
		else
		{
			return null;
		}
	}
	
	@Override
	public void onPause(){
		pauseAllSounds();					  
	}
	
	private void pauseAllSounds()
	{
		if (_currentBGMusic != null)
		{
			GameAudio ga = getAudioFromLibrary(_currentBGMusic);
			if (ga != null && ga.isPlaying())
			{
				pause(_currentBGMusic, GameAudio.TYPE_MUSIC);
			}
			else
			{
				// Music that is not playing here was stopped or had finished, so it is forgotten
				// and onResume will not start it again.
				_currentBGMusic = null;
			}
		}
		
		if (_audioLibrary != null)
		{
			Iterator<Entry<String, GameAudio>> iter = _audioLibrary.entrySet().iterator();
			while(iter.hasNext())
			{
				Entry<String, GameAudio> entry = iter.next();
				GameAudio audio = entry.getValue();
				// Pausing a sound that is not playing does nothing, so the music paused above is
				// unaffected.
				audio.pause();
			}
		}
	}

	@Override
	public void onResume() {
		// Only the music track is resumed; effects paused in onPause stay paused.
		resumeMusic();
	}
	
	private void resumeMusic()
	{
		if (_currentBGMusic != null) 
		{
			resume(_currentBGMusic, GameAudio.TYPE_MUSIC);
		}
	}

	@Override
	public void onDestroy()
	{
		if (_audioLibrary != null)
		{
			pauseAllSounds();
			
			Iterator<Entry<String, GameAudio>> iter = _audioLibrary.entrySet().iterator();
			while(iter.hasNext())
			{
				Entry<String, GameAudio> entry = iter.next();
				GameAudio audio = entry.getValue();
				audio.destroy();
				// Removing through the iterator avoids a ConcurrentModificationException while
				// walking the map.
				iter.remove();
			}
			_audioLibrary = null;
		}
		
		_currentBGMusic = null;
		_gameActivity = null;
		// The next getInstance builds a fresh controller, which needs init again before use.
		_instance = null;
	}
}

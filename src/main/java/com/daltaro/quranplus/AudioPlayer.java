/*
 * Plays recitation audio ayah by ayah for a Cordova web page. A "play" call stops any running
 * playback. It reloads the reciter timing tables from AudioSqliteHelper when the reciters change,
 * checks and stores the thirteen play arguments in SetMode, then starts an AsyncTask that runs
 * StartPlaying on a background thread. StartPlaying loops over the ayah range and calls PlayAyah,
 * which opens the surah file in a MediaPlayer and polls its position until the ayah's end timing.
 * State moves UNINITIALIZED, INITIALIZED, CONFIGURED, PLAYING and back to CONFIGURED, while "stop"
 * only raises the shared mForceStop flag that the playing thread polls.
 */
package com.daltaro.quranplus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class AudioPlayer extends CordovaPlugin {    
	MediaPlayer mPlayer = null;
	String mAudioPath = "";
	
	AudioSqliteHelper mDbHelper;
	ArrayList<Integer> mReciterList;
	/**
	 * Indexed by position in mReciterList, then surah-1, then ayah; PlayAyah uses entry k's
	 * startTime as the point where ayah k ends and entry k-1's as where it begins.
	 */
	ArrayList<ArrayList<ArrayList<AudioSqliteHelper.Timings>>> mReciterTimingList;
	
	Context mContext;
	
	/**
	 * Gates the calls: SetMode needs at least INITIALIZED, StartPlayer needs CONFIGURED and
	 * StopPlayer acts only in PLAYING.
	 */
	State mState = State.UNINITIALIZED;
	
	String mMode = "";
	int mReciter1Index = -1;
	int mReciter2Index = -1;
	boolean mAutoNextAyah = false;
	boolean mAutoNextSurah = false;
	int mInterAyahDelay = -1;
	int mLoopCount = -1;
	int mAyahLoopCount = -1;
	int mStartSurah = -1;
	int mStopSurah = -1;
	int mStartAyah = -1;
	int mStopAyah = -1;
	int mVolume1 = -1;
	int mVolume2 = -1;
	
	/**
	 * Volatile because execute writes it on the plugin thread while the AsyncTask thread reads it
	 * in PlayAyah's polling loop.
	 */
	volatile boolean mForceStop = false;
	int mCurrentAyah = -1;
	
	/**
	 * Reciter whose file is played in the current pass; in Dual mode it alternates between the two
	 * reciter indexes.
	 */
	int mCurrentReciter = -1;

    /**
     * Sets the context.
     *
     * @param cordova The context of the main Activity.
     * @param webView The CordovaWebView Cordova is running in.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Kept for building alert dialogs and opening asset files.
        this.mContext = webView.getContext();
    }
    @SuppressWarnings("unused")
	@Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException 
    {
    	boolean result = false;
    	try
    	{
    		// Arguments by index: 0 mode, 1 and 2 reciters, 3 autoNextSurah, 4 interAyahDelay, 5
    		// loopCount, 6 ayahLoopCount, 7 and 8 start and stop surah, 9 and 10 start and stop
    		// ayah, 11 and 12 volumes.
    		if (action.equals("play")) 
    		{
    			StopPlayer();
    			synchronized(this) {}//waits until a stopped task has left StartPlaying, so that its fields are not rewritten under it
    			String reciter1 = args.getString(1);
    			String reciter2 = args.getString(2);
    			// The timing tables are rebuilt only on first use or when either reciter changes;
    			// resetting the state first lets InitializePlayer's guard pass.
    			if(mState == State.UNINITIALIZED || mReciter1Index != Integer.parseInt(reciter1) || mReciter2Index != Integer.parseInt(reciter2))
    			{
    				mState = State.UNINITIALIZED;
    				String audioPath = Environment.getExternalStorageDirectory().getPath() + "/QuranPlus/Audios/";
    				InitializePlayer(audioPath, reciter1, reciter2);
    			}
    			
    			SetMode(args.getString(0),args.getString(1),args.getString(2),args.getString(3),args.getString(4),args.getString(5),args.getString(6),args.getString(7),args.getString(8),args.getString(9),args.getString(10),args.getString(11), args.getString(12));
    			// StartPlayer starts a task only if SetMode reached CONFIGURED.
    			StartPlayer();

    		    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
    		    callbackContext.sendPluginResult(pluginResult);
    			result = true;
    		}
    		else if(action.equals("stop"))
    		{
    			StopPlayer();
    			callbackContext.success();
    			result = true;
    		}
    		else
    		{
    			callbackContext.error(action + " is not implemented.");
                result = false;
    		}
    	}
    	catch(Exception e)
    	{
            callbackContext.error(e.toString());
            e.printStackTrace();
            result = false;
    	}
        return result;
    }
    
    void ShowAlert(final String message, final String title)
    {
    	cordova.getActivity().runOnUiThread(new Runnable() {
  		  public void run() 
  		  {
			  // The "SendToJavascript" title marks the message as script to run in the web view
			  // rather than text for a dialog.
			  if(title.equalsIgnoreCase("SendToJavascript"))
			  {
				  webView.sendJavascript(message);
			  }
			  else
			  {
		            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		            builder.setMessage(message);
		            builder.setTitle(title);
		            AlertDialog dlg = builder.create();
		            dlg.show();
			  }
  		  }
  		});    	
    }
    public void CreatePlayer()
    {
		// Builds a player only when none is open, so in Single mode with no delay the same player
		// keeps running from one ayah into the next.
		if (mPlayer == null)
		{
			mPlayer = new MediaPlayer();

			if(mVolume1 != -1)
			{
				// Volume is on a 0 to 10 scale, so 7 becomes 0.7 for both channels.
				float volume = mVolume1/10.0f;
				mPlayer.setVolume(volume, volume);
			}			
			
			// For example surah 2 with reciter 5 gives mAudioPath + "Audio5/002.m4a".
			String number = String.format("%03d", mStartSurah);//convert integer to 001,086,114,etc...
			String audioFileName = mAudioPath + "Audio" + mCurrentReciter + "/" + number + ".m4a";
    	
			mPlayer.reset();
    	        try 
    	        {
    	        	if(audioFileName.contains("/android_asset/"))
    	        	{
    	        		audioFileName = audioFileName.split("/android_asset/")[1];
    	        		AssetFileDescriptor descriptor = mContext.getAssets().openFd(audioFileName);
    	        		mPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
    	        		descriptor.close();
    	        	}
    	        	else
    	        	{	       
	        			File fp = new File(audioFileName);
	        			if(fp.exists())//open the local file if it is present
		        		{
		        			FileInputStream fileInputStream = new FileInputStream(audioFileName);
		    	        	mPlayer.setDataSource(fileInputStream.getFD());
		    	        	fileInputStream.close();
		        		}	
	        			else
	        			{
	        				// When the file is not found, the external storage path is prefixed to
	        				// the name instead.
	        				mPlayer.setDataSource(Environment.getExternalStorageDirectory().getPath() + audioFileName);
	        			}
    	        	}
    	        } 
    	        catch (IOException e) 
    	        {
    	        	// Releasing the player leaves mPlayer null, which makes PlayAyah return at
    	        	// once.
    	        	ShowAlert("Cannot play " + audioFileName + "!", "Error");
    	        	TermPlayer();
    	        	mForceStop = true;//ends the playback with app.audio.playStop()
    	        	return;
    	        }
    	        
    	        try 
    	        {
    	            mPlayer.prepare();
    	        } 
    	        catch (IOException e) 
    	        {
    	        	ShowAlert("Cannot play " + audioFileName + "!", "Error");
    	        	TermPlayer();
    	        	mForceStop = true;
    	        }
		}    	
    }
    public void TermPlayer()
    {
    	if (mPlayer != null)
		{
			mPlayer.release();
			mPlayer = null;
		}
    }
    
    /**
     * Loads 114 surah timing lists for each reciter returned by GetReciters; if none come back it
     * returns while still UNINITIALIZED, so SetMode then refuses to configure.
     */
    public void InitializePlayer(String audioPath, String reciter1Index, String reciter2Index)
    {
    	if(mState == State.UNINITIALIZED)
    	{
	    	mAudioPath = audioPath;
	
			mDbHelper = new AudioSqliteHelper();
			mReciterTimingList = new ArrayList<ArrayList<ArrayList<AudioSqliteHelper.Timings>>>();
	    	mReciterList = mDbHelper.GetReciters(Integer.parseInt(reciter1Index), Integer.parseInt(reciter2Index));
	        
	        if(mReciterList.size() == 0) return;
	        for(int i = 0; i < mReciterList.size(); i++)
	        {
	        	ArrayList<ArrayList<AudioSqliteHelper.Timings>> surahTimingList = new ArrayList<ArrayList<AudioSqliteHelper.Timings>>();
	        	for(int j = 0; j < 114; j++)
	        	{
	        		ArrayList<AudioSqliteHelper.Timings> timingsList = mDbHelper.GetTimings(mReciterList.get(i), j+1);
		        	surahTimingList.add(timingsList);
	        	}
	        	mReciterTimingList.add(surahTimingList);
	        }
	        
	        mCurrentReciter = mReciter1Index;
	        mState = State.INITIALIZED;
    	}
    }
    
    public int GetTime(int reciterIndex, int surahIndex, int ayahIndex)//surahIndex is between 1 and 114, ayahIndex is between 0 and numAyahs-1, -1 can be used for ayahIndex but not surahIndex
    {
        // Maps the reciter id to its position in mReciterList; an unknown id returns -1.
        int reciterListIndex = -1;
        for(int i = 0; i < mReciterList.size(); i++)
        {
        	if(mReciterList.get(i) == reciterIndex)
        	{
        		reciterListIndex = i;
        		break;
        	}
        }
        
        if(reciterListIndex == -1) return -1;
        // Out-of-range ayahs return -1; for a surah with 7 entries, index 7 gives -1, while -1 is
        // resolved below to entry 6.
        if(surahIndex > 114 || ayahIndex > (mReciterTimingList.get(reciterListIndex).get(surahIndex-1).size()-1)) return -1;
        
        if(ayahIndex == -1)//-1 selects the last ayah of the surah (size-1)
        {
        	ayahIndex = mReciterTimingList.get(reciterListIndex).get(surahIndex-1).size()-1;
        }

        return mReciterTimingList.get(reciterListIndex).get(surahIndex-1).get(ayahIndex).startTime;
    }
    
    boolean ValidateReciterIndex(int reciterIndex)
    {
    	boolean found = false;
    	for(int i = 0; i < mReciterList.size(); i++)
    	{
    		if(reciterIndex == mReciterList.get(i))
    		{
    			found = true;
    			break;
    		}
    	}
    	return found;
    }
    /**
     * The range 1 to 114 matches the 114 surah lists loaded per reciter.
     */
    boolean ValidateSurahIndex(int surahIndex)//surah index between 1 and 114 only
    {
    	return surahIndex >= 1 && surahIndex <= 114;
    }
    boolean ValidateAyahIndex(int surahIndex, int ayahIndex)//ayah index below numayahs only
    {
    	// Counts the surah's ayahs in the first loaded reciter's table.
    	return ayahIndex < mReciterTimingList.get(0).get(surahIndex-1).size();
    }
    
    public void SetMode(String mode, String reciter1Index, String reciter2Index, String autoNextSurah, String interAyahDelay,  String loopCount, String ayahLoopCount, String startSurah, String stopSurah, String startAyah, String stopAyah, String volume1, String volume2)
    {
    	// Each check alerts and returns on the first bad value; fields set before it keep their
    	// new values, but the state stays unchanged, so StartPlayer does nothing.
    	if(mState == State.UNINITIALIZED)
    	{
    		ShowAlert("Cannot call SetMode before calling InitializePlayer!", "Error");
    		return;
    	}
    	mMode = mode;
		if( !mMode.equalsIgnoreCase("Single") && !mMode.equalsIgnoreCase("Dual") )
		{
			ShowAlert("Currently only single and dual modes are supported!", "Error");
			return;
		}
    	mReciter1Index = Integer.parseInt(reciter1Index);
		if(!ValidateReciterIndex(mReciter1Index))
		{
			ShowAlert("Invalid reciter index!", "Error");
			return;
		}
		mReciter2Index = Integer.parseInt(reciter2Index);
		if( mMode.equalsIgnoreCase("Dual") && !ValidateReciterIndex(mReciter2Index))
		{
			ShowAlert("Invalid reciter index!", "Error");
			return;
		}
		
		mAutoNextSurah = Boolean.parseBoolean(autoNextSurah); 
		
		mInterAyahDelay = Integer.parseInt(interAyahDelay);
		if(mInterAyahDelay < 0)
		{
			ShowAlert("Invalid inter ayah delay!", "Error");
			return;
		}
		
		mLoopCount = Integer.parseInt(loopCount);
		if(mLoopCount < 0)
		{
			ShowAlert("Invalid loop count!", "Error");
			return;
		}
		
		mAyahLoopCount = Integer.parseInt(ayahLoopCount);
		if(mAyahLoopCount < 0)
		{
			ShowAlert("Invalid ayah loop count!", "Error");
			return;
		}
		
		mStartSurah = Integer.parseInt(startSurah);
		if(!ValidateSurahIndex(mStartSurah))
		{
			ShowAlert("Invalid surah index!", "Error");
			return;
		}
		
		mStopSurah = Integer.parseInt(stopSurah);
		if(!ValidateSurahIndex(mStopSurah))
		{
			ShowAlert("Invalid surah index!", "Error");
			return;
		}
		
		mStartAyah = Integer.parseInt(startAyah);
		if(!ValidateAyahIndex(mStartSurah, mStartAyah))
		{
			ShowAlert("Invalid ayah index!", "Error");
			return;
		}
		
		mStopAyah = Integer.parseInt(stopAyah);
		// -1 means play to the end of the start surah; other values are checked against that same
		// surah.
		if(mStopAyah != -1 && !ValidateAyahIndex(mStartSurah, mStopAyah))
		{
			ShowAlert("Invalid ayah index!", "Error");
			return;
		}	
		
		mVolume1 = Integer.parseInt(volume1);
		mVolume2 = Integer.parseInt(volume2);
		if(mVolume1 < 0 || mVolume1 > 10 || mVolume2 < 0 || mVolume2 > 10)
		{
			ShowAlert("Invalid volume!", "Error");
			return;
		}			
		
		// Every configuration restarts from the start ayah with reciter 1.
		mCurrentReciter = mReciter1Index;//first time, we will start from reciter1
		mCurrentAyah = mStartAyah;
		mState = State.CONFIGURED;
    }    
	
    public void StartPlayer()
    {
    	if(mState == State.CONFIGURED)
    	{
    		// StartPlaying blocks while it polls, so it runs on the task's background thread
    		// rather than the caller's.
    		new AudioTask().execute(null, null, null);
		}
    }
    public void StopPlayer()
    {
    	if(mState == State.PLAYING)
    	{
    		// Only signals; the playing thread sees the flag in PlayAyah, then StartPlaying sends
    		// playStop, clears the flag and returns.
    		mForceStop = true;
    		mState = State.CONFIGURED;
    	}
    }    
    void PlayAyah()//just play the single ayah
    {
		CreatePlayer();
		if(mPlayer == null) return;//the file could not be opened
		
		int startTime = 0;
		// Ayah 0 starts at time 0; ayah 3 starts at entry 2's time and plays until entry 3's time.
		if(mCurrentAyah != 0)
			startTime = GetTime(mCurrentReciter, mStartSurah, mCurrentAyah-1);
		
		// A player still running from the previous ayah already sits at this ayah's start, so it
		// seeks only after a fresh open or when the ayah repeats.
		if(!mPlayer.isPlaying() || mAyahLoopCount > 1) 
				mPlayer.seekTo(startTime);
		
		int endTime = GetTime(mCurrentReciter, mStartSurah, mCurrentAyah);
		
    	mPlayer.start();                             
    	// Busy-polls the position until it passes endTime or a stop is requested.
    	while(!mForceStop)
    	{
    		if(mPlayer.getCurrentPosition() < endTime) continue;
    		
    		// With a delay or in Dual mode the next sound comes after a pause or from another
    		// reciter's file, so the player is released; otherwise it keeps running into the next
    		// ayah.
    		if(mInterAyahDelay > 0 || mMode.equalsIgnoreCase("Dual"))
    		{
    			mPlayer.stop();
    			TermPlayer();
    		}
    		
    		return;
    	}
    	if(mForceStop)
		{
    		mPlayer.stop();
    		TermPlayer();
		}    	
    }
    /**
     * Plays the start-to-stop ayah range mLoopCount times, each ayah mAyahLoopCount times; a loop
     * count of 0 goes straight to playFinish.
     */
    public synchronized void StartPlaying()
    {
    	mState = State.PLAYING;
    	mForceStop = false;
    	
		for(int x = 0; x < mLoopCount; x++)
		{
			while(true)
			{
				for(int y = 0; y < mAyahLoopCount; y++)
				{
					//only while playing mode (if stop button is pressed then jump out)
			  		int ayahId = mStartSurah*1000+mCurrentAyah;
					
			    	ShowAlert("app.audio.playStart(" + ayahId + ");", "SendToJavascript");
			    	
					PlayAyah();
	 				
	 				if(mForceStop)
	 				{
		 				ShowAlert("app.audio.playStop();", "SendToJavascript");
	 				    mForceStop = false;
	 				    mState = State.CONFIGURED;
	 					return;
	 				}
	 				
	 				// This delay is only between repeats of the same ayah, not after the last
	 				// repeat; the pause before the next ayah comes below.
	 				if(mInterAyahDelay > 0 && y < mAyahLoopCount-1)
					{
	 					try 
	 					{
	 					    Thread.sleep(mInterAyahDelay);
	 					} 
	 					catch (InterruptedException e) 
	 					{
	 					    e.printStackTrace();
	 					}				
					}
				}
				
				// In Dual mode each ayah plays with reciter 1 then reciter 2, and the ayah
				// advances only after reciter 2: ayah 0 R1, ayah 0 R2, ayah 1 R1.
				if(mMode.equalsIgnoreCase("Dual"))
				{
					if(mCurrentReciter == mReciter1Index)
					{
						mCurrentReciter = mReciter2Index;
					}
					else
					{
						mCurrentReciter = mReciter1Index;
						mCurrentAyah++;
						
						if(mInterAyahDelay > 0)
						{
		 					try 
		 					{
		 					    Thread.sleep(mInterAyahDelay);
		 					} 
		 					catch (InterruptedException e) 
		 					{
		 					    e.printStackTrace();
		 					}				
						}
					}
				}
				else
				{
					mCurrentAyah++;
					if(mInterAyahDelay > 0)
					{
	 					try 
	 					{
	 					    Thread.sleep(mInterAyahDelay);
	 					} 
	 					catch (InterruptedException e) 
	 					{
	 					    e.printStackTrace();
	 					}				
					}
				}
				
		    	// After the stop ayah (the surah's last ayah when it is -1), playback goes back to the
		    	// start ayah for the next loop. In single mode with no delay, the player is still open
		    	// and is released here.
		    	if(mStopAyah == -1 ? !ValidateAyahIndex(mStartSurah, mCurrentAyah) : mCurrentAyah > mStopAyah)
		    	{
					if(mMode.equalsIgnoreCase("Single") && mInterAyahDelay == 0)
					{
						mPlayer.stop();
						TermPlayer();
					}
					
		    		mCurrentAyah = mStartAyah;
		    		break;
		    	}
			}
		}
    	
    	// Sent only when every loop has run to its end without a stop.
    	ShowAlert("app.audio.playFinish();", "SendToJavascript");
    	
	    mState = State.CONFIGURED;
    }
    
    /**
     * Moves StartPlaying off the calling thread; the three null arguments match the Void parameter
     * type.
     */
    private class AudioTask extends AsyncTask <Void, Void, Void>
    {
        protected Void doInBackground(Void... arg0) 
        {
        	StartPlaying();
        	
            return null;
        }
    }
}

/*
 * Main Cordova activity: it loads the start page, shows its own splash dialog, blocks long presses
 * in the web view, and makes sure the QuranPlus folder exists on external storage with a .nomedia
 * marker. It also keeps the application context in a static field for code that has no activity
 * reference.
 */
package com.daltaro.quranplus;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;

import java.io.File;
import java.io.IOException;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;

public class QuranPlus extends CordovaActivity 
{    
	/**
	 * Null until onCreate has run.
	 */
	private static Context context;

	public static Context getAppContext()
	{
		return context;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);        
        super.clearCache();
        
        super.loadUrl(Config.getStartUrl(), 10000);        
        showSplashScreen(splashscreenTime);
        
        // Consume long clicks on the web view
        appView.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// Returning true marks the long click as handled, so the web view's default
				// long-press behaviour does not run.
				return true;
			}
		});
        
        context = getApplicationContext();
        
        // Create the application data directory, if not created		
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/QuranPlus/";
		
		// The marker is only created when the folder already exists or was just made.
		if(createDirectoryStructure(path))
		{
			createNoMediaFile(path);
		}
	}
	
	@Override
    protected void showSplashScreen(int time)
    {
		final Dialog splashDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		splashDialog.setContentView(R.layout.splash);
		splashDialog.show();
		// The Handler posts to the looper of the creating thread and dismisses the dialog after
		// time milliseconds.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				splashDialog.dismiss();
			}
		}, time);
	}
    
	boolean createDirectoryStructure(String path)
	{
		// Create the application data directory, if not created		
		File appRootFolder = new File(path);
		boolean result = true;
		if (!appRootFolder.exists() && !appRootFolder.isDirectory())
		{			
			if (!appRootFolder.mkdirs()) 
			{				
				result = false;
			}
		}

		return result;
	}
	
	boolean createNoMediaFile(String path)
	{
		boolean result = true;
		File file = null;

		try 
		{
			// A .nomedia file tells media scanners to skip this folder, which keeps recordings out
			// of gallery and music apps.
			file = new File(path + "/.nomedia");						
			if (!file.exists())
			{				
				file.createNewFile();
				
				// Asks the media scanner to rescan external storage so the marker takes effect.
				sendBroadcast(
						new Intent(
								Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
								Uri.parse("file://" + Environment.getExternalStorageDirectory())
								)
						);
			}
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			result = false;
		}

		return result;
	}

}

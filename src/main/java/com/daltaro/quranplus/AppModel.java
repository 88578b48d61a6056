package com.daltaro.quranplus;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AppModel extends SQLiteOpenHelper { 
	private static AppModel model = null;	
	private static String DB_Main = "MainDB.db";//name of the main (static and non changing database)
	private static String DB_User = "UserDB.db";//name of the userdb database (user preferences, favorites, etc and changing database)
	private static int DB_Main_Version = 2;//increment this number when you ship an updated mainDB, it will delete the older version and overwrite with newer versions (included in assets folder)
	
	private SQLiteDatabase myDataBase; 
	private final Context myContext;
	public static AppModel getModel() {return model;}

	/**
	 * Closes any earlier model and builds a new one. If the main database file had a different
	 * version, it is deleted and myDataBase stays null, so the loop runs again and copies a fresh
	 * file from assets. The loop ends when the database is open, or returns null after an
	 * exception.
	 */
	public static AppModel initializeDatabase(Context context)
	{
		if(model != null)
		{
			model.close();
			model = null;
		}
		
		do {
			try 
			{
				model = new AppModel(context);
				model.createDataBaseIfNotExists(DB_Main);
				model.createDataBaseIfNotExists(DB_User);
				model.openDataBaseIfValidVersion();
			}
			catch (Exception e) 
			{
				e.printStackTrace();
				model.close();
				model = null;
			}	
		} while(model != null && model.myDataBase == null);
		
		return model;
	}
	
	public SQLiteDatabase getDatabase()
	{
		return myDataBase;
	}	
	
   /**
	* 1. Open database map to database or create connections
    * 2. Do all database work
    * 3. Close database when you don't need to make any other calls 
    **/	
	public AppModel(Context context) {
 
    	// The helper's own version is always 1, and onCreate and onUpgrade do nothing. The real
    	// version check compares getVersion() with DB_Main_Version in openDataBaseIfValidVersion.
    	super(context, DB_Main, null, 1);//3rd argument to be passed is CursorFactory instance
 
    	this.myContext = context;
 
    }	
	
   /** 
    * IF the database does not exist then copies it from the local assets folder! 
    * - NOTE: If database exists then you may need to do any database upgrading
    * @param myDb name of the database file
    **/
    public void createDataBaseIfNotExists(String myDb) throws IOException {
    	//Get its full path
    	File f = new File(myContext.getDatabasePath(myDb).getAbsolutePath());
    	boolean dbExist = f.exists();
    	try
    	{
        	if(!dbExist){//does not exist? then copy database from localDB (inside assets folder)
    
	    		// The databases directory may not exist before any database has been opened, and
	    		// FileOutputStream would fail without it.
	    		if(!f.getParentFile().exists()) {
	    			f.getParentFile().mkdirs();
				}

				//Open the target file as the output stream and the local db as the input stream
				FileOutputStream myOutput = new FileOutputStream(f);
				// Assets are read from uni/database/ under the same file name as the target.
				InputStream myInput = myContext.getAssets().open("uni/database/" + myDb);
		 
				//transfer bytes from the inputfile to the outputfile
				byte[] buffer = new byte[1024];
				int length;
				while ((length = myInput.read(buffer))>0){
					myOutput.write(buffer, 0, length);
				}
		 
				//Close the streams
				myInput.close();
				myOutput.close();
			}
    	}
    	catch(IOException e)
    	{
    		Toast.makeText(myContext, e.getMessage(), Toast.LENGTH_SHORT).show();
    		Log.d("AppModel", e.getMessage());
    		f.delete();//a partial copy would be taken for the database
    		throw e;
    	}
    }
    
   /**
    * Opens the main database; if its version differs from DB_Main_Version the file is deleted
    * so that it is copied again from the assets folder, otherwise the user database is attached.
    **/
	public void openDataBaseIfValidVersion() {		
		try{
			//Open the database
			String myPath = myContext.getDatabasePath(DB_Main).getAbsolutePath();
	    	myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);	    	


			int ver = myDataBase.getVersion();
			if( ver != DB_Main_Version)
			{
				// close() sets myDataBase to null. That is what makes initializeDatabase repeat
				// the copy after the delete.
				this.close();
				File f = new File(myPath);
				f.delete();
				Toast.makeText(myContext, "Updating Database...", Toast.LENGTH_SHORT).show();
			}
			else
			{
		    	// The user database is attached on the same connection, so queries can reach its
		    	// tables with the UserDB. prefix.
		    	myDataBase.execSQL("ATTACH DATABASE ? AS UserDB", new String[]  {myContext.getDatabasePath(DB_User).getAbsolutePath()});
			}

    	}catch(Exception e){
    		Log.d("AppModel", e.getMessage());
    		throw e;
    	}
	}	
	 
   /**
    * Closes the open database handle and the helper.
    **/
	@Override
	public synchronized void close() {
	    if(myDataBase != null)
	    {
	    	myDataBase.close();
	    }
	    myDataBase = null;
		super.close();
	} 	
 
   /**
    * Need to override this function
    **/
	@Override
	public void onCreate(SQLiteDatabase db) { }
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }	
}

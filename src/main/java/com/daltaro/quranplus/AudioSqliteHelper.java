/*
 * Reads reciter availability and per-verse audio timings from the shared SQLite database, which it
 * takes from AppModel at construction. Both queries swallow every error and return whatever rows
 * they gathered, so an empty list can mean either no data or a failure.
 */
package com.daltaro.quranplus;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class AudioSqliteHelper 
{
	private SQLiteDatabase mDataBase;

	public AudioSqliteHelper() 
	{		
		mDataBase = AppModel.getModel().getDatabase();
	}
	
	/**
	 * Returns each AudioNo row that equals either argument, once per matching row, so the list can
	 * hold one, both or neither of them.
	 */
	public ArrayList<Integer> GetReciters(int reciter1, int reciter2)
	{
		ArrayList<Integer> list = new ArrayList<Integer>();
		Cursor cursor = null;
		try
		{
			String query = "SELECT AudioNo from Audio";
			cursor = mDataBase.rawQuery(query, null);			

			if (cursor.moveToFirst()) 
			{
				// Iterate through all the rows				
				do 
				{
					// -1 is kept when the column can't be read, so that row matches only if a
					// caller passes -1.
					int no = -1;

					try
					{
						int index = cursor.getColumnIndexOrThrow("AudioNo");
						no = cursor.getInt(index);						
					}
					catch (Exception e){}
					
					if (no == reciter1 || no == reciter2)
					{
						list.add(no);
					}
				} 
				while (cursor.moveToNext()); //move the cursor to the next row
			}
		}
		catch (Exception e) {
		} 
		finally 
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return list;		
	}
	
	public ArrayList<Timings> GetTimings(int reciterNo, int surahNo) 
	{		
		ArrayList<Timings> list = new ArrayList<Timings>();
		Cursor cursor = null;
		try 
		{		
			String query = "SELECT AyahNo, Timing from Audio";		
			// The reciter number becomes part of the table name: reciterNo 3 and surahNo 2 give
			// 'SELECT AyahNo, Timing from Audio3  where SurahNo = 2 order by AyahNo'.
			query += reciterNo;
	    	query += "  where SurahNo = ";
	    	query += surahNo;
	    	query += " order by AyahNo";
	    
			cursor = mDataBase.rawQuery(query, null);			

			if (cursor.moveToFirst()) 
			{
				// Iterate through all the rows				
				do 
				{
					Timings timing = new Timings();

					try
					{
						int index = cursor.getColumnIndexOrThrow("AyahNo");
						timing.ayahId = cursor.getInt(index);
						index = cursor.getColumnIndexOrThrow("Timing");
						timing.startTime = cursor.getInt(index) ^ 0x185C; // To decrypt
					}
					catch (Exception e){}

					// The entry is added even when reading failed, in which case its unread fields
					// stay zero.
					list.add(timing);
				} 
				while (cursor.moveToNext()); //move the cursor to the next row
			}
		} 
		catch (Exception e) {
		} 
		finally 
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return list;
	}

	public class Timings 
	{
		int ayahId, startTime;
	}
}

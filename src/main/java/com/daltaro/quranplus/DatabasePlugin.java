/*
 * Cordova plugin that lets the web page open the app database, run any SQL string on it and write
 * an HTML string to external storage. initialize must run first, because the query action reads
 * the model that it stores.
 */
package com.daltaro.quranplus;

import android.database.Cursor;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class DatabasePlugin extends CordovaPlugin 
{
	AppModel model = null;

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException 
	{
		boolean result = true;

		try 
		{		
			StringBuilder sb = new StringBuilder();		

			if (action.equals("initialize")) 
			{
				model = AppModel.initializeDatabase(webView.getContext());
				
				// The payload is always empty here; only the status shows success.
				PluginResult r = new PluginResult(model != null ? PluginResult.Status.OK : PluginResult.Status.ERROR, sb.toString());
				webView.sendPluginResult(r, callbackContext.getCallbackId());
			} 
			else if (action.equals("getResultSetByQuery")) 
			{
				// Each row's columns are read as strings and joined with -COL-, and rows are
				// joined with -ROW-. Rows (1,a) and (2,b) give '1-COL-a-ROW-2-COL-b', and a query
				// with no rows gives an empty string.
				Cursor cursor = model.getDatabase().rawQuery(args.getString(0), null);

				if (cursor != null && cursor.moveToFirst()) 
				{
					int cols = cursor.getColumnCount();
					sb.append( cursor.getString(0) );
					int i = 1;

					while (i < cols ) 
					{
						sb.append("-COL-" + cursor.getString(i));
						i++;
					}

					while (cursor.moveToNext()) 
					{
						sb.append("-ROW-" + cursor.getString(0));
						int j = 1;

						while (j < cols) 
						{
							sb.append("-COL-" + cursor.getString(j));
							j++;
						}

					}
				}
				cursor.close();

				PluginResult r = new PluginResult(PluginResult.Status.OK, sb.toString());
				webView.sendPluginResult(r, callbackContext.getCallbackId());					
			} 
			else if (action.equals("saveHtml")) 
			{
				// Overwrites MyFiles/test.html on every call, and no callback result is sent for
				// this action.
				File sdCard = Environment.getExternalStorageDirectory();
				File dir = new File (sdCard.getAbsolutePath() + "/MyFiles");
				dir.mkdirs();
				File file = new File(dir, "test.html");

				FileOutputStream f = new FileOutputStream(file);

				OutputStreamWriter writer = new OutputStreamWriter(f); 
				writer.write(args.getString(0));

				writer.flush();
				writer.close();				
			}
			else 
			{
				result = false;
			}

		} 
		catch (Exception e) 
		{
			// Errors, including a query made before initialize, are only logged; returning false
			// is the only signal.
			e.printStackTrace();
			result = false;
		}

		return result;
	}
}

/*
 * Checks the DatabasePlugin through a Page: initialize creates MainDB.db and UserDB.db, replaces a
 * main database of another user_version, and answers ERROR when the file can't be opened. Queries
 * answer their rows as text, and saveHtml writes to external storage.
 */
package com.daltaro.quranplus;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabasePluginTest {
	Page page = new Page();

	List<String> exec(String action, String arg) throws Exception {
		// A null argument sends an empty array; any other string becomes the only element, so SQL
		// needs no JSON escaping here.
		return page.exec("DatabasePlugin", action, arg == null ? "[]" : new JSONArray().put(arg).toString());
	}

	@Test
	public void initializeCopiesBothDatabasesAndAttachesTheUserDatabase() throws Exception {
		assertEquals(asList("DatabasePlugin0 OK "), exec("initialize", null));

		assertTrue(page.activity.getDatabasePath("MainDB.db").isFile());
		assertTrue(page.activity.getDatabasePath("UserDB.db").isFile());
		// This works only if the user database is attached under the schema name UserDB; the count
		// of 0 shows it has no tables.
		assertEquals(asList("DatabasePlugin1 OK 0"), exec("getResultSetByQuery", "SELECT count(*) FROM UserDB.sqlite_master"));
	}

	@Test
	public void initializeReplacesAMainDatabaseOfAnotherVersion() throws Exception {
		File main = page.activity.getDatabasePath("MainDB.db");
		main.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(main, null);
		old.execSQL("CREATE TABLE Old (x)");
		old.setVersion(1);
		old.close();

		assertEquals(asList("DatabasePlugin0 OK "), exec("initialize", null));
		// The old file had user_version 1; afterwards it reads 2 and the Old table is gone, so the
		// file was replaced.
		assertEquals(asList("DatabasePlugin1 OK 2"), exec("getResultSetByQuery", "PRAGMA user_version"));
		assertEquals(asList("DatabasePlugin2 OK 0"), exec("getResultSetByQuery", "SELECT count(*) FROM sqlite_master WHERE name = 'Old'"));
	}

	@Test
	public void initializeAnswersAnErrorWhenTheMainDatabaseCannotBeOpened() throws Exception {
		page.activity.getDatabasePath("MainDB.db").mkdirs();
		// initializeDatabase runs on its own thread so that the test can bound its wait.
		FutureTask<AppModel> opening = new FutureTask<AppModel>(() -> AppModel.initializeDatabase(page.activity));
		new Thread(opening).start();
		assertNull(opening.get(60, TimeUnit.SECONDS)); // gives up instead of trying again without end

		assertEquals(asList("DatabasePlugin0 ERROR "), exec("initialize", null));
	}

	@Test
	public void queriesAnswerRowsAndColumnsOrAnError() throws Exception {
		// Before initialize, every query answers INVALID_ACTION.
		assertEquals(asList("DatabasePlugin0 INVALID_ACTION Invalid action"), exec("getResultSetByQuery", "SELECT 1"));
		exec("initialize", null);
		exec("getResultSetByQuery", "CREATE TABLE T (a, b)");
		exec("getResultSetByQuery", "INSERT INTO T VALUES (1, 'x')");
		exec("getResultSetByQuery", "INSERT INTO T VALUES (2, 'y')");

		// Columns are joined by -COL- and rows by -ROW-. The id is 5 because initialize and the
		// three setup statements took 1 to 4.
		assertEquals(asList("DatabasePlugin5 OK 1-COL-x-ROW-2-COL-y"), exec("getResultSetByQuery", "SELECT a, b FROM T ORDER BY a"));
		// A failing query also answers INVALID_ACTION, not ERROR.
		assertEquals(asList("DatabasePlugin6 INVALID_ACTION Invalid action"), exec("getResultSetByQuery", "SELECT * FROM Missing"));
	}

	@Test
	public void saveHtmlWritesTheFile() throws Exception {
		exec("saveHtml", "<p>x</p>");

		File file = new File(Environment.getExternalStorageDirectory(), "MyFiles/test.html");
		assertEquals("<p>x</p>", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}
}

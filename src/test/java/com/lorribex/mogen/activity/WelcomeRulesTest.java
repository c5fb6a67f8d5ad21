/*
 * Checks two things WelcomeActivity depends on: VersionUtil's answer to whether a server version
 * is newer than the installed 1.03, and the first start's clearing of the shelf table and cache
 * folder. The second test seeds a shelf row and a chapter file, starts the screen twice and counts
 * the rows after each start.
 */
package com.lorribex.mogen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.lorribex.mogen.Wait;
import com.lorribex.mogen.data.Constants;
import com.lorribex.mogen.data.DataBaseHelper;
import com.teltetra.util.VersionUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The rules WelcomeActivity rests on: the version order of the update check and the first-run wipe. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeRulesTest {

	private static final String INSERT = "insert into reader_shujia(name,bookid,iconpath,type,mark,last,chapter,percent,pagenum) values(?,?,?,?,?,?,?,?,?)";

	@Test
	public void updateOnlyForHigherVersion() {
		// create() alone is enough to give VersionUtil a context.
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).create().get();
		VersionUtil vu = new VersionUtil(welcome);
		assertEquals("1.03", vu.getVerCode());
		assertTrue(vu.yesOrNoUpdataApk("1.03", "1.04"));
		assertTrue(vu.yesOrNoUpdataApk("1.04", "1.10"));
		assertTrue(vu.yesOrNoUpdataApk("1.09", "1.10"));
		// Equal or lower versions give no update.
		assertFalse(vu.yesOrNoUpdataApk("1.03", "1.03"));
		assertFalse(vu.yesOrNoUpdataApk("1.10", "1.04"));
	}

	@Test
	public void firstRunWipesShelfAndCacheOnce() throws Exception {
		DataBaseHelper db = new DataBaseHelper(RuntimeEnvironment.getApplication());
		db.execSQL(INSERT, new Object[] { "a", "7", "", "1", "{'markNum':'0'}", "1/0.00f", "no", "0/1", 1 });
		File page = new File(Constants.SD_BookPath + "7/7_1.tx");
		page.getParentFile().mkdirs();
		assertTrue(page.createNewFile());

		Robolectric.buildActivity(WelcomeActivity.class).setup();
		assertEquals(0, rows(db));
		// The cache folder is removed after setup returns, so the test waits for it to be gone.
		Wait.until(() -> !new File(Constants.SD_Path + "/Mogen_Cache").exists());

		db.execSQL(INSERT, new Object[] { "a", "7", "", "1", "{'markNum':'0'}", "1/0.00f", "no", "0/1", 1 });
		// The second start keeps the new row, so the wipe runs only once.
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		assertEquals(1, rows(db));
		db.close();
	}

	private static int rows(DataBaseHelper db) {
		Cursor cursor = db.query("select * from reader_shujia", null);
		int n = cursor.getCount();
		cursor.close();
		return n;
	}
}

package pridano.interred.de.datalibrary.database.standard;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An install whose data.db is at version 1 is upgraded by MyMigration to 21, and Room accepts
 * the resulting schema.
 */
@RunWith(RobolectricTestRunner.class)
public class MyMigrationTest {

    @After
    public void tearDown() {
        DatabaseStandard.Companion.destroyInstance();
    }

    @Test
    public void version1DatabaseUpgradesTo21KeepingItsCache() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DatabaseStandard.Companion.destroyInstance();
        File file = context.getDatabasePath("data.db");
        file.getParentFile().mkdirs();
        file.delete();
        // the cache tables of version 1, with their text timestamps
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE content_table (_id INTEGER PRIMARY KEY, request_url TEXT NOT NULL UNIQUE, json TEXT NOT NULL, timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
        old.execSQL("CREATE TABLE image_cache (_id INTEGER PRIMARY KEY, image_url TEXT NOT NULL, image_local_path TEXT NOT NULL, timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
        old.execSQL("INSERT INTO content_table (request_url, json, timestamp) VALUES ('http://b/app/navigation', '{\"data\":{}}', '2020-01-02 03:04:05')");
        old.execSQL("INSERT INTO image_cache (image_url, image_local_path, timestamp) VALUES ('http://b/img/1.jpg', '/cache/1', '2020-01-02 03:04:05')");
        old.setVersion(1);
        old.close();

        DatabaseStandard db = DatabaseStandard.Companion.getInstance(context);
        long expected = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY).parse("2020-01-02 03:04:05").getTime();
        assertEquals(expected, db.daoContentTable().getOneEntityContentWithRequestUrl("http://b/app/navigation").getDate().getTime());
        assertEquals(Long.valueOf(expected), db.daoImageTable().getEntityImageWithImageUrl("http://b/img/1.jpg").getTimestamp());
        assertEquals(21, db.getOpenHelper().getReadableDatabase().getVersion());
        db.close();
    }
}

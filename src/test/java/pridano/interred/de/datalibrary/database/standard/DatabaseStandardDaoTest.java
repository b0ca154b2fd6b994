package pridano.interred.de.datalibrary.database.standard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pridano.interred.de.datalibrary.database.standard.entity.EntityContent;
import pridano.interred.de.datalibrary.database.standard.entity.EntityFeature;
import pridano.interred.de.datalibrary.database.standard.entity.EntityFeatureConfig;
import pridano.interred.de.datalibrary.database.standard.entity.EntityGDPR;
import pridano.interred.de.datalibrary.database.standard.entity.EntityHtAccess;
import pridano.interred.de.datalibrary.database.standard.entity.EntityImage;
import pridano.interred.de.datalibrary.database.standard.entity.EntityOfflineCache;
import pridano.interred.de.datalibrary.database.standard.entity.EntityPdf;
import pridano.interred.de.datalibrary.database.standard.entity.EntityPushScreen;
import pridano.interred.de.datalibrary.database.standard.entity.EntityUrl;

/**
 * A new data.db opened through DatabaseStandard.getInstance; each DAO reads back what the app
 * writes, through the DAOs or, where the app writes through its content provider, as rows.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseStandardDaoTest {
    private DatabaseStandard db;

    @Before
    public void setUp() {
        DatabaseStandard.Companion.destroyInstance();
        db = DatabaseStandard.Companion.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        db.close();
        DatabaseStandard.Companion.destroyInstance();
    }

    @Test
    public void urlsContentAndOfflineDocumentsReadBackByKey() {
        // as AppUtils.addOrReplaceRegionUrls writes them; a key written again keeps its last value
        db.daoUrlTable().insertEntityUrl(Arrays.asList(new EntityUrl(null, "kiosk", "/kiosk/ac"), new EntityUrl(null, "base", "http://a")));
        db.daoUrlTable().insertEntityUrl(Collections.singletonList(new EntityUrl(null, "base", "http://b")));
        assertEquals("http://b", db.daoUrlTable().getUrlWithKey("base").getValue());
        assertNull(db.daoUrlTable().getUrlWithKey("registration_layout"));
        assertEquals(2, db.daoUrlTable().getMultipleEntityUrlWithKeys(new String[]{"base", "kiosk", "live"}).size());

        Date fetched = new Date(1700000000000L);
        db.daoContentTable().insertEntityContent(Collections.singletonList(new EntityContent(null, "http://b/app/list/alle", "{\"data\":{}}", fetched)));
        EntityContent content = db.daoContentTable().getOneEntityContentWithRequestUrl("http://b/app/list/alle");
        assertEquals("{\"data\":{}}", content.getJson());
        assertEquals(fetched, content.getDate());
        assertNull(db.daoContentTable().getOneEntityContentWithRequestUrl("http://b/other"));

        assertNull(db.daoOfflineCacheTable().initialiseDatabase());
        EntityOfflineCache issue = new EntityOfflineCache(null, "http://b/epaper/1", "http://b/epaper/1/pages", "http://b/img/1.jpg",
                "Aachener Zeitung", "Aachen", new Date(1714712400000L), "ac", "/files/1", new Date(1714720000000L));
        db.daoOfflineCacheTable().insertEntitiesOfflineCache(issue);
        EntityOfflineCache stored = db.daoOfflineCacheTable().getOneEntityOfflineCache("http://b/epaper/1/pages");
        issue.setId(stored.getId());
        assertEquals(issue, stored);
        assertNull(db.daoOfflineCacheTable().getOneEntityOfflineCache("http://b/epaper/2/pages"));
    }

    @Test
    public void imagesAndPdfsAreStoredWithTheirPaths() {
        db.daoImageTable().insertImages(new EntityImage(null, "http://b/img/p1.jpg_preview", "/cache/p1"));
        assertEquals("/cache/p1", db.daoImageTable().getEntityImageWithImageUrl("http://b/img/p1.jpg_preview").getImageLocalPath());
        assertNull(db.daoImageTable().getEntityImageWithImageUrl("http://b/img/p2.jpg"));
        List<EntityImage> found = db.daoImageTable().getMultipleEntityImageWithImageUrls(new String[]{null, "http://b/img/p1.jpg_preview"});
        assertEquals("/cache/p1", found.get(0).component3());
        assertEquals(1, db.daoImageTable().getMultipleEntityImageWithImageUrls("http://b/img/p1.jpg_preview", "x").size());

        db.daoPdfTable().insertEntityPdf(Collections.singletonList(new EntityPdf(null, "/files/beilage.pdf", "2024-05-03", "ac",
                "Beilage", "Sport", "http://b/pdf/beilage.pdf", "http://b/img/beilage.jpg", new Date(5000L))));
        // the content provider reads pdf_data by its columns
        Cursor c = db.getOpenHelper().getReadableDatabase().query("SELECT file_path, pdf_url, timestamp FROM pdf_data");
        assertTrue(c.moveToFirst());
        assertEquals("/files/beilage.pdf", c.getString(0));
        assertEquals("http://b/pdf/beilage.pdf", c.getString(1));
        assertEquals(5000L, c.getLong(2));
        c.close();
    }

    @Test
    public void featuresGdprPushScreenAndCredentials() {
        // as ContentService stores the config's features: all deleted, then each with its config
        db.daoFeatureTable().deleteAllEntityFeature();
        db.daoFeatureTable().insertFeatures(new EntityFeature("push_screen", true));
        db.daoFeatureConfigTable().insertFeatureConfigs(new EntityFeatureConfig("interval", "7", "push_screen"));
        db.daoFeatureConfigTable().insertFeatureConfigs(new EntityFeatureConfig("title", "Hinweise", "push_screen"));
        RelationFeatureWithConfig pushScreen = db.daoFeatureConfigTable().getFeatureWithConfigWithLabel("push_screen");
        assertTrue(pushScreen.getEntityFeature().getEnabled());
        assertEquals(2, pushScreen.getConfigList().size());
        assertEquals(Boolean.TRUE, db.daoFeatureTable().getIsFeatureWithLabelEnabled("push_screen"));
        assertNull(db.daoFeatureTable().getIsFeatureWithLabelEnabled("offline_pdf_reader"));
        assertNull(db.daoFeatureTable().getFeatureWithLabel("offline_pdf_reader"));
        // deleting the features removes their configs too
        db.daoFeatureTable().deleteAllEntityFeature();
        assertNull(db.daoFeatureConfigTable().getFeatureWithConfigWithLabel("push_screen"));
        Cursor configs = db.getOpenHelper().getReadableDatabase().query("SELECT * FROM feature_config");
        assertEquals(0, configs.getCount());
        configs.close();

        // GDPR texts arrive through the content provider as rows of gdpr_info
        SupportSQLiteDatabase raw = db.getOpenHelper().getWritableDatabase();
        assertNull(db.daoGdprTable().getOneEntityGDPR());
        ContentValues gdpr = new ContentValues();
        gdpr.put("headline", "Datenschutz");
        gdpr.put("maintext", "Wir speichern ...");
        gdpr.put("date", "2024-05-01");
        raw.insert("gdpr_info", SQLiteDatabase.CONFLICT_REPLACE, gdpr);
        EntityGDPR entityGDPR = db.daoGdprTable().getOneEntityGDPR();
        assertEquals("Datenschutz", entityGDPR.getHeadline());
        assertEquals("2024-05-01", entityGDPR.getDate());
        assertEquals(1, db.daoGdprTable().getAllEntitiesGDPR().size());

        // a later push screen replaces the stored one
        db.daDaoPushScreenTable().insertEntityPushScreen(new EntityPushScreen("Alt", "alt", "Ja", "Nein", 0));
        db.daDaoPushScreenTable().insertEntityPushScreen(new EntityPushScreen("Push", "<b>Neu</b>", "Erlauben", "Später", 0));
        assertEquals(new EntityPushScreen("Push", "<b>Neu</b>", "Erlauben", "Später", 0), db.daDaoPushScreenTable().getOneEntityPushScreen());

        db.daoHtAccessTable().insertHtAccess(new EntityHtAccess(null, "https://stage.example", "user", "pw"));
        EntityHtAccess access = db.daoHtAccessTable().getHtAccessByBaseUrl("https://stage.example");
        assertEquals("user", access.getUsername());
        assertEquals("pw", access.getPassword());
        assertNull(db.daoHtAccessTable().getHtAccessByBaseUrl("https://www.example"));

        // kill screen and supported servers arrive as rows too
        ContentValues kill = new ContentValues();
        kill.put("version", "42");
        raw.insert("kill_screen", SQLiteDatabase.CONFLICT_REPLACE, kill);
        assertEquals("42", db.daoKillScreen().getKillScreenEntity().get(0).getVersion());
        ContentValues server = new ContentValues();
        server.put("server_adress", "https://img.example");
        raw.insert("SUPPORTED_SERVERS", SQLiteDatabase.CONFLICT_REPLACE, server);
        assertEquals("https://img.example", db.daoSupportedServersTable().getAllSupportedServers().get(0).getServeradress());
        assertNull(db.daoSupportedServersTable().getAllSupportedServers().get(0).getSalt());
    }
}

/*
 * Tests BackupModule through the same call helper the example uses, so a picker is answered with
 * the backup file, or dismissed when the answer is null, and rejection codes come back as plain
 * strings. Each test gets a fresh context, module, activity and file path but creates the
 * databases itself, which lets one test run with them missing. Together the tests cover
 * registration, encrypted backup writing, database and schema checks, preview counts, token-based
 * restore and its cancellation, and shutdown through invalidate.
 */
package app.backup;

import static app.backup.BackupHostExample.PASSWORD;
import static app.backup.BackupHostExample.call;
import static app.backup.BackupHostExample.count;
import static app.backup.BackupHostExample.execute;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.telnovex.backup.BackupModule;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackupModuleTest {
    private Context app;
    private ReactApplicationContext context;
    private BackupModule module;
    private File file;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        context = new ReactApplicationContext(app);
        List modules = new BackupReactPackage().createNativeModules(context);
        module = (BackupModule) modules.get(0);
        context.setCurrentActivity(Robolectric.buildActivity(Activity.class).setup().get());
        file = new File(app.getFilesDir(), "backup.hisab");
    }

    /**
     * Backs up, then deletes p2, so the preview's counts come from the backup (2 products) rather
     * than from the live table (1).
     */
    private Map<String, Object> preview(String password) throws Exception {
        Object saved = call(context, file, promise -> module.createBackup(PASSWORD, promise));
        assertEquals(true, saved);
        execute(app, "HisabShop", "DELETE FROM products WHERE id = ?", "p2");
        return ((WritableMap) call(context, file, promise -> module.previewRestore(password, promise))).toHashMap();
    }

    private String setting(String key) {
        // Flags 0 is OPEN_READWRITE without create, so a missing database throws instead of
        // showing up empty; a missing key gives null.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("TelnoVex.db").getPath(), null, 0);
             Cursor cursor = db.rawQuery("SELECT value FROM user_settings WHERE key = ?", new String[] {key})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Test
    public void registersOneModule() {
        BackupReactPackage reactPackage = new BackupReactPackage();
        assertEquals(1, reactPackage.createNativeModules(context).size());
        assertEquals("BackupModule", module.getName());
        assertTrue(reactPackage.createViewManagers(context).isEmpty());
    }

    @Test
    public void createBackupSavesEncryptedPayload() throws Exception {
        BackupHostExample.createDatabases(app);
        assertEquals(true, call(context, file, promise -> module.createBackup(PASSWORD, promise)));
        // Decrypting with the same cipher and password shows the file holds the encrypted payload
        // and that the payload carries both product names as JSON strings.
        byte[] plain = BackupCipher.INSTANCE.decrypt(Files.readAllBytes(file.toPath()), PASSWORD);
        String payload = new String(plain, StandardCharsets.UTF_8);
        assertTrue(payload, payload.contains("\"Sugar\"") && payload.contains("\"Tea\""));
        // A dismissed picker resolves false rather than rejecting.
        assertEquals(false, call(context, null, promise -> module.createBackup(PASSWORD, promise)));
        assertEquals("PASSWORD", call(context, file, promise -> module.createBackup("short", promise)));
        context.setCurrentActivity(null);
        assertEquals("FILE_ACCESS", call(context, file, promise -> module.createBackup(PASSWORD, promise)));
    }

    @Test
    public void createBackupChecksDatabases() throws Exception {
        // No databases have been created yet in this test.
        assertEquals("DATABASE", call(context, file, promise -> module.createBackup(PASSWORD, promise)));
        BackupHostExample.createDatabases(app);
        // One column the module does not expect is enough for SCHEMA.
        execute(app, "HisabShop", "ALTER TABLE customers ADD COLUMN email TEXT");
        assertEquals("SCHEMA", call(context, file, promise -> module.createBackup(PASSWORD, promise)));
    }

    @Test
    public void previewRestoreCountsRowsAndRejectsBadInput() throws Exception {
        BackupHostExample.createDatabases(app);
        Map<String, Object> counts = preview(PASSWORD);
        assertEquals(2, counts.get("products"));
        assertEquals(1, counts.get("sales"));
        assertEquals(1, counts.get("payments"));
        // A table with no rows still appears, with a count of 0.
        assertEquals(0, counts.get("returns"));
        assertEquals("UNLOCK_FAILED", call(context, file, promise -> module.previewRestore("wrong password", promise)));
        assertEquals("PASSWORD", call(context, file, promise -> module.previewRestore("short", promise)));
        // 100 zero bytes in place of the backup give INVALID_FILE rather than UNLOCK_FAILED.
        Files.write(file.toPath(), new byte[100]);
        assertEquals("INVALID_FILE", call(context, file, promise -> module.previewRestore(PASSWORD, promise)));
    }

    @Test
    public void applyRestoreBringsBackRows() throws Exception {
        BackupHostExample.createDatabases(app);
        String token = (String) preview(PASSWORD).get("token");
        // Written after the preview, so the checks below show that applyRestore sets these
        // settings itself rather than keeping current values.
        execute(app, "TelnoVex", "INSERT INTO user_settings VALUES (?, ?)", "app_locked", "1");
        // An unknown token gets EXPIRED, the same code a cancelled one gets.
        assertEquals("EXPIRED", call(context, null, promise -> module.applyRestore("other", promise)));
        assertEquals(true, call(context, null, promise -> module.applyRestore(token, promise)));
        assertEquals(2, count(app, "HisabShop", "products"));
        assertEquals("true", setting("preserve_restored_bank_data"));
        assertEquals("0", setting("app_locked"));
    }

    @Test
    public void cancelRestoreExpiresToken() throws Exception {
        BackupHostExample.createDatabases(app);
        String token = (String) preview(PASSWORD).get("token");
        // With p2 gone a sale line points nowhere, so the backup is refused; it clears the busy flag
        // before it settles, so the preview has ended here.
        assertEquals("INVALID_FILE", call(context, null, promise -> module.createBackup(PASSWORD, promise)));
        module.cancelRestore();
        assertEquals("EXPIRED", call(context, null, promise -> module.applyRestore(token, promise)));
        // Still 1: the cancelled token restored nothing.
        assertEquals(1, count(app, "HisabShop", "products"));
    }

    @Test
    public void invalidateStopsListeningAndWorking() {
        Activity activity = context.getCurrentActivity();
        BackupHostExample.Settled promise = new BackupHostExample.Settled();
        // Called directly rather than through call, so the picker stays open and its request code
        // can be answered after invalidate.
        module.previewRestore(PASSWORD, promise);
        int requestCode = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        module.invalidate();
        context.onActivityResult(activity, requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The latch is still at 1, so the late result never settled the promise.
        assertEquals(1, promise.latch.getCount());

        BackupModule idle = (BackupModule) new BackupReactPackage().createNativeModules(context).get(0);
        idle.invalidate();
        // An invalidated module refuses new work by throwing at once, not through the promise.
        assertThrows(RejectedExecutionException.class, () -> idle.createBackup(PASSWORD, promise));
    }
}

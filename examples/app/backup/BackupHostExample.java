/*
 * Runs BackupModule end to end under Robolectric, standing in for both the React Native host and
 * the app's JavaScript. run builds two SQLite databases with sample rows, writes an encrypted
 * backup through a faked file picker, deletes a product, previews the backup to get a restore
 * token, applies it and prints the product count before and after. call links the two sides: it
 * hands the module a latch-backed promise and, while the promise is pending, idles the main looper
 * and answers any picker the activity started. The tests in app.backup reuse PASSWORD, execute,
 * count, call and createDatabases through static imports.
 */
package app.backup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.telnovex.backup.BackupModule;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Does a React Native host's part for BackupModule under Robolectric, then calls the module as the
 * app's JavaScript would. Run with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupHostExample {
    static final String PASSWORD = "correct horse";

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Without these databases createBackup rejects with DATABASE.
        createDatabases(app);
        ReactApplicationContext context = new ReactApplicationContext(app);
        BackupModule module = (BackupModule) new BackupReactPackage().createNativeModules(context).get(0);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With no current activity createBackup rejects with FILE_ACCESS, so one must be set
        // before any call.
        context.setCurrentActivity(activity);
        File file = new File(app.getFilesDir(), "backup.hisab");

        Object saved = call(context, file, promise -> module.createBackup(PASSWORD, promise));
        System.out.println("createBackup resolved " + saved + ", " + file.length() + " bytes in " + file.getName());
        // Deleting p2 after the backup makes the restore visible: the count drops from 2 to 1 and
        // returns to 2 after applyRestore.
        execute(app, "HisabShop", "DELETE FROM products WHERE id = ?", "p2");
        System.out.println("after deleting p2: " + count(app, "HisabShop", "products") + " products");
        Object preview = call(context, file, promise -> module.previewRestore(PASSWORD, promise));
        System.out.println("previewRestore resolved " + preview);
        String token = (String) ((WritableMap) preview).toHashMap().get("token");
        // Called with a null answer, since the restore is named by the preview's token rather than
        // by a file.
        System.out.println("applyRestore resolved " + call(context, null, promise -> module.applyRestore(token, promise)));
        System.out.println("after restore: " + count(app, "HisabShop", "products") + " products");
        module.invalidate();
    }

    /** Creates both databases from the shipped schema files and puts a few rows in. */
    static void createDatabases(Context app) throws Exception {
        for (String name : new String[] {"TelnoVex", "HisabShop"}) {
            try (InputStream schema = BackupHostExample.class.getResourceAsStream("/" + name + ".sql")) {
                // Each ';' ends a statement, so a semicolon inside one statement would split it;
                // blank pieces, such as whitespace after the last ';', are skipped.
                for (String statement : new String(schema.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                    if (!statement.isBlank()) execute(app, name, statement);
                }
            }
        }
        String at = "2026-12-01T08:00:00.000Z";
        execute(app, "TelnoVex", "INSERT INTO accounts VALUES (?,?,?,?,?,?,?,?,?)",
            "a1", "cbe", "CBE", "1000123", 1500.5, "ETB", at, "sms", -1);
        execute(app, "TelnoVex", "INSERT INTO transactions VALUES (?,?,?,?,?,?,?,?,?,?,?,?)",
            "t1", "a1", "cbe", "CBE", "credit", 250.25, 1500.5, at, "Credited ETB 250.25", "h1", "ETB", "CBE");
        execute(app, "HisabShop", "INSERT INTO products VALUES (?,?,?,?,?,?,?)", "p1", "Sugar", "kg", 20, 5000, 6500, 5);
        execute(app, "HisabShop", "INSERT INTO products VALUES (?,?,?,?,?,?,?)", "p2", "Tea", "pack", 10, 3000, 4000, 2);
        // Sale s1 must agree with its lines: l1 carries 2, 6500, 5000 and l2 carries 1, 4000,
        // 3000, and 2*6500+1*4000 = 17000 and 2*5000+1*3000 = 13000, the sale's two amounts;
        // BackupRulesTest refuses a payload where they differ.
        execute(app, "HisabShop", "INSERT INTO sales VALUES (?,?,?,?,?)", "s1", null, at, 17000, 13000);
        execute(app, "HisabShop", "INSERT INTO lines VALUES (?,?,?,?,?,?,?,?)", "l1", "s1", "p1", "Sugar", "kg", 2, 6500, 5000);
        execute(app, "HisabShop", "INSERT INTO lines VALUES (?,?,?,?,?,?,?,?)", "l2", "s1", "p2", "Tea", "pack", 1, 4000, 3000);
        execute(app, "HisabShop", "INSERT INTO payments VALUES (?,?,?,?,?)", "pay1", "s1", at, 10000, "sale");
    }

    static void execute(Context app, String database, String sql, Object... args) {
        File file = app.getDatabasePath(database + ".db");
        // openOrCreateDatabase needs the databases directory to exist, which a fresh app may lack.
        file.getParentFile().mkdirs();
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null)) {
            db.execSQL(sql, args);
        }
    }

    static int count(Context app, String database, String table) {
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(database + ".db"), null);
             Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    /**
     * Calls a module method as JavaScript would and waits for its promise, answering a picker with
     * the given file, or dismissing it when that is null. A call refused as BUSY, while the module
     * finishes its last call, is made again. Returns the resolved value, or a rejection's code.
     */
    static Object call(ReactApplicationContext context, File answer, Consumer<Promise> method) throws Exception {
        while (true) {
            Settled promise = new Settled();
            method.accept(promise);
            // Work the module posts to the main looper runs only when the looper is idled, so the
            // wait is cut into 10 ms slices, with an idle and a picker check after each one.
            while (!promise.latch.await(10, TimeUnit.MILLISECONDS)) {
                shadowOf(Looper.getMainLooper()).idle();
                Activity activity = context.getCurrentActivity();
                // A picker shows up as an activity started for result; answering through the
                // context with the same request code hands the result back to the module.
                ShadowActivity.IntentForResult picker =
                    activity == null ? null : shadowOf(activity).getNextStartedActivityForResult();
                if (picker != null) {
                    // A null answer cancels with no data, which createBackup resolves as false.
                    Intent data = answer == null ? null : new Intent().setData(Uri.fromFile(answer));
                    context.onActivityResult(activity, picker.requestCode,
                        answer == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
                }
            }
            // BUSY means an earlier call had not yet finished, so the same method is called again
            // with a fresh promise; any other value or rejection code is returned.
            if (!"BUSY".equals(promise.value)) return promise.value;
        }
    }

    /**
     * Promise that records only the outcome: the resolved value, or for a rejection just its code
     * with the message dropped; the latch lets one waiter block until either arrives.
     */
    static final class Settled implements Promise {
        final CountDownLatch latch = new CountDownLatch(1);
        volatile Object value;

        @Override
        public void resolve(Object value) {
            this.value = value;
            latch.countDown();
        }

        @Override
        public void reject(String code, String message) {
            value = code;
            latch.countDown();
        }
    }
}

/*
 * Tests BackupManager's payload building, validation and restore, and BackupCipher, directly
 * rather than through the module. setUp builds the databases and a fresh payload; assertInvalid
 * applies one change to a deep copy and expects validatePayload to throw a RuntimeException whose
 * message is INVALID_FILE, so each refused case starts from the same valid payload. Cases cover
 * the cipher, raising older payload versions, money totals across sales, payments and returns,
 * timestamp and row-shape rules, and rollback when a restore fails partway.
 */
package app.backup;

import static app.backup.BackupHostExample.count;
import static app.backup.BackupHostExample.execute;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.database.sqlite.SQLiteException;

import java.nio.charset.StandardCharsets;
import javax.crypto.AEADBadTagException;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackupRulesTest {
    private Context app;
    private JSONObject payload;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        BackupHostExample.createDatabases(app);
        payload = BackupManager.INSTANCE.createBackup(app);
    }

    interface Change {
        void apply(JSONObject payload) throws Exception;
    }

    private JSONObject row(String table, int index) throws Exception {
        return payload.getJSONObject("data").getJSONArray(table).getJSONObject(index);
    }

    private void assertInvalid(Change change) throws Exception {
        // Round-tripping through text gives an independent copy, so a change never reaches
        // payload.
        JSONObject copy = new JSONObject(payload.toString());
        change.apply(copy);
        RuntimeException error = assertThrows(RuntimeException.class, () -> BackupManager.INSTANCE.validatePayload(copy));
        assertEquals("INVALID_FILE", error.getMessage());
    }

    private static JSONObject at(JSONObject payload, String table, int index) {
        return payload.optJSONObject("data").optJSONArray(table).optJSONObject(index);
    }

    @Test
    public void cipherRefusesWrongPasswordChangedByteAndShortPassword() throws Exception {
        byte[] plain = "payload".getBytes(StandardCharsets.UTF_8);
        byte[] file = BackupCipher.INSTANCE.encrypt(plain, "password1");
        assertThrows(AEADBadTagException.class, () -> BackupCipher.INSTANCE.decrypt(file, "password2"));
        // Flipping one bit of the last byte must fail authentication; flipping it back and
        // decrypting shows that bit alone caused the failure.
        file[file.length - 1] ^= 1;
        assertThrows(AEADBadTagException.class, () -> BackupCipher.INSTANCE.decrypt(file, "password1"));
        file[file.length - 1] ^= 1;
        assertArrayEquals(plain, BackupCipher.INSTANCE.decrypt(file, "password1"));
        // seven77 has seven characters and is refused before any encryption.
        IllegalArgumentException error =
            assertThrows(IllegalArgumentException.class, () -> BackupCipher.INSTANCE.encrypt(plain, "seven77"));
        assertEquals("PASSWORD", error.getMessage());
    }

    @Test
    public void olderVersionsAreRaisedToThree() throws Exception {
        JSONObject data = payload.getJSONObject("data");
        data.remove("transaction_notes");
        // validatePayload changes the payload in place: a version 2 payload without
        // transaction_notes is raised to 3 and gets an empty one.
        payload.put("version", 2);
        BackupManager.INSTANCE.validatePayload(payload);
        assertEquals(3, payload.getInt("version"));
        assertEquals(0, data.getJSONArray("transaction_notes").length());

        for (String table : new String[] {"returns", "adjustments", "suppliers", "purchases", "supplierPayments", "transaction_notes"}) {
            data.remove(table);
        }
        payload.put("version", 1);
        // The copy is taken while payload still says version 1, before the next line raises it;
        // even at version 1, movements cannot be left out.
        assertInvalid(copy -> copy.optJSONObject("data").remove("movements"));
        BackupManager.INSTANCE.validatePayload(payload);
        // Validation fills in tables a version 1 payload lacks, so data ends with 16 entries.
        assertEquals(16, data.length());
    }

    @Test
    public void saleTotalsMustMatchLines() throws Exception {
        // The lines sum to 17000 and 13000, so one cent off on either amount is refused.
        assertInvalid(copy -> at(copy, "sales", 0).put("totalCents", 17001));
        assertInvalid(copy -> at(copy, "sales", 0).put("costCents", 12999));
    }

    @Test
    public void returnsAndPaymentsStayWithinTheSale() throws Exception {
        assertInvalid(copy -> at(copy, "payments", 0).put("amountCents", 17001));
        JSONObject line = row("lines", 0);
        JSONObject entry = new JSONObject().put("id", "r1").put("saleId", "s1").put("lineId", line.getString("id"))
            .put("date", "2026-12-03T10:00:00Z").put("quantity", 1).put("amountCents", 6500)
            .put("costCents", 5000).put("refundCents", 0).put("restocked", 1);
        // A valid return of one of the two units on line l1 is added to payload itself, so the
        // copies below start from it.
        payload.getJSONObject("data").getJSONArray("returns").put(entry);
        BackupManager.INSTANCE.validatePayload(payload);
        // Three units exceed the two sold on that line.
        assertInvalid(copy -> at(copy, "returns", 0).put("quantity", 3).put("amountCents", 19500).put("costCents", 15000));
        assertInvalid(copy -> at(copy, "returns", 0).put("quantity", 2).put("amountCents", 13000).put("costCents", 10000));
        // Refund set one cent above the return's amountCents of 6500.
        assertInvalid(copy -> at(copy, "returns", 0).put("refundCents", 6501));
    }

    @Test
    public void timestampsRowShapesAndSettingsAreChecked() throws Exception {
        // Timestamps must keep the T-separated form with a Z suffix that createDatabases writes; a
        // space separator or a missing Z is refused.
        assertInvalid(copy -> copy.put("createdAt", "2026-12-01 08:00:00"));
        assertInvalid(copy -> at(copy, "transactions", 0).put("date", "2026-12-01T08:00:00"));
        // A row must have exactly the expected columns: one missing or one extra is refused.
        assertInvalid(copy -> at(copy, "accounts", 0).remove("source"));
        assertInvalid(copy -> at(copy, "accounts", 0).put("note", "extra"));
        assertInvalid(copy -> copy.optJSONObject("data").optJSONArray("user_settings")
            .put(new JSONObject().put("key", "app_locked").put("value", "2")));
    }

    @Test
    public void failedRestoreKeepsOldRows() throws Exception {
        execute(app, "HisabShop", "DELETE FROM products WHERE id = ?", "p2");
        // The trigger makes product inserts abort partway through the restore; the counts show
        // rows in both databases stay as they were, with p2 still deleted.
        execute(app, "HisabShop", "CREATE TRIGGER refuse BEFORE INSERT ON products BEGIN SELECT RAISE(ABORT, 'refused'); END");
        assertThrows(SQLiteException.class, () -> BackupManager.INSTANCE.restoreBackup(app, payload));
        assertEquals(1, count(app, "HisabShop", "products"));
        assertEquals(1, count(app, "TelnoVex", "accounts"));
        assertEquals(1, count(app, "HisabShop", "sales"));
    }
}

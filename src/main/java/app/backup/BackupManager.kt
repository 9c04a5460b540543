/*
 * Exports and imports a JSON backup of two SQLite files: the main database and a shop database
 * attached to it under the alias "shop". createBackup opens both files and checks that each live
 * table has exactly the expected columns. It then reads every listed column of every table into a
 * payload tagged with a format name, version 3 and a UTC creation time. restoreBackup first runs
 * validatePayload, which rejects bad payloads and upgrades version 1 and 2 payloads in place. It
 * then empties every table and reinserts the payload rows inside one transaction. Failures surface
 * as exceptions whose message is a short code such as INVALID_FILE, SCHEMA, DATABASE or TOO_LARGE.
 */
package app.backup

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

object BackupManager {
    /**
     * database is the schema alias used in SQL ("main" or "shop"). columns is the exact column set
     * expected both in the live table and in every backup row, and its order is the order used for
     * SELECT and for cursor indexes.
     */
    private data class TableSpec(val database: String, val name: String, val columns: List<String>)
    /**
     * Order matters. validatePayload treats the first 10 entries as the tables a version 1 file
     * carries and the first 15 as those of version 2, so new tables must go at the end. Restore
     * deletes in reverse of this order and inserts in this order.
     */
    private val tables = listOf(
        TableSpec("main","accounts",listOf("id","bank_id","bank_name","account_number","current_balance","currency","last_updated","source","sub_id")),
        TableSpec("main","transactions",listOf("id","account_id","bank_id","bank_name","type","amount","balance_after","date","raw_sms","hash","currency","sender")),
        TableSpec("main","user_settings",listOf("key","value")),
        TableSpec("shop","products",listOf("id","name","unit","quantity","costCents","priceCents","lowStock")),
        TableSpec("shop","customers",listOf("id","name","phone")),
        TableSpec("shop","sales",listOf("id","customerId","date","totalCents","costCents")),
        TableSpec("shop","lines",listOf("id","saleId","productId","name","unit","quantity","priceCents","costCents")),
        TableSpec("shop","payments",listOf("id","saleId","date","amountCents","kind")),
        TableSpec("shop","expenses",listOf("id","date","description","category","amountCents")),
        TableSpec("shop","movements",listOf("id","productId","date","kind","quantity","amountCents")),
        TableSpec("shop","returns",listOf("id","saleId","lineId","date","quantity","amountCents","costCents","refundCents","restocked")),
        TableSpec("shop","adjustments",listOf("id","productId","date","quantityDelta","costCents","reason")),
        TableSpec("shop","suppliers",listOf("id","name","phone")),
        TableSpec("shop","purchases",listOf("id","supplierId","productId","date","quantity","costCents","totalCents")),
        TableSpec("shop","supplierPayments",listOf("id","purchaseId","date","amountCents")),
        TableSpec("main","transaction_notes",listOf("hash","reason","updated_at")))
    /**
     * Values in these columns must be JSON numbers. All except current_balance, amount and
     * balance_after must also be whole numbers within ±100 billion. Names are matched in every
     * table, so "quantity" covers products, lines, movements, returns and purchases alike.
     */
    private val numericColumns = setOf("current_balance","amount","balance_after","sub_id","quantity","costCents","priceCents",
        "lowStock","totalCents","amountCents","refundCents","restocked","quantityDelta")
    /**
     * Only these columns may hold JSON null; null in any other column rejects the file.
     */
    private val nullableColumns = setOf("sub_id","balance_after","customerId")

    /**
     * Throws DATABASE if either file is missing and SCHEMA if any table's column names differ from
     * its spec. Columns are compared as sets, so column order in the table is irrelevant. On any
     * failure the handle is closed before rethrowing, so callers get an open handle only on
     * success and must close it themselves.
     */
    private fun openDatabase(context: Context): SQLiteDatabase {
        val mainFile = context.getDatabasePath("TelnoVex.db"); val shopFile = context.getDatabasePath("HisabShop.db")
        if (!mainFile.exists() || !shopFile.exists()) throw IllegalArgumentException("DATABASE")
        val database = SQLiteDatabase.openDatabase(mainFile.path, null, SQLiteDatabase.OPEN_READWRITE)
        try {
            // Attaching puts the shop tables on the same connection as shop.<name>, which lets a
            // single transaction span both files.
            database.execSQL("ATTACH DATABASE ? AS shop", arrayOf(shopFile.path))
            tables.forEach { table ->
                val columns = mutableSetOf<String>()
                // table_info yields one row per column. A missing table yields none, so its empty
                // set fails the comparison below with SCHEMA.
                database.rawQuery("PRAGMA ${table.database}.table_info(${table.name})", null).use {
                    while(it.moveToNext()) columns += it.getString(it.getColumnIndexOrThrow("name"))
                }
                if (columns != table.columns.toSet()) throw IllegalArgumentException("SCHEMA")
            }
            return database
        } catch(error: Exception) { database.close(); throw error }
    }

    /**
     * Tries the pattern with milliseconds first, then the one without. Parsing is non-lenient and
     * must consume the whole string, so trailing text is rejected. XXX accepts either "Z" or a
     * numeric offset such as "+03:00". Callers use it only as a check and ignore the returned
     * epoch milliseconds.
     */
    private fun parseTimestamp(value: String): Long {
        listOf("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX").forEach { pattern ->
            val formatter = SimpleDateFormat(pattern, Locale.US).apply { isLenient = false }
            val position = ParsePosition(0); val result = formatter.parse(value, position)
            if (result != null && position.index == value.length) return result.time
        }
        throw IllegalStateException("INVALID_FILE")
    }

    /**
     * Produces UTC time with milliseconds and a literal Z, which the first pattern in
     * parseTimestamp accepts, so a fresh backup passes its own validation.
     */
    private fun currentTimestamp(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())

    /**
     * Checks run in stages: header, table set, per-row field rules, then cross-table consistency,
     * and the first failure throws. For version 1 and 2 files the payload itself is changed (empty
     * arrays added, version set to 3), so restoreBackup then reads the upgraded data.
     */
    fun validatePayload(payload: JSONObject) {
        // optString and optInt fall back to "" and 0 when a key is missing, so a missing format or
        // version is rejected here.
        if (payload.optString("format") != "hisab-backup" || payload.optInt("version") !in setOf(1, 2, 3))
            throw IllegalArgumentException("INVALID_FILE")
        parseTimestamp(payload.getString("createdAt")); val data = payload.getJSONObject("data")
        // Older backups hold only the first tables; the missing ones are filled in empty.
        if (payload.optInt("version") < 3) {
            // Example: a version 2 file must hold exactly the first 15 table names.
            // transaction_notes is then added as an empty array.
            val acceptedCount = if (payload.optInt("version") == 1) 10 else 15
            val acceptedTableNames = tables.take(acceptedCount).map { it.name }
            if (data.keys().asSequence().toSet() != acceptedTableNames.toSet()) throw IllegalArgumentException("INVALID_FILE")
            tables.drop(acceptedCount).forEach { data.put(it.name, JSONArray()) }
            payload.put("version", 3)
        }
        // After any upgrade, the data keys must match all 16 table names exactly; an extra or
        // missing key rejects the file.
        if (data.keys().asSequence().toSet() != tables.map { it.name }.toSet()) throw IllegalArgumentException("INVALID_FILE")

        // The row count accumulates across tables, so the limit applies to the whole file. For
        // example, 150,000 transactions plus 60,000 products fails once products is added.
        var totalRows = 0
        tables.forEach { table ->
            val seenIds = mutableSetOf<String>(); val rows = data.getJSONArray(table.name); totalRows += rows.length()
            if (totalRows > 200_000) throw IllegalArgumentException("TOO_LARGE")
            for (index in 0 until rows.length()) {
                val row = rows.getJSONObject(index)
                // Keys must equal the spec's columns exactly, so both extra and missing fields are
                // rejected.
                if (row.keys().asSequence().toSet() != table.columns.toSet()) throw IllegalArgumentException("INVALID_FILE")
                table.columns.forEach { column ->
                    val value = row.get(column)
                    // return@forEach skips only the current column, not the rest of the row.
                    if (value == JSONObject.NULL) { if (column !in nullableColumns) throw IllegalArgumentException("INVALID_FILE"); return@forEach }
                    if (column in numericColumns) {
                        // The isFinite test rejects NaN and infinite doubles.
                        if (value !is Number || !value.toDouble().isFinite()) throw IllegalArgumentException("INVALID_FILE")
                        // The three balance-style columns are stored as REAL and only need to be
                        // finite.
                        if (column !in setOf("current_balance","amount","balance_after")) {
                            val number = value.toDouble()
                            if (column in setOf("quantity","lowStock","quantityDelta") && !(abs(number) <= 1_000_000.0))
                                throw IllegalArgumentException("INVALID_FILE")
                            // Fractions fail the round trip: 2.5 becomes 2 as a Long, and 2.0
                            // differs from 2.5.
                            if (number != number.toLong().toDouble()
                                || number !in -100_000_000_000.0..100_000_000_000.0)
                                throw IllegalArgumentException("INVALID_FILE")
                            // sub_id may be -1 or higher. Other whole-number columns must be
                            // non-negative, except quantityDelta and a movements quantity. So
                            // quantity -3 passes in movements but is rejected in lines.
                            if (column == "sub_id") {
                                if (number !in -1.0..Double.MAX_VALUE) throw IllegalArgumentException("INVALID_FILE")
                            } else {
                                val mayBeNegative = column in setOf("quantityDelta") || (column == "quantity" && table.name == "movements")
                                if (!mayBeNegative && number !in 0.0..Double.MAX_VALUE) throw IllegalArgumentException("INVALID_FILE")
                            }
                        }
                    } else if (value !is String || value.length > 1_000_000) throw IllegalArgumentException("INVALID_FILE")
                }
                // Each table has its own identity column and its own seenIds set. A blank value or
                // a repeat within the same table rejects the file.
                val identity = when(table.name) { "user_settings" -> "key"; "transaction_notes" -> "hash"; else -> "id" }
                if (row.getString(identity).isBlank() || !seenIds.add(row.getString(identity))) throw IllegalArgumentException("INVALID_FILE")
                // Account and transaction rows must use the single currency ETB.
                if ((table.name == "accounts" || table.name == "transactions") && row.getString("currency") != "ETB")
                    throw IllegalArgumentException("INVALID_FILE")
                if (table.name == "transactions" && (row.getString("type") !in setOf("credit","debit") || row.getDouble("amount") <= 0.0))
                    throw IllegalArgumentException("INVALID_FILE")
                if (table.name == "payments" && (row.getString("kind") !in setOf("sale","repayment") || row.getLong("amountCents") <= 0))
                    throw IllegalArgumentException("INVALID_FILE")
                if (table.name == "movements" && row.getString("kind") !in setOf("opening","restock","sale","return","adjustment"))
                    throw IllegalArgumentException("INVALID_FILE")
                if (table.name == "expenses" && row.getLong("amountCents") <= 0) throw IllegalArgumentException("INVALID_FILE")
                // lines maps to "date", but that table has no date column, so the guard in the
                // check below skips it.
                val dateColumn = when(table.name) {
                    "accounts" -> "last_updated"; "transactions","sales","payments","expenses","movements","returns","adjustments","purchases","supplierPayments" -> "date"
                    "transaction_notes" -> "updated_at"; "lines" -> "date"; else -> null
                }
                if (table.name=="transaction_notes" && (row.getString("reason").isBlank() || row.getString("reason").length > 200))
                    throw IllegalArgumentException("INVALID_FILE")
                if (dateColumn != null && dateColumn in table.columns) parseTimestamp(row.getString(dateColumn))
            }
        }

        // ids and table rebuild their lists from the JSON arrays on every call rather than caching
        // them.
        fun ids(name: String): Set<String> = data.getJSONArray(name).let { array -> (0 until array.length()).map { array.getJSONObject(it).getString("id") }.toSet() }
        fun table(name: String): List<JSONObject> = data.getJSONArray(name).let { array -> (0 until array.length()).map(array::getJSONObject) }
        val accountIds = ids("accounts"); val productIds = ids("products"); val customerIds = ids("customers"); val saleIds = ids("sales")
        // Every transaction must point at an account present in this same file.
        table("transactions").forEach { if (it.getString("account_id") !in accountIds) throw IllegalArgumentException("INVALID_FILE") }
        // A sale's customerId is optional, but when present it must name a customer in the file.
        table("sales").forEach { if (!it.isNull("customerId") && it.getString("customerId") !in customerIds) throw IllegalArgumentException("INVALID_FILE") }
        table("lines").forEach { if (it.getString("saleId") !in saleIds || it.getString("productId") !in productIds || it.getLong("quantity") <= 0) throw IllegalArgumentException("INVALID_FILE") }
        table("payments").forEach { if (it.getString("saleId") !in saleIds) throw IllegalArgumentException("INVALID_FILE") }
        table("movements").forEach { if (it.getString("productId") !in productIds) throw IllegalArgumentException("INVALID_FILE") }
        // A sale with no lines is rejected. Its totals must equal the sums over its lines.
        // Example: lines of 2×500 and 1×300 require totalCents 1300.
        val linesBySale = table("lines").groupBy { it.getString("saleId") }; val paymentsBySale = table("payments").groupBy { it.getString("saleId") }
        table("sales").forEach { sale ->
            val lines = linesBySale[sale.getString("id")].orEmpty()
            if (lines.isEmpty()) throw IllegalArgumentException("INVALID_FILE")
            if (lines.sumOf { it.getLong("quantity") * it.getLong("priceCents") } != sale.getLong("totalCents") ||
                lines.sumOf { it.getLong("quantity") * it.getLong("costCents") } != sale.getLong("costCents"))
                throw IllegalArgumentException("INVALID_FILE")
            // The sum of a sale's payments must not exceed its totalCents.
            if (paymentsBySale[sale.getString("id")].orEmpty().sumOf { it.getLong("amountCents") } > sale.getLong("totalCents"))
                throw IllegalArgumentException("INVALID_FILE")
        }
        val linesById = table("lines").associateBy { it.getString("id") }; val returns = table("returns")
        // A return must name an existing line of the same sale, with positive quantity and
        // restocked of 0 or 1.
        returns.forEach { entry -> val line = linesById[entry.getString("lineId")] ?: throw IllegalArgumentException("INVALID_FILE")
            if (entry.getString("saleId") != line.getString("saleId") || entry.getLong("quantity") <= 0 || entry.getInt("restocked") !in setOf(0,1))
                throw IllegalArgumentException("INVALID_FILE")
            // Returning 2 units of a line priced 500 requires amountCents 1000 and costCents equal
            // to 2 times the line's costCents. refundCents may then be at most 1000.
            if (entry.getLong("amountCents") != entry.getLong("quantity") * line.getLong("priceCents") ||
                entry.getLong("costCents") != entry.getLong("quantity") * line.getLong("costCents") ||
                entry.getLong("refundCents") > entry.getLong("amountCents"))
                throw IllegalArgumentException("INVALID_FILE")
        }
        // getValue cannot miss here because every lineId was already matched above. The total
        // returned quantity per line must not exceed the quantity sold.
        returns.groupBy { it.getString("lineId") }.forEach { (lineId, rows) ->
            if (rows.sumOf { it.getLong("quantity") } > linesById.getValue(lineId).getLong("quantity"))
                throw IllegalArgumentException("INVALID_FILE")
        }
        table("sales").forEach { sale ->
            val saleReturns = returns.filter { it.getString("saleId") == sale.getString("id") }
            val paid = paymentsBySale[sale.getString("id")].orEmpty().sumOf { it.getLong("amountCents") }
            val refunded = saleReturns.sumOf { it.getLong("refundCents") }
            val returnedValue = saleReturns.sumOf { it.getLong("amountCents") }
            // Example: total 1300, returned value 500, paid 1000. A refund of 200 leaves 800 ≤ 800
            // and passes; a refund of 100 leaves 900 > 800 and fails.
            if (refunded > paid || paid - refunded > sale.getLong("totalCents") - returnedValue)
                throw IllegalArgumentException("INVALID_FILE")
        }
        // An adjustment must target a known product and change its quantity by a non-zero amount.
        table("adjustments").forEach { if (it.getString("productId") !in productIds || it.getLong("quantityDelta") == 0L) throw IllegalArgumentException("INVALID_FILE") }
        val supplierIds = ids("suppliers"); val purchaseIds = ids("purchases")
        // A purchase needs a known supplier and product, and totalCents must equal quantity ×
        // costCents. Its supplier payments, found by scanning the full list for each purchase,
        // must not exceed that total.
        table("purchases").forEach {
            if (it.getString("supplierId") !in supplierIds || it.getString("productId") !in productIds ||
                it.getLong("quantity") <= 0 || it.getLong("totalCents") <= 0 ||
                it.getLong("totalCents") != it.getLong("quantity") * it.getLong("costCents"))
                throw IllegalArgumentException("INVALID_FILE")
            val paid = table("supplierPayments").filter { payment -> payment.getString("purchaseId") == it.getString("id") }
                .sumOf { payment -> payment.getLong("amountCents") }
            if (paid > it.getLong("totalCents")) throw IllegalArgumentException("INVALID_FILE")
        }
        // Every supplier payment must be positive and name a purchase in this file.
        table("supplierPayments").forEach { if (it.getString("purchaseId") !in purchaseIds || it.getLong("amountCents") <= 0) throw IllegalArgumentException("INVALID_FILE") }
        // Only the listed keys have value rules; any other key accepts any string.
        table("user_settings").forEach {
            val key = it.getString("key"); val value = it.getString("value")
            if (key == "language" && value !in setOf("en","am")) throw IllegalArgumentException("INVALID_FILE")
            if (key in setOf("app_locked","balance_hidden") && value !in setOf("1","0")) throw IllegalArgumentException("INVALID_FILE")
            if (key == "preserve_restored_bank_data" && value !in setOf("true","false")) throw IllegalArgumentException("INVALID_FILE")
            // toIntOrNull yields null for non-numeric text, and null is not in the allowed set, so
            // such text is rejected.
            if (key == "auto_lock_timeout" && value.toIntOrNull() !in setOf(-1,0,1,5,15,30)) throw IllegalArgumentException("INVALID_FILE")
            if (key.startsWith("custom_bank_")) {
                // The value must be a JSON object with string bankName and senderId, and a
                // logoBase64 that is null or a string. Unparseable JSON or a missing key raises
                // JSONException rather than an INVALID_FILE code.
                val bank = JSONObject(value)
                if (bank.get("bankName") !is String || bank.get("senderId") !is String ||
                    (!bank.isNull("logoBase64") && bank.get("logoBase64") !is String))
                    throw IllegalArgumentException("INVALID_FILE")
            }
        }
    }

    /**
     * Reads inside a transaction so all tables come from one consistent view. A BLOB or other
     * unmapped column type aborts with SCHEMA. The output is always tagged version 3.
     */
    fun createBackup(context: Context): JSONObject {
        return openDatabase(context).use { database ->
            val data = JSONObject()
            database.beginTransaction()
            try {
                tables.forEach { spec ->
                val rows = JSONArray()
                // Selecting columns explicitly in spec order makes the cursor index match the
                // position in spec.columns.
                database.rawQuery("SELECT ${spec.columns.joinToString(",")} FROM ${spec.database}.${spec.name}", null).use { cursor ->
                    while (cursor.moveToNext()) {
                        val row = JSONObject()
                        spec.columns.forEachIndexed { index, column ->
                            row.put(column, when(cursor.getType(index)) {
                                Cursor.FIELD_TYPE_NULL -> JSONObject.NULL
                                Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(index)
                                Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(index)
                                Cursor.FIELD_TYPE_STRING -> cursor.getString(index)
                                else -> throw IllegalStateException("SCHEMA")
                            })
                        }
                        rows.put(row)
                    }
                }
                data.put(spec.name, rows)
            }
                database.setTransactionSuccessful()
            } finally { database.endTransaction() }
            JSONObject().put("format","hisab-backup").put("version",3).put("createdAt",currentTimestamp()).put("data",data)
        }
    }

    /**
     * Validation runs before the database is opened, so a rejected file never touches any table.
     * Deletes and inserts share one transaction, so any failure rolls back the deletes too.
     */
    fun restoreBackup(context: Context, payload: JSONObject) {
        validatePayload(payload); openDatabase(context).use { database ->
            database.beginTransaction()
            try {
                // Deletes every row from every table, in reverse of the list order.
                tables.asReversed().forEach { database.delete("${it.database}.${it.name}", null, null) }
                tables.forEach { spec ->
                val rows = payload.getJSONObject("data").getJSONArray(spec.name)
                for (index in 0 until rows.length()) {
                    val row = rows.getJSONObject(index); val values = ContentValues()
                    spec.columns.forEach { column ->
                        val value = row.get(column)
                        when {
                            value == JSONObject.NULL -> values.putNull(column)
                            // The balance-style columns are written as REAL and the rest as
                            // INTEGER. toLong drops nothing, because validation already required
                            // whole numbers.
                            value is Number -> if (column in setOf("current_balance", "amount", "balance_after")) values.put(column, value.toDouble()) else values.put(column, value.toLong())
                            value is String -> values.put(column, value)
                            else -> throw IllegalStateException("INVALID_FILE")
                        }
                    }
                    // insertOrThrow throws on a constraint violation, which ends the transaction
                    // without it being marked successful.
                    database.insertOrThrow("${spec.database}.${spec.name}", null, values)
                }
            }
                // These settings are written after the restored rows, within the same transaction,
                // marking restored bank data to be preserved and clearing the lock flag.
                database.execSQL("INSERT OR REPLACE INTO user_settings (key, value) VALUES ('preserve_restored_bank_data', 'true')")
                database.execSQL("INSERT OR REPLACE INTO user_settings (key, value) VALUES ('app_locked', '0')")
                database.setTransactionSuccessful()
            } finally { database.endTransaction() }
        }
    }
}

/*
 * Connects a JavaScript caller to encrypted backup export and a two-step restore through the
 * system document picker. createBackup builds, checks and encrypts a payload on a single worker
 * thread, then opens a save picker. previewRestore stores the password and opens an open picker.
 * The shared activity listener takes the picker result and does the file work on the worker: it
 * writes the file for a save, or for a restore it decrypts, validates, keeps the payload under a
 * random token and resolves with per-table counts. applyRestore must then receive that token, and
 * a busy flag admits one operation at a time from begin until its promise settles.
 */
package com.telnovex.backup

import android.app.Activity
import android.content.Intent
import android.net.Uri
import app.backup.BackupCipher
import app.backup.BackupManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.AEADBadTagException
import org.json.JSONException
import org.json.JSONObject

class BackupModule(private val context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context) {
  override fun getName() = "BackupModule"

  /**
   * One thread, so export, decrypt and restore work runs in submission order and never overlaps.
   */
  private val worker: ExecutorService = Executors.newSingleThreadExecutor()
  private val busy = AtomicBoolean(false)
  /**
   * The launching call hands these to onActivityResult, which clears them before working so each
   * is used once.
   */
  private var pickerPromise: Promise? = null
  private var encrypted: ByteArray? = null
  private var password: String? = null
  // Restore token paired with the validated payload awaiting applyRestore
  private var prepared: Pair<String, JSONObject>? = null

  private val listener = object : BaseActivityEventListener() {
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, intent: Intent?) {
      // Results meant for other request codes also arrive here and are ignored.
      if (requestCode != SAVE && requestCode != OPEN) return
      val promise = pickerPromise ?: return
      pickerPromise = null
      val bytes = encrypted
      val secret = password
      encrypted = null
      password = null
      val uri = intent?.data
      // A cancelled picker is not an error: save resolves false, open resolves null, and busy is
      // released.
      if (resultCode != Activity.RESULT_OK || uri == null) {
        busy.set(false)
        if (requestCode == SAVE) promise.resolve(false) else promise.resolve(null)
        return
      }
      worker.execute {
        try {
          if (requestCode == SAVE) {
            context.contentResolver.openOutputStream(uri, "w")?.use { output ->
              output.write(requireNotNull(bytes))
              output.flush()
            } ?: throw IllegalArgumentException("FILE_ACCESS")
            promise.resolve(true)
            // Leaves only the lambda, so the finally still clears busy.
            return@execute
          }
          val file = readLimited(uri)
          val plain = BackupCipher.INSTANCE.decrypt(file, requireNotNull(secret))
          val payload = JSONObject(String(plain, Charsets.UTF_8))
          BackupManager.validatePayload(payload)
          // A new preview replaces this token, so an older token then fails with EXPIRED.
          val token = UUID.randomUUID().toString()
          prepared = token to payload
          val counts = Arguments.createMap().apply {
            putString("token", token)
            putString("createdAt", payload.getString("createdAt"))
          }
          val data = payload.getJSONObject("data")
          // A missing key makes getJSONArray throw JSONException, which reject reports as
          // INVALID_FILE.
          listOf(
            "accounts",
            "transactions",
            "products",
            "customers",
            "sales",
            "expenses",
            "payments",
            "returns",
            "adjustments",
            "suppliers",
            "purchases",
            "transaction_notes"
          ).forEach { counts.putInt(it, data.getJSONArray(it).length()) }
          promise.resolve(counts)
        } catch (error: Exception) {
          reject(promise, error)
        } finally {
          busy.set(false)
        }
      }
    }
  }

  init {
    context.addActivityEventListener(listener)
  }

  private fun begin(promise: Promise): Boolean {
    // Check and set happen as one atomic step, so two simultaneous calls cannot both pass.
    if (!busy.compareAndSet(false, true)) {
      promise.reject("BUSY", "BUSY")
      return false
    }
    return true
  }

  private fun picker(intent: Intent, requestCode: Int, promise: Promise) {
    val activity = context.currentActivity
    if (activity == null) {
      encrypted = null
      password = null
      busy.set(false)
      promise.reject("FILE_ACCESS", "FILE_ACCESS")
      return
    }
    // startActivityForResult runs on the UI thread, and the promise is stored first so the
    // listener can find it.
    activity.runOnUiThread {
      try {
        pickerPromise = promise
        activity.startActivityForResult(intent, requestCode)
      } catch (error: Exception) {
        pickerPromise = null
        encrypted = null
        password = null
        busy.set(false)
        reject(promise, error)
      }
    }
  }

  // Reads the picked file into memory, refusing anything above the size limit
  private fun readLimited(uri: Uri): ByteArray =
    context.contentResolver.openInputStream(uri)?.use { input ->
      val output = ByteArrayOutputStream()
      val chunk = ByteArray(65_536)
      var total = 0
      while (true) {
        val read = input.read(chunk)
        if (read == -1) break
        total += read
        // The total is checked before each chunk is kept, so reads totalling 33,554,561 bytes
        // throw TOO_LARGE.
        if (total > 33_554_560)
          throw IllegalArgumentException("TOO_LARGE")
        output.write(chunk, 0, read)
      }
      output.toByteArray()
    } ?: throw IllegalArgumentException("FILE_ACCESS")

  private fun reject(promise: Promise, error: Exception) {
    // Order matters: a bad authentication tag gives UNLOCK_FAILED; a known code carried as the
    // message passes through; other JSON or argument errors give INVALID_FILE. For example,
    // requireNotNull failing gives INVALID_FILE.
    val code = when {
      error is AEADBadTagException -> "UNLOCK_FAILED"
      error.message in
        listOf(
          "PASSWORD",
          "INVALID_FILE",
          "TOO_LARGE",
          "SCHEMA",
          "DATABASE",
          "FILE_ACCESS",
          "EXPIRED"
        ) -> error.message!!
      error is JSONException || error is IllegalArgumentException -> "INVALID_FILE"
      else -> "BACKUP_FAILED"
    }
    promise.reject(code, code)
  }

  @ReactMethod
  fun createBackup(secret: String, promise: Promise) {
    if (!begin(promise)) return
    worker.execute {
      try {
        val payload = BackupManager.createBackup(context)
        // Validating before encryption makes a bad export fail before any picker opens.
        BackupManager.validatePayload(payload)
        val bytes = payload.toString().toByteArray(Charsets.UTF_8)
        encrypted = BackupCipher.INSTANCE.encrypt(bytes, secret)
        val stamp = SimpleDateFormat("yyyy-MM-dd-HHmm", Locale.US).format(Date())
        // On success busy stays set until the listener finishes or cancels the save.
        picker(Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
          addCategory(Intent.CATEGORY_OPENABLE)
          type = "application/octet-stream"
          putExtra(Intent.EXTRA_TITLE, "Hisab-$stamp.hisab")
        }, SAVE, promise)
      } catch (error: Exception) {
        encrypted = null
        busy.set(false)
        reject(promise, error)
      }
    }
  }

  @ReactMethod
  fun previewRestore(secret: String, promise: Promise) {
    if (!begin(promise)) return
    // Clearing here invalidates any earlier token as soon as a new preview starts.
    prepared = null
    if (secret.length < 8) {
      busy.set(false)
      promise.reject("PASSWORD", "PASSWORD")
      return
    }
    password = secret
    picker(Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
      addCategory(Intent.CATEGORY_OPENABLE)
      type = "*/*"
    }, OPEN, promise)
  }

  @ReactMethod
  fun applyRestore(token: String, promise: Promise) {
    if (!begin(promise)) return
    worker.execute {
      try {
        val plan = prepared
        if (plan == null || plan.first != token) throw IllegalArgumentException("EXPIRED")
        BackupManager.restoreBackup(context, plan.second)
        // Cleared only after restoreBackup returns, so a failed restore keeps the plan and the
        // same token can retry.
        prepared = null
        promise.resolve(true)
      } catch (error: Exception) {
        reject(promise, error)
      } finally {
        busy.set(false)
      }
    }
  }

  @ReactMethod
  fun cancelRestore() {
    // Does nothing while an operation is running.
    if (!busy.get()) prepared = null
  }

  override fun invalidate() {
    context.removeActivityEventListener(listener)
    encrypted = null
    password = null
    prepared = null
    // Queued tasks still run, but no new ones are accepted.
    worker.shutdown()
    super.invalidate()
  }

  companion object {
    /**
     * Request codes that tell the listener which picker produced a result.
     */
    private const val SAVE = 7461
    private const val OPEN = 7462
  }
}

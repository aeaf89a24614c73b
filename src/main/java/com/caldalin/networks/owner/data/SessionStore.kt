/*
 * Keeps the owner's session token in encrypted shared preferences, reading and writing it on the
 * io dispatcher. The file opens lazily on first use. A security or I/O error while opening deletes
 * the file and creates it again, which loses any saved token.
 */
package com.caldalin.networks.owner.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.io.IOException
import java.security.GeneralSecurityException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SessionStore(
    context: Context,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    private val app = context.applicationContext
    /**
     * The first access happens inside withContext(io), so opening runs off the caller's thread. If
     * opening throws, lazy caches nothing and the next access tries again.
     */
    private val prefs: SharedPreferences by lazy { openPrefs() }

    private fun openPrefs(): SharedPreferences =
        try {
            createPrefs()
        } catch (_: GeneralSecurityException) {
            recreate()
        } catch (_: IOException) {
            // إذا تعذّر فتح التخزين المشفّر نُعيد إنشاءه بدل أن يفشل التطبيق.
            recreate()
        }

    // نحذف الملف المشفّر التالف ونُعيد إنشاءه، ولا نلجأ إلى تخزين غير مشفّر.
    private fun recreate(): SharedPreferences {
        app.deleteSharedPreferences(PREFS_NAME)
        return createPrefs()
    }

    private fun createPrefs(): SharedPreferences {
        val masterKey = MasterKey.Builder(app)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            app,
            PREFS_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    /**
     * Returns null when nothing was saved, after clear, or after the file was recreated.
     */
    suspend fun token(): String? = withContext(io) { prefs.getString(KEY_TOKEN, null) }

    // لا نستخدم apply() الذي ينفّذ الكتابة في مهمة خلفية بعد العودة للواجهة.
    suspend fun save(token: String) = withContext(io) {
        // commit returns false when the write fails, and check turns that into an
        // IllegalStateException for the caller.
        check(prefs.edit().putString(KEY_TOKEN, token).commit()) { "تعذر حفظ الجلسة" }
    }

    suspend fun clear() {
        // Unlike save, a false commit result is ignored here.
        withContext(io) { prefs.edit().remove(KEY_TOKEN).commit() }
    }

    companion object {
        private const val PREFS_NAME = "t4l_owner_session"
        private const val KEY_TOKEN = "session_token"
    }
}

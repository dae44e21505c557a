/*
 * Checks a remote JSON manifest for a newer release, asks the user whether to update, then
 * downloads and hands the APK to the system installer. The check() method fetches and parses the
 * manifest on a background thread and posts the result back to the UI thread. The next steps run
 * in a fixed order: ask() shows a dialog, download() saves the file to the cache, and install()
 * opens it through a FileProvider URI. MainActivity is passed along the whole chain.
 */
package dk.dramero.clanstvo

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast

import androidx.core.content.FileProvider

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

object Updater {
    private const val VERSION_URL =
        "https://github.com/example-user/dramero-clanstvo/releases/latest/download/version.json"

    /** silent=true: prikazuje se samo ako postoji nova verzija (tihi start, max 1x/h). */
    fun check(act: MainActivity, silent: Boolean) {
        val now = System.currentTimeMillis()
        // Silent checks run at most once per hour (3,600,000 ms). For example, a check 30 minutes
        // ago returns here with no request. The timestamp is saved before the request, so a failed
        // check also counts.
        if (silent && now - Prefs.lastUpdateCheck(act) < 60 * 60 * 1000L) return
        Prefs.setLastUpdateCheck(act, now)
        // Network and parsing stay off the main thread, and every UI call is posted back through
        // runOnUiThread.
        Thread {
            try {
                val conn = (URL(VERSION_URL).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15000; readTimeout = 15000; instanceFollowRedirects = true
                }
                val json = conn.inputStream.bufferedReader().use { it.readText() }
                val j = JSONObject(json)
                conn.disconnect()
                val vc = j.optInt("versionCode", 0)
                val vn = j.optString("versionName", "")
                val apk = j.optString("apk", "")
                val notes = j.optString("notes", "")
                act.runOnUiThread {
                    // An update is offered only when the remote versionCode is above the installed
                    // one and the APK link is https. A missing versionCode reads as 0, so it is
                    // never offered.
                    if (vc > BuildConfig.VERSION_CODE && apk.startsWith("https://")) {
                        ask(act, vn, apk, notes)
                    } else if (!silent) {
                        Toast.makeText(act, R.string.update_none, Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                // Any failure, such as a network error or bad JSON, is reported only for manual
                // checks.
                if (!silent) act.runOnUiThread {
                    Toast.makeText(act, R.string.update_failed, Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    private fun ask(act: MainActivity, vn: String, apk: String, notes: String) {
        // The result arrives asynchronously, so no dialog is shown on an activity that is already
        // finishing.
        if (act.isFinishing) return
        AlertDialog.Builder(act)
            .setTitle(R.string.update_title)
            .setMessage(act.getString(R.string.update_text, vn) +
                (if (notes.isNotBlank()) "\n\n$notes" else ""))
            .setPositiveButton(R.string.update_yes) { _, _ -> download(act, apk) }
            .setNegativeButton(R.string.update_no, null)
            .show()
    }

    private fun download(act: MainActivity, apk: String) {
        // From Android 8 on, the app needs per-app permission to install packages. This opens that
        // settings screen and returns, so the user has to start the update again after granting
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !act.packageManager.canRequestPackageInstalls()) {
            Toast.makeText(act, R.string.install_permission, Toast.LENGTH_LONG).show()
            try {
                act.startActivity(Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + act.packageName)))
            } catch (e: Exception) {}
            return
        }
        Toast.makeText(act, R.string.update_downloading, Toast.LENGTH_LONG).show()
        Thread {
            try {
                // The download has a fixed name in the cache, so each new download overwrites the
                // previous one.
                val dir = File(act.cacheDir, "updates").apply { mkdirs() }
                val out = File(dir, "dramero-clanstvo.apk")
                // ručno pratimo redirecte (najviše 5)
                var u = URL(apk)
                var conn = openNoRedirect(u)
                var hops = 0
                // Each Location header is resolved against the current URL and must stay https
                // before the next connection. After 5 hops the last response is read as is.
                while (conn.responseCode in 300..399 && hops < 5) {
                    u = URL(u, conn.getHeaderField("Location"))
                    conn.disconnect()
                    if (!u.protocol.equals("https", ignoreCase = true)) {
                        throw IOException("Redirect to non-https URL")
                    }
                    conn = openNoRedirect(u); hops++
                }
                conn.inputStream.use { ins -> FileOutputStream(out).use { ins.copyTo(it) } }
                conn.disconnect()
                act.runOnUiThread { install(act, out) }
            } catch (e: Exception) {
                act.runOnUiThread {
                    Toast.makeText(act, R.string.update_failed, Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    /**
     * Automatic redirects are off so that the loop above sees every 3xx response. The read timeout
     * is longer than the check's to allow for large APKs.
     */
    private fun openNoRedirect(u: URL): HttpURLConnection =
        (u.openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = false; connectTimeout = 20000; readTimeout = 60000
        }

    private fun install(act: MainActivity, f: File) {
        // The authority must match a FileProvider declared as the package name plus
        // ".fileprovider". Otherwise getUriForFile throws.
        val uri = FileProvider.getUriForFile(act, act.packageName + ".fileprovider", f)
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try { act.startActivity(intent) }
        catch (e: Exception) { Toast.makeText(act, R.string.update_failed, Toast.LENGTH_LONG).show() }
    }
}

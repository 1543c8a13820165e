/*
 * Covers two app-wide behaviours under Robolectric. An uncaught exception on any thread must leave
 * one log line naming the thread and exception, and one naming the top stack frame. A package
 * signed with an unaccepted key must open a dialog titled firma_clone_titolo when MainActivity
 * starts, and log one line. Each Registro is created before the action it watches, so only lines
 * written after it are searched.
 */
package it.bradalia.mirror

import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.util.ReflectionHelpers

/** The whole app: crash lines (MirrorApp) and the signature check (Firma). */
@RunWith(RobolectricTestRunner::class)
class AppTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aCrashOnAnyThreadWritesItsLinesToTheLog() {
        val registro = Registro()
        // join waits for the thread to die, so the crash handling has run before the log is read.
        Thread({ throw IllegalStateException("prova") }, "filo-di-prova").apply { start(); join() }
        assertTrue(registro.righe(R.string.log_crash_nostro)
            .any { it.endsWith("«filo-di-prova»: java.lang.IllegalStateException: prova") })
        // Where: the top of the stack, class.method:line.
        assertTrue(registro.righe(R.string.log_crash_dove).any { "Dove: AppTest.aCrashOnAnyThread" in it })
    }

    @Test
    fun aCopySignedByOthersShowsTheLogo() {
        // Unreadable signatures count as the original: that is Robolectric's default.
        assertTrue(Firma.eOriginale(app))
        val firme = Shadow.newInstanceOf(SigningInfo::class.java)
        // Three arbitrary bytes that Firma must reject, as the dialog assertions below require.
        Shadow.extract<ShadowSigningInfo>(firme).setSignatures(arrayOf(Signature(byteArrayOf(1, 2, 3))))
        // Replaces signingInfo on the package info that the package manager reports for this app,
        // which is where Firma reads the signature.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = firme
        // The check runs once per process: this one starts afresh.
        ReflectionHelpers.setStaticField(Firma::class.java, "giaGuardato", false)
        val registro = Registro()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Takes the last dialog shown in the process, which here is the one opened during
        // MainActivity's setup.
        val logo = ShadowDialog.getLatestDialog()
        assertTrue(logo.isShowing)
        assertTrue(app.getString(R.string.firma_clone_titolo) in testi(logo.window!!.decorView))
        // Exactly one line for the single check run in this process.
        assertEquals(1, registro.righe(R.string.log_firma_non_nostra).size)
    }

    /**
     * Collects texts depth-first, so the title is found however deep the dialog nests it.
     */
    private fun testi(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { testi(v.getChildAt(it)) }
        else -> emptyList()
    }
}

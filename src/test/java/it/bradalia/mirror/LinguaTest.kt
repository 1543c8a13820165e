/*
 * Checks, under Robolectric with the phone set to Italian, that choosing English from the main
 * screen's ☰ menu sets the app-wide locale and relaunches the screen in English. The test taps the
 * menu button, the language entry of the latest popup, then the list row whose code is "en", and
 * applies the chosen tag itself as a configuration change. It then compares the visible texts and
 * checks that the log lines written after the relaunch are still in Italian and carry the app
 * version.
 */
package it.bradalia.mirror

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The language chosen from the ☰ menu, on a phone set to Italian. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "it")
class LinguaTest {

    @Test
    fun lIngleseCambiaLaSchermataMaNonIlRegistro() {
        val app = RuntimeEnvironment.getApplication()
        val schermata = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Reads through schermata.get() on every call, so after configurationChange it finds the
        // view in the recreated activity, not the old one.
        fun testo(id: Int) = schermata.get().findViewById<TextView>(id).text.toString()
        assertEquals("Avvia il mirroring", testo(R.id.btnStartStop))

        schermata.get().findViewById<View>(R.id.btnMenu).performClick()
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.voceLingua).performClick()
        val lingue = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // The row index is looked up by code, so the test keeps working if the order of
        // Lingua.SCELTE changes.
        lingue.performItemClick(null, Lingua.SCELTE.indexOfFirst { it.codice == "en" }, 0)
        val scelta = AppCompatDelegate.getApplicationLocales().toLanguageTags()
        assertEquals("en", scelta)

        // From Android 13 the system applies the app's language and relaunches the activity;
        // Robolectric's LocaleManager only keeps the choice, so the test plays the system's part.
        val registro = EventLog.logFile()!!
        // Size of the log before the switch; drop(prima) later keeps only what was written after
        // it.
        val prima = EventLog.fotografia(registro).size
        // The "+" adds the language to the current qualifiers instead of replacing them all.
        RuntimeEnvironment.setQualifiers("+$scelta")
        schermata.configurationChange()
        assertEquals("Start mirroring", testo(R.id.btnStartStop))
        assertEquals("Send diagnostics", testo(R.id.btnShareLog))
        assertEquals("Language: English", Lingua.voceMenu(schermata.get()))

        val dopo = String(EventLog.fotografia(registro).drop(prima).toByteArray())
        val versione = app.packageManager.getPackageInfo(app.packageName, 0).versionName
        // Passing the new log text as the message shows what was actually written when the check
        // fails.
        assertTrue(dopo, "Mirror $versione avviata" in dopo)
    }
}

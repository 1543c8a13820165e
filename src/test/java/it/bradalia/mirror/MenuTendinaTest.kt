/*
 * Opens the requirements screen and taps each entry of its ☰ popup in turn, checking which intent
 * each one starts: an activity by class name, a web view action, the URL from
 * R.string.url_precedenti, or nothing. The popup is reopened before every tap, and the latest
 * started activity is read back from the page's shadow.
 */
package it.bradalia.mirror

import android.content.Intent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MenuTendinaTest {

    @Test
    fun ogniVoceDelMenuApreLaSuaPagina() {
        val pagina = Robolectric.buildActivity(PermessiActivity::class.java).setup().get()
        // Returns null when the tap started no activity, which is how the entries that stay on the
        // page are told apart.
        fun tocca(voce: Int): Intent? {
            pagina.findViewById<View>(R.id.btnMenu).performClick()
            shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
                .findViewById<View>(voce).performClick()
            return shadowOf(pagina).nextStartedActivity
        }
        assertNull(tocca(R.id.vocePermessi)) // siamo già qui
        assertEquals(ImpostazioniActivity::class.java.name, tocca(R.id.vocePlugin)!!.component!!.className)
        assertEquals(Intent.ACTION_VIEW, tocca(R.id.voceSupporto)!!.action)
        assertEquals(pagina.getString(R.string.url_precedenti), tocca(R.id.vocePrecedenti)!!.dataString)
        // The language entry starts no activity; it shows a dialog instead, which the next line
        // checks.
        assertNull(tocca(R.id.voceLingua))
        assertNotNull(ShadowDialog.getLatestDialog())
        assertEquals(MainActivity::class.java.name, tocca(R.id.voceHome)!!.component!!.className)
    }
}

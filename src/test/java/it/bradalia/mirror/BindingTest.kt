/*
 * Checks layouts against the views the code expects in them. The first test inflates every view
 * binding's layout with the app theme. A missing or wrongly typed view fails it through bind's
 * exceptions. The second test covers layouts inflated without a binding, checking each looked-up
 * id with isInstance. A null findViewById result fails that check too.
 */
package it.bradalia.mirror

import android.view.LayoutInflater
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.viewbinding.ViewBinding
import it.bradalia.mirror.databinding.*
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BindingTest {

    /**
     * Wraps the application context in the app theme, so AppCompat widgets and theme attributes in
     * the layouts resolve during inflation.
     */
    private val gonfiatore = LayoutInflater.from(
        ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_BradaLiaMirror))

    /** Each binding finds every view it names, of the class it casts to: bind() throws otherwise. */
    @Test
    fun everyBindingBindsItsLayout() {
        // Each reference calls the one-argument inflate, which inflates detached and then binds.
        // Not throwing is the only check.
        listOf<(LayoutInflater) -> ViewBinding>(
            ActivityMainBinding::inflate, ActivityAbbinamentoSensoriBinding::inflate,
            ActivityPermessiBinding::inflate, ActivityImpostazioniBinding::inflate,
            BloccoStatoPluginBinding::inflate, MenuTendinaBinding::inflate, RigaRequisitoBinding::inflate,
            SpinnerItemBinding::inflate, WidgetBenzinaBinding::inflate, WidgetCursoriBinding::inflate,
            WidgetGommeBinding::inflate, WidgetPannelloBinding::inflate, WidgetScuroBinding::inflate,
        ).forEach { it(gonfiatore) }
    }

    /** The layouts that the code inflates itself hold the ids that its findViewById calls cast. */
    @Test
    fun directlyInflatedLayoutsHoldTheirViews() {
        mapOf(
            R.layout.dialogo_aggiornamento to listOf(R.id.aggTitolo, R.id.aggTua, R.id.aggNote, R.id.aggScarica, R.id.aggDopo),
            R.layout.dialogo_contributo to listOf(R.id.btnPaga, R.id.scorreContributo),
            R.layout.dialogo_obbligo to listOf(R.id.txtObbligo, R.id.btnScaricaObbligo, R.id.txtNoteObbligo),
            R.layout.riquadro_plugin_nuovo to
                listOf(R.id.txtNuovoTitolo, R.id.txtNuovoVersione, R.id.txtNuovoNonAncora, R.id.btnNuovoAggiorna),
        ).forEach { (layout, viste) ->
            val radice = gonfiatore.inflate(layout, null)
            for (id in viste) {
                // The expected class per id: Button for the three action ids, ScrollViewConTetto
                // for the contribution scroller, and TextView otherwise.
                val classe = when (id) {
                    R.id.btnPaga, R.id.btnScaricaObbligo, R.id.btnNuovoAggiorna -> Button::class.java
                    R.id.scorreContributo -> ScrollViewConTetto::class.java
                    else -> TextView::class.java
                }
                // The message is the id's resource name, so a failure names the view.
                // isInstance(null) is false, so an absent id also fails.
                assertTrue(radice.resources.getResourceName(id), classe.isInstance(radice.findViewById(id)))
            }
        }
        // ArrayAdapter needs a TextView at the root of both spinner rows.
        assertTrue(gonfiatore.inflate(R.layout.spinner_dropdown_item, null) is TextView)
    }
}

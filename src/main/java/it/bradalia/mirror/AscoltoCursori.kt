/*
 * Turns user moves of the cursor SeekBars into the shared Ref values and saves them through
 * salvaCursori, with false on each change and true when the touch ends.
 */
package it.bradalia.mirror

import android.widget.SeekBar
import kotlin.jvm.internal.Ref

/**
 * Ascolta i cursori dello specchietto: ne salva il valore mentre li muovi e quando li stacchi.
 */
class AscoltoCursori(
    private val larghezza: SeekBar,
    private val allargamento: Ref.IntRef,
    private val margine: Ref.IntRef,
    private val taglio: Ref.IntRef,
    private val servizio: MirrorService,
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, valore: Int, daUtente: Boolean) {
        // Changes made by code rather than the user are neither stored nor saved.
        if (!daUtente) return
        if (seekBar == larghezza) {
            allargamento.element = valore
        } else if (valore < 15) {
            // Any bar other than larghezza is split at 15. Value 10 gives margine 5 and taglio 0,
            // and value 18 (next branch) gives taglio 3 and margine 0.
            margine.element = 15 - valore; taglio.element = 0
        } else {
            taglio.element = valore - 15; margine.element = 0
        }
        salvaCursori(servizio, taglio, allargamento, margine, false)
    }
    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) =
        salvaCursori(servizio, taglio, allargamento, margine, true)
}

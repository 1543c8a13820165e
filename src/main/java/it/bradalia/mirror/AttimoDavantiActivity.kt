package it.bradalia.mirror

import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity

/**
 * La schermata messa davanti per un attimo: un punto trasparente che riporta l'app in primo
 * piano. Il suo stato e il motivo della chiusura stanno in [AttimoDavanti].
 */
class AttimoDavantiActivity : AppCompatActivity() {

    /** La generazione con cui è stata aperta. */
    private var generazione = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AttimoDavanti.nata(this)
        generazione = intent.getLongExtra(AttimoDavanti.EXTRA_GENERAZIONE, 0L)
        AttimoDavanti.nataCol(generazione)
        // Un punto in alto a sinistra; i tocchi fuori vanno a chi sta sotto.
        window.setGravity(Gravity.TOP or Gravity.START)
        window.setLayout(1, 1)
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
    }

    override fun onResume() {
        super.onResume()
        // Una generazione non più attesa chiude subito.
        if (!AttimoDavanti.davanti(generazione)) { chiudi(); return }
        // Se Android l'ha fatta grande, copre lo schermo: si segna e si chiude.
        window.decorView.post {
            val largo = window.decorView.width
            val alto = window.decorView.height
            if (largo > LATO_MASSIMO_PX || alto > LATO_MASSIMO_PX) {
                AttimoDavanti.segnaTroppoGrande()
                EventLog.data(R.string.log_attimo_troppo_grande, largo, alto)
                AttimoDavanti.siChiude(R.string.log_attimo_perche_misura)
                chiudi()
            }
        }
    }

    override fun onPause() {
        // Qualcosa le è venuto sopra: l'attimo è finito.
        AttimoDavanti.siChiude(R.string.log_attimo_perche_sopra)
        chiudi()
        super.onPause()
    }

    override fun onDestroy() {
        AttimoDavanti.distrutta(this)
        super.onDestroy()
    }

    /** Chiude la schermata, da qualunque filo. */
    fun chiudi() = runOnUiThread {
        if (isFinishing) return@runOnUiThread
        AttimoDavanti.chiusaChiesta()
        finish()
    }

    private companion object {
        /** Oltre questo lato la finestra non è più un punto. */
        const val LATO_MASSIMO_PX = 8
    }
}

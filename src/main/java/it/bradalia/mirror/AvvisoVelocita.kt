/*
 * Decides when a full-screen overspeed banner should flash, and draws that banner as a bitmap.
 * ricarica loads the on/off flag, the unit and the threshold from preferences. velocita is fed
 * speed readings and starts a three-second banner once the threshold is exceeded, and fase then
 * tells the renderer whether the red or the amber frame of disegnaBanner is due. State sits in
 * volatile fields, and the mutating methods are synchronized on the object. A banner ends when its
 * time runs out or azzera is called, and the next one cannot start until five seconds after that
 * end.
 */
package it.bradalia.mirror

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.os.SystemClock

import androidx.core.content.ContextCompat

object AvvisoVelocita {

    /**
     * Allowed threshold range in km/h; ricarica clamps the stored value into it, and into the
     * miles range below when miglia is set.
     */
    const val SOGLIA_MINIMA = 30
    const val SOGLIA_MASSIMA = 220

    const val SOGLIA_MINIMA_MIGLIA = 20
    const val SOGLIA_MASSIMA_MIGLIA = 140

    const val SOGLIA_PREDEFINITA = 130
    const val SOGLIA_PREDEFINITA_MIGLIA = 80

    /**
     * A banner lasts three seconds and changes colour every half second.
     */
    private const val DURATA_MS = 3_000L
    private const val PASSO_COLORE_MS = 500L

    private const val UN_MIGLIO_IN_KM = 1.609344

    const val FASE_NIENTE = 0

    const val FASE_ROSSO = 1

    const val FASE_AMBRA = 2

    @Volatile private var attivo = false
    @Volatile private var miglia = false
    @Volatile private var soglia = SOGLIA_PREDEFINITA

    /**
     * Elapsed-realtime start of the banner on screen; 0 means no banner is showing.
     */
    @Volatile private var inizio = 0L

    /**
     * When the last banner ended, used to enforce PAUSA_MS before the next one; 0 means none yet.
     */
    @Volatile private var fineUltimo = 0L

    @Volatile var quandoScatta: (() -> Unit)? = null

    @Synchronized
    fun ricarica(context: Context) {
        val prefs = Preferenze.di(context)
        // The previous flag is kept so that switching the warning off can cancel a banner already
        // running.
        val erano = attivo
        attivo = prefs.getBoolean("avviso_vel_attivo", false)
        miglia = prefs.getBoolean("avviso_vel_miglia", false)
        // The default depends on the unit just read, so the unit must be loaded first; e.g. a
        // stored 250 in km/h becomes 220, and a stored 10 in miles becomes 20.
        val s = prefs.getInt("avviso_vel_soglia", if (miglia) SOGLIA_PREDEFINITA_MIGLIA else SOGLIA_PREDEFINITA)
        soglia = s.coerceIn(
            if (miglia) SOGLIA_MINIMA_MIGLIA else SOGLIA_MINIMA,
            if (miglia) SOGLIA_MASSIMA_MIGLIA else SOGLIA_MASSIMA
        )

        // Clearing inizio without setting fineUltimo drops the banner at once and imposes no pause
        // afterwards.
        if (erano && !attivo) inizio = 0L

        // Once the plugin check has passed it is not repeated here; decidiPerIlViaggio
        // re-evaluates it every time.
        if (!pluginValido) {
            pluginValido = Plugin.puoFunzionare(context, "velocita")
        }
    }

    @Volatile private var pluginValido = false

    @Synchronized
    fun decidiPerIlViaggio(context: Context) {
        // Re-checks the plugin and logs the outcome with the entry's state and end value, each
        // shown as - when missing; nothing is logged while the plugin is off.
        pluginValido = Plugin.puoFunzionare(context, "velocita")
        if (!Plugin.acceso(context, "velocita")) return
        val voce = Plugin.voce(context, "velocita")
        EventLog.data(
            if (pluginValido) R.string.log_avviso_vel_viaggio_si
            else R.string.log_avviso_vel_viaggio_no,
            voce?.stato?.name?.lowercase() ?: "-",
            voce?.finoAl?.takeIf { it.isNotBlank() } ?: "-",
        )
    }

    fun soglia(): Int = soglia

    fun attivo(): Boolean = attivo

    fun miglia(): Boolean = miglia

    fun pluginValido(): Boolean = pluginValido

    /**
     * The threshold is stored in the user's unit; e.g. 80 mph gives 80 × 1.609344 = 128.7,
     * truncated to 128 km/h, so 129 km/h or more triggers.
     */
    fun sogliaInKmh(): Int =
        if (miglia) (soglia * UN_MIGLIO_IN_KM).toInt() else soglia

    @Synchronized
    fun azzera() {
        if (inizio != 0L) fineUltimo = inizio + DURATA_MS
        inizio = 0L
    }

    /**
     * Returns true only on the reading that starts a new banner: warning and plugin on,
     * full-screen display, speed strictly above the threshold, no banner running, and five seconds
     * passed since the last one ended.
     */
    @Synchronized
    fun velocita(kmh: Int): Boolean {
        val adesso = SystemClock.elapsedRealtime()
        chiudiSeScaduto(adesso)
        if (!attivo || !pluginValido || !MirrorService.displayASchermoIntero) return false
        if (kmh <= sogliaInKmh()) return false
        if (inizio != 0L) return false
        if (fineUltimo != 0L && adesso - fineUltimo < PAUSA_MS) return false
        inizio = adesso
        return true
    }

    @Synchronized
    fun fase(): Int {
        val adesso = SystemClock.elapsedRealtime()
        chiudiSeScaduto(adesso)
        if (inizio == 0L) return FASE_NIENTE
        val ciclo = ((adesso - inizio) / PASSO_COLORE_MS) % 2
        return if (ciclo == 0L) FASE_ROSSO else FASE_AMBRA
    }

    @Synchronized
    private fun chiudiSeScaduto(adesso: Long) {
        val inizio = this.inizio
        if (inizio == 0L) return
        val durata = adesso - inizio
        // This also closes the banner when elapsed time is negative, and the end is set to start
        // plus duration rather than now, so the pause counts from the nominal end.
        if (durata !in 0 until DURATA_MS) {
            this.inizio = 0L
            fineUltimo = inizio + DURATA_MS
        }
    }

    /**
     * Uses amber colours for FASE_AMBRA and red ones for any other phase; the number drawn is the
     * threshold in the user's unit.
     */
    fun disegnaBanner(context: Context, larghezza: Int, altezza: Int, fase: Int): Bitmap {
        val sfondo = ContextCompat.getColor(
            context,
            if (fase == FASE_AMBRA) R.color.kf_avviso_vel_ambra
            else R.color.kf_avviso_vel_rosso
        )
        val daScrivere = ContextCompat.getColor(
            context,
            if (fase == FASE_AMBRA) R.color.kf_avviso_vel_su_ambra
            else R.color.kf_avviso_vel_su_rosso
        )
        val bitmap = Bitmap.createBitmap(larghezza, altezza, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(sfondo)

        val larghezzaUtile = larghezza * 0.93f

        val pennelloScritta = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD)
            color = daScrivere
            textAlign = Paint.Align.CENTER
            letterSpacing = 0.06f
            textSize = altezza * 0.20f
        }
        val pennelloNumero = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.create("sans-serif-black", Typeface.BOLD)
            color = daScrivere
            textAlign = Paint.Align.LEFT
            textSize = altezza * 0.62f
        }
        val pennelloUnita = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD)
            color = daScrivere
            textAlign = Paint.Align.LEFT
            textSize = altezza * 0.22f
        }

        val titolo = context.getString(R.string.avviso_vel_banner_titolo)
        restringiPerEntrare(pennelloScritta, titolo, larghezzaUtile)

        val numero = soglia.toString()
        val unita = context.getString(if (miglia) R.string.avviso_vel_unita_miglia else R.string.avviso_vel_unita)
        val spazioTraNumeroEUnita = altezza * 0.06f

        var larghezzaNumero = pennelloNumero.measureText(numero)
        var larghezzaUnita = pennelloUnita.measureText(unita)
        // Number and unit shrink together until the row fits in 93% of the width, stopping once
        // the number size reaches 10 so the loop always ends.
        while (spazioTraNumeroEUnita + larghezzaNumero + larghezzaUnita > larghezzaUtile &&
            pennelloNumero.textSize > 10f) {
            pennelloNumero.textSize -= 2f
            pennelloUnita.textSize -= 0.7f
            larghezzaNumero = pennelloNumero.measureText(numero)
            larghezzaUnita = pennelloUnita.measureText(unita)
        }

        val rettangoloTitolo = Rect()
        pennelloScritta.getTextBounds(titolo, 0, titolo.length, rettangoloTitolo)
        // The title's measured height is centred around 30% of the banner height.
        canvas.drawText(titolo, larghezza / 2f, altezza * 0.30f + rettangoloTitolo.height() / 2f, pennelloScritta)

        // This start x centres number, gap and unit as one row on a shared baseline at 90% of the
        // height.
        val inizioRiga = (larghezza - (larghezzaNumero + spazioTraNumeroEUnita + larghezzaUnita)) / 2f
        val lineaDiBase = altezza * 0.90f
        canvas.drawText(numero, inizioRiga, lineaDiBase, pennelloNumero)
        canvas.drawText(unita, inizioRiga + larghezzaNumero + spazioTraNumeroEUnita, lineaDiBase, pennelloUnita)

        return bitmap
    }

    /**
     * Shrinks the text one pixel at a time until it fits or the size reaches 8.
     */
    private fun restringiPerEntrare(pennello: Paint, testo: String, utile: Float) {
        while (pennello.measureText(testo) > utile && pennello.textSize > 8f) {
            pennello.textSize -= 1f
        }
    }

    private const val PAUSA_MS = 5_000L
}

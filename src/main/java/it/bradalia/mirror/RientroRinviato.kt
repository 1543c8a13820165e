package it.bradalia.mirror

import android.os.SystemClock

// Riprova la ricerca dei sensori al rientro, se serve ancora.
internal class RientroRinviato(private val gomme: SensoriGomme) : Runnable {
  override fun run() {
    // The checks run under the gomme lock. Each bare return exits run entirely.
    val postino = synchronized(gomme) {
      if (gomme.fermata || !gomme.inAscolto) return
      if (!gomme.partitaDietro && !gomme.abbassataDallAudio) return
      if (!SensoriPneumatici.vuoleISensori() || !gomme.davanti()) return
      // Se il contatore delle ricerche chiede di aspettare, si riprova più tardi.
      val attesa = ContaRicerche.attesa(2, SystemClock.elapsedRealtime())
      if (attesa > 0L) {
        // The callback is removed first, so at most one delayed copy is pending.
        gomme.orologio.removeCallbacks(this)
        gomme.orologio.postDelayed(this, attesa)
        return
      }
      gomme.postino ?: return // senza postino non si riprova
    }
    // The post happens outside the lock. runCatching swallows any exception from the retry.
    postino.post { runCatching { gomme.rifaiAlRientroSulFilo() } }
  }
}

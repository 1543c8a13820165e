package it.bradalia.mirror

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult

// I risultati della ricerca BLE, passati al filo di SensoriGomme.
internal class NuovoAscoltoCallback(private val gomme: SensoriGomme) : ScanCallback() {
  override fun onScanResult(tipo: Int, risultato: ScanResult?) {
    risultato ?: return
    // Results are handled on the gomme thread, not on the scan callback's thread.
    gomme.aFilo { gomme.sentito(risultato) }
  }

  override fun onBatchScanResults(risultati: MutableList<ScanResult>?) {
    risultati?.forEach { r -> gomme.aFilo { gomme.sentito(r) } }
  }

  override fun onScanFailed(codice: Int) {
    gomme.aFilo {
      // Solo se questa è ancora la ricerca in corso.
      synchronized(gomme) {
        // A failure from an earlier scan that has since been replaced is ignored.
        if (this != gomme.richiamo) return@aFilo
        // Durante l'abbinamento l'errore lo gestisce coppiaFallita, senza registro.
        if (gomme.inCoppia && gomme.inAscolto) {
          // This returns before the log, so failures during pairing are not recorded.
          gomme.coppiaFallita(codice)
          return@aFilo
        } else {
          gomme.segnaFerma()
          gomme.fallimenti++
        }
      }
      // The log is written outside the lock.
      EventLog.data(R.string.log_sensori_ricerca_fallita, codice)
    }
  }
}

package it.bradalia.mirror

import android.app.Application

/**
 * Applicazione: registra un gestore globale delle eccezioni non catturate che
 * scrive il crash nel log e poi passa la mano al gestore precedente.
 */
class MirrorApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // Pulizia delle preferenze vecchie; un errore qui non deve bloccare l'avvio.
        runCatching { Preferenze.ripulisciVecchie(this) }
        runCatching { EventLog.init(this) }
        // Saved before being replaced, so the crash still reaches the previous handler.
        val precedente = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, eccezione ->
            Produttori.segnaCrashNostro(this)
            // A logging failure must not stop the hand-off to the previous handler below.
            runCatching {
                EventLog.error(R.string.log_crash_nostro, thread.name, eccezione.javaClass.name, eccezione.message ?: "-")
                // Le prime tre righe dello stack, per sapere dove è avvenuto il crash.
                val dove = eccezione.stackTrace.take(3).joinToString("  ←  ") {
                    // Each frame becomes, for example, "MainActivity.onCreate:42".
                    it.className.substringAfterLast('.') + "." + it.methodName + ":" + it.lineNumber
                }
                // An empty stack trace gives an empty string, which is logged as "-".
                EventLog.data(R.string.log_crash_dove, dove.ifBlank { "-" })
            }
            precedente?.uncaughtException(thread, eccezione)
        }
    }
}

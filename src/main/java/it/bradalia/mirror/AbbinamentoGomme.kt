package it.bradalia.mirror

/**
 * La procedura di abbinamento dei sensori di pressione gomme: prima l'anteriore,
 * poi il posteriore, infine il controllo.
 *
 * È macchina a stati senza Android.
 */
class AbbinamentoGomme {

    data class Sensore(val indirizzo: String, val psi: Double, val gradi: Int)

    enum class Passo(val numero: Int) {
        ANTERIORE(1),
        POSTERIORE(2),
        CONTROLLO(3)
    }

    enum class Fase {
        /** Istruzioni e comandi. Niente ascolto. */
        ISTRUZIONI,
        /** Ci siamo messi ad ascoltare un sensore. */
        ASCOLTO,
        /** Trovato un sensore: va confermato. */
        TROVATO,
        /** Tempo scaduto senza sentire niente. */
        NIENTE,
        /** Bluetooth spento: non c'è nulla da ascoltare. */
        BLUETOOTH_SPENTO
    }

    var fase = Fase.ISTRUZIONI
        private set
    var passo = Passo.ANTERIORE
        private set

    /**
     * Scadenza dell'ascolto. Quando la ricerca parte davvero viene rimessa a novanta
     * secondi da lì.
     */
    private var scadenza = 0L

    /** Falsa mentre si aspetta che la ricerca parta. */
    var ricercaPronta = true
        private set

    var trovato: Sensore? = null
        private set
    var anteriore: Sensore? = null
        private set
    var posteriore: Sensore? = null
        private set

    val aspettaLaRicerca: Boolean get() = fase == Fase.ASCOLTO && !ricercaPronta

    /**
     * La coppia (anteriore, posteriore) da salvare: solo al controllo e solo se i due
     * indirizzi sono diversi.
     */
    fun daSalvare(): Pair<String, String>? {
        if (passo != Passo.CONTROLLO) return null
        val a = anteriore?.indirizzo ?: return null
        val p = posteriore?.indirizzo ?: return null
        // Returns null, and nothing is saved, when the same sensor was confirmed for both wheels.
        return if (a != p) a to p else null
    }

    /** La ricerca è chiesta ma non ancora partita. */
    fun ricercaInAttesa() { ricercaPronta = false }

    /** La ricerca è partita: novanta secondi, si riparte a contare da lì. */
    fun ricercaPartita(adesso: Long) {
        // Acts only once after each ricercaInAttesa. The ninety seconds restart from here only if
        // still listening; in any other phase the deadline is left as it was.
        if (ricercaPronta) return
        ricercaPronta = true
        if (fase == Fase.ASCOLTO) scadenza = adesso + ATTESA_MS
    }

    /** Comincia ad ascoltare dalle istruzioni, tranne al controllo. */
    fun inizia(adesso: Long, bluetoothAcceso: Boolean) {
        // Only from ISTRUZIONI, so a second call while listening doesn't restart the deadline.
        if (passo == Passo.CONTROLLO || fase != Fase.ISTRUZIONI) return
        ascolta(adesso, bluetoothAcceso)
    }

    /** "Riprova": solo dopo un tempo scaduto o col Bluetooth spento. */
    fun riprova(adesso: Long, bluetoothAcceso: Boolean) {
        if (fase != Fase.NIENTE && fase != Fase.BLUETOOTH_SPENTO) return
        ascolta(adesso, bluetoothAcceso)
    }

    private fun ascolta(adesso: Long, bluetoothAcceso: Boolean) {
        trovato = null
        // With Bluetooth off no deadline is set and ricercaPronta is left untouched; riprova is
        // the way back to listening.
        if (!bluetoothAcceso) {
            fase = Fase.BLUETOOTH_SPENTO
        } else {
            fase = Fase.ASCOLTO
            scadenza = adesso + ATTESA_MS
        }
    }

    /**
     * L'orologio, e l'occhiata al Bluetooth. Restituisce true se la fase è cambiata.
     */
    fun tic(adesso: Long, bluetoothAcceso: Boolean): Boolean {
        if (fase != Fase.ASCOLTO) return false
        if (!bluetoothAcceso) {
            fase = Fase.BLUETOOTH_SPENTO
            return true
        }
        // While the search hasn't started the deadline isn't enforced, so a slow start can't time
        // out; Bluetooth going off is still caught above.
        if (!ricercaPronta) return false
        if (adesso < scadenza) return false
        fase = Fase.NIENTE
        return true
    }

    /** Quanto abbiamo ancora da stare in ascolto, per la barra del progresso. */
    fun secondiRimasti(adesso: Long): Int {
        // un'attesa incerta va mostrata per intero
        if (aspettaLaRicerca) return ATTESA_MS.toInt() / 1000
        // Example: 1 ms left shows 1, 89_001 ms shows 90. The cap keeps the bar within ninety
        // seconds even if scadenza lies further ahead.
        val rimasto = scadenza - adesso
        if (rimasto <= 0) return 0
        // si arrotonda *in su*
        return ((rimasto + 999) / 1000).toInt().coerceAtMost(ATTESA_MS.toInt() / 1000)
    }

    /**
     * Un annuncio da un sensore. Aggiorna i sensori già noti e, in ascolto, può trovarne
     * uno nuovo. Restituisce true se qualcosa è cambiato.
     */
    fun sentito(indirizzo: String, segnali: Int?, psi: Double, gradi: Int): Boolean {
        // Addresses are compared in upper case, so a sensor matches whatever case it is announced
        // in.
        val ind = indirizzo.uppercase()
        val visto = Sensore(ind, psi, gradi)
        var cambiato = false

        // Sensore is a data class, so this compares address, psi and gradi: a paired sensor is
        // replaced, and a change reported, only when a reading differs. This runs in every step
        // and phase.
        if (anteriore?.indirizzo == ind && anteriore != visto) {
            anteriore = visto; cambiato = true
        }
        if (posteriore?.indirizzo == ind && posteriore != visto) {
            posteriore = visto; cambiato = true
        }
        // già trovato: si aggiornano soltanto i suoi valori
        if (fase == Fase.TROVATO && trovato?.indirizzo == ind) {
            // Returning here keeps a repeat of the found sensor out of the search checks below.
            if (trovato != visto) { trovato = visto; cambiato = true }
            return cambiato
        }
        // al controllo non si cerca
        if (passo == Passo.CONTROLLO) return cambiato
        // si cerca solo in ascolto
        if (fase != Fase.ASCOLTO) return cambiato
        // serve uno dei due bit bassi di segnali
        if (segnali == null || (segnali and PRESSIONE_CHE_CAMBIA) == 0) return cambiato
        // At the front step the partner is the rear sensor and at the rear step the front one; a
        // null partner matches no address.
        val compagno = if (passo == Passo.ANTERIORE) posteriore?.indirizzo
            else anteriore?.indirizzo
        // il sensore già abbinato all'altra gomma non vale
        if (compagno == ind) return cambiato
        // A new find returns true even when no paired sensor changed.
        trovato = visto
        fase = Fase.TROVATO
        return true
    }

    /** Accetta il sensore trovato per il passo corrente e passa al seguente. */
    fun conferma() {
        // Needs both a found sensor and the TROVATO phase; otherwise nothing changes.
        val appena = trovato ?: return
        if (fase != Fase.TROVATO) return
        when (passo) {
            Passo.ANTERIORE -> { anteriore = appena; passo = Passo.POSTERIORE }
            Passo.POSTERIORE -> { posteriore = appena; passo = Passo.CONTROLLO }
            Passo.CONTROLLO -> return
        }
        // The next step waits at ISTRUZIONI, so listening restarts only through inizia, which does
        // nothing at CONTROLLO.
        trovato = null
        fase = Fase.ISTRUZIONI
    }

    /** "Indietro": false se non c'è dove tornare. */
    fun indietro(): Boolean {
        // trovato is cleared even when false is returned.
        trovato = null
        when {
            // From CONTROLLO it goes back in any phase, dropping the rear sensor; from POSTERIORE
            // only at ISTRUZIONI, dropping the front one.
            passo == Passo.CONTROLLO -> {
                posteriore = null
                passo = Passo.POSTERIORE
            }
            fase == Fase.ISTRUZIONI && passo == Passo.POSTERIORE -> {
                anteriore = null
                passo = Passo.ANTERIORE
            }
            fase == Fase.ISTRUZIONI && passo == Passo.ANTERIORE -> return false
        }
        // Any other phase of the front or rear step returns to its instructions without changing
        // step.
        fase = Fase.ISTRUZIONI
        return true
    }

    companion object {
        const val PRESSIONE_CHE_CAMBIA = 3

        /** Quanto si ascolta prima di arrendersi. */
        const val ATTESA_MS = 90_000L
    }
}

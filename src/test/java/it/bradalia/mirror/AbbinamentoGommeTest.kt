/*
 * Plain unit tests of the AbbinamentoGomme state machine, with times passed in as millisecond
 * numbers so no clock is needed. One test walks a pairing from the front wheel to the rear, then
 * to the check and back. The other covers the listening timeout, a retry, and Bluetooth turned
 * off.
 */
package it.bradalia.mirror

import it.bradalia.mirror.AbbinamentoGomme.Fase
import it.bradalia.mirror.AbbinamentoGomme.Passo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AbbinamentoGommeTest {

    @Test
    fun frontThenRearThenSave() {
        val a = AbbinamentoGomme()
        a.inizia(0, bluetoothAcceso = true)
        assertEquals(Fase.ASCOLTO, a.fase)
        // The same address is refused with a second argument of 0 and taken with 1.
        assertFalse("a sleeping sensor is not taken", a.sentito("aa:01", 0, 36.0, 20))
        assertTrue(a.sentito("aa:01", 1, 36.0, 20))
        a.conferma()
        assertEquals(Passo.POSTERIORE to Fase.ISTRUZIONI, a.passo to a.fase)
        a.inizia(1_000, bluetoothAcceso = true)
        // Upper-case AA:01 is still refused, so addresses match regardless of case. daSalvare
        // returns them upper-case.
        assertFalse("the front sensor can't be the rear one", a.sentito("AA:01", 2, 36.0, 20))
        assertTrue(a.sentito("aa:02", 2, 41.0, 22))
        a.conferma()
        assertEquals(Passo.CONTROLLO, a.passo)
        assertEquals("AA:01" to "AA:02", a.daSalvare())
        assertTrue(a.indietro())
        assertNull(a.daSalvare())
    }

    @Test
    fun listeningTimesOutOrStopsWithBluetooth() {
        val a = AbbinamentoGomme()
        a.inizia(0, bluetoothAcceso = true)
        a.ricercaInAttesa()
        assertFalse("no timeout before the scan starts", a.tic(200_000, true))
        // The timeout counts from ricercaPartita, not from inizia. Starting at 200 000 leaves 90
        // s, so a tic at 289 999 continues and one at 290 000 ends listening with NIENTE.
        a.ricercaPartita(200_000)
        assertEquals(90, a.secondiRimasti(200_000))
        assertFalse(a.tic(289_999, true))
        assertTrue(a.tic(290_000, true))
        assertEquals(Fase.NIENTE, a.fase)
        a.riprova(300_000, bluetoothAcceso = false)
        assertEquals(Fase.BLUETOOTH_SPENTO, a.fase)
        a.riprova(300_000, bluetoothAcceso = true)
        // A tic reporting Bluetooth off returns true and switches to BLUETOOTH_SPENTO even while
        // listening.
        assertTrue(a.tic(301_000, false))
        assertEquals(Fase.BLUETOOTH_SPENTO, a.fase)
    }
}

package it.bradalia.mirror

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test

class ContaRicercheTest {

    @Before
    fun svuota() = ContaRicerche.dimentica()

    @Test
    fun atMostFiveScansIn31Seconds() {
        val primo = ContaRicerche.prenota(3, 1_000)!!
        assertNull("all or nothing", ContaRicerche.prenota(3, 2_000))
        assertEquals(3, ContaRicerche.nellaFinestra(2_000))
        val secondo = ContaRicerche.prenota(2, 5_000)!!
        // 5 held, 2 more asked: the two oldest (t=1000) must expire first.
        assertEquals(27_000, ContaRicerche.attesa(2, 5_000))
        assertEquals(ContaRicerche.FINESTRA_MS, ContaRicerche.attesa(6, 5_000))
        // The reserved entries count from when the scan really started.
        ContaRicerche.partite(primo, 4_000)
        assertEquals(5, ContaRicerche.nellaFinestra(33_000))
        assertEquals(2, ContaRicerche.nellaFinestra(35_000))
        // A scan that never started gives its entries back.
        ContaRicerche.restituisci(secondo)
        assertEquals(0, ContaRicerche.nellaFinestra(35_000))
    }
}

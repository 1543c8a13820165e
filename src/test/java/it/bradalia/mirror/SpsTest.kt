package it.bradalia.mirror

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SpsTest {

    /** Bits written as text ("1", "011", …) and packed into bytes, as an H.264 SPS is. */
    private fun sps(vararg campi: String): ByteArray {
        val bit = campi.joinToString("") + "1"
        val pieno = bit.padEnd((bit.length + 7) / 8 * 8, '0')
        return byteArrayOf(0, 0, 0, 1, 0x67) + pieno.chunked(8).map { it.toInt(2).toByte() }.toByteArray()
    }

    private fun u8(v: Int) = v.toString(2).padStart(8, '0')

    // profile 66, constraints, level 31, sps id 0, log2 frame num 0, poc type 2, 1 ref, no gaps, 1x1 mb,
    // frame mbs only, direct 8x8, no crop
    private val testa = arrayOf(u8(66), u8(0), u8(31), "1", "1", "011", "010", "0", "1", "1", "1", "1", "0")

    @Test
    fun readsProfileLevelAndVuiColour() {
        val conColore = sps(*testa, "1", "0", "0", "1", "101", "1", "1", u8(1), u8(1), u8(1))
        assertEquals(66 to 31, Sps.profiloELivello(conColore))
        assertEquals(Sps.Esito.Dichiarato(true, 1, 1, 1), Sps.colore(conColore))
        assertEquals(Sps.Esito.NonDichiarato, Sps.colore(sps(*testa, "0")))
        assertEquals(Sps.Esito.Dichiarato(false, null, null, null), Sps.colore(sps(*testa, "1", "0", "0", "1", "101", "0", "0")))
    }

    @Test
    fun missingOrTruncatedSps() {
        assertNull(Sps.profiloELivello(byteArrayOf(0, 0, 0, 1, 0x68, 1, 2, 3)))
        assertEquals(Sps.Esito.Illeggibile("nessun SPS"), Sps.colore(byteArrayOf(1, 2, 3)))
        val tronco = sps(*testa).copyOfRange(0, 8)
        assertEquals(Sps.Esito.Illeggibile("IllegalStateException"), Sps.colore(tronco))
    }
}

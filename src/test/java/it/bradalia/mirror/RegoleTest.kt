/*
 * Plain JUnit checks of three rule objects that need no Android. CodiceMoto turns a bike code
 * written in any case or with separators into one comparable form and validates it. Inquadrature
 * sizes the mirrored picture for a given phone screen, and clamps crop, widening and margin to
 * their maxima. VersioniDisplay turns a display's raw version payload into readable text, and
 * keeps a shorter form for the server.
 */
package it.bradalia.mirror

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules that the jobs rest on and that need no Android: bike code, crop, display versions. */
class RegoleTest {

    @Test
    fun codiceMotoIgnoresCaseAndSeparators() {
        val codice = CodiceMoto.da("aa:bb:cc:dd:ee:ff")
        assertEquals(codice, CodiceMoto.da("AABBCCDDEEFF"))
        assertTrue(CodiceMoto.valido(codice))
        // Only the hex digits count. Changing the last byte gives a different code, and a string
        // in another shape is not a valid code.
        assertNotEquals(codice, CodiceMoto.da("AA:BB:CC:DD:EE:00"))
        assertFalse(CodiceMoto.valido("KF-12345-678"))
    }

    @Test
    fun inquadratureCropWidenAndMargin() {
        // 1080x2400 phone into the 600x1024 frame: 77% of the height stays visible.
        val base = Inquadrature.calcola(larghezzaSchermo = 1080, altezzaSchermo = 2400, taglio = 0, allargamento = 0)
        // With no crop and no widening, the input is 600 wide by 1332 tall, close to the screen's
        // proportions, while the visible content is 354 by 788.
        assertEquals(788, base.altezzaContenuto)
        assertEquals(354, base.larghezzaContenuto)
        assertEquals(600 to 1332, base.larghezzaIngresso to base.altezzaIngresso)
        assertEquals(0f, base.ritaglioVerticale)

        val tagliata = Inquadrature.calcola(larghezzaSchermo = 1080, altezzaSchermo = 2400, taglio = 10, allargamento = 0)
        // A crop of 10 widens the content from 354 to 442 and cuts about 0.0995 of the height.
        assertEquals(442, tagliata.larghezzaContenuto)
        assertEquals(0.0995f, tagliata.ritaglioVerticale, 0.001f)
        // Out-of-range values are clamped to the maxima.
        assertEquals(
            Inquadrature.calcola(larghezzaSchermo = 1080, altezzaSchermo = 2400, taglio = 20, allargamento = 20, margine = 15),
            Inquadrature.calcola(larghezzaSchermo = 1080, altezzaSchermo = 2400, taglio = 99, allargamento = 99, margine = 99),
        )
        // Widening by 20 with a margin of 10 gives content 540 wide by 708 tall. The last
        // assertion shows that 20 is also the largest crop this screen allows.
        val piena = Inquadrature.calcola(larghezzaSchermo = 1080, altezzaSchermo = 2400, taglio = 0, allargamento = 20, margine = 10)
        assertEquals(540, piena.larghezzaContenuto)
        assertEquals(708, piena.altezzaContenuto)
        assertEquals(20, Inquadrature.taglioMax(larghezzaSchermo = 1080, altezzaSchermo = 2400))
    }

    @Test
    fun versioniDisplayReadsFamiliesModulesAndRest() {
        // Entries are separated by NUL bytes. An entry that matches no known shape is kept as
        // unrecognised text, not dropped.
        val payload = listOf("CQKYMTCHW800MT_20241501_1.0.3", "CQKYHW_V2", "8762_B5", "01VE=3.4_XXZZ=9", "STRANO")
            .joinToString("\u0000").toByteArray()
        assertEquals(
            "tipo 800MT · software 1.0.3 · firmware V2 · bluetooth B5 · VE=3.4 · non riconosciuto: STRANO",
            VersioniDisplay.leggi(payload),
        )
        // perIlServer holds the shorter form of the latest leggi result. It leaves out the VE
        // entry and marks the unknown text with "?".
        assertEquals("tipo 800MT · software 1.0.3 · firmware V2 · bluetooth B5 · ? STRANO", VersioniDisplay.perIlServer)
        assertNull(VersioniDisplay.leggi(byteArrayOf(0, 1, 2)))
        // After a payload that can't be read, perIlServer is null as well, so it follows the most
        // recent leggi call.
        assertNull(VersioniDisplay.perIlServer)
    }
}

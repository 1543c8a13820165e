package it.bradalia.mirror

/**
 * Legge da un SPS H.264 contenuto nei CSD il profilo, il livello e la
 * descrizione del colore dichiarata nel VUI (gamma piena, primari, curva,
 * matrice).
 */
internal object Sps {
  /**
   * These profiles carry chroma and bit-depth fields in the SPS, which must be read to reach the
   * VUI.
   */
  private val PROFILI_ESTESI = setOf(100, 110, 122, 244, 44, 83, 86, 118, 128, 138, 139, 134, 135)
  sealed interface Esito {
    data object NonDichiarato : Esito
    data class Dichiarato(val gammaPiena: Boolean, val primari: Int?, val curva: Int?, val matrice: Int?) : Esito
    data class Illeggibile(val motivo: String) : Esito
  }

  /** La coppia (profile_idc, level_idc) dell'SPS, o null se non c'è. */
  fun profiloELivello(csd: ByteArray): Pair<Int, Int>? {
    val sps = trovaSps(csd) ?: return null
    if (sps.size < 3) return null // profile_idc, constraint, level_idc
    // The mask reads the bytes as unsigned, 0 to 255.
    return (sps[0].toInt() and 0xff) to (sps[2].toInt() and 0xff)
  }

  /** Il colore dichiarato nel VUI; se la lettura inciampa, Illeggibile col motivo. */
  fun colore(csd: ByteArray): Esito {
    val sps = trovaSps(csd) ?: return Esito.Illeggibile("nessun SPS")
    return try {
      leggi(Lettore(togliEmulazione(sps)))
    } catch (e: Exception) {
      Esito.Illeggibile(e.javaClass.simpleName)
    }
  }

  // ---- la testa dell'SPS nei CSD -----------------------------

  // Cerca i codici d'inizio e il tipo di unità (5 bit bassi del byte NAL);
  // l'SPS si restituisce senza il byte NAL.
  private fun trovaSps(dati: ByteArray): ByteArray? {
    var i = 0
    // This bound keeps four bytes readable for the 4-byte start code.
    while (i + 3 < dati.size) {
      val codice3 = dati[i] == 0.toByte() && dati[i + 1] == 0.toByte() && dati[i + 2] == 1.toByte()
      val codice4 = dati[i] == 0.toByte() && dati[i + 1] == 0.toByte() &&
        dati[i + 2] == 0.toByte() && dati[i + 3] == 1.toByte()
      if (!codice3 && !codice4) { i++; continue }
      var testa = i + (if (codice4) 4 else 3)
      if (testa >= dati.size) return null
      // nal_unit_type 7 marks an SPS.
      val tipo = dati[testa].toInt() and 0x1f
      testa++
      // Fine: codice d'inizio successivo o fine dei dati.
      var fine = testa
      while (fine + 2 < dati.size) {
        if (dati[fine] == 0.toByte() && dati[fine + 1] == 0.toByte() &&
          (dati[fine + 2] == 1.toByte() ||
            (dati[fine + 2] == 0.toByte() && fine + 3 < dati.size && dati[fine + 3] == 1.toByte()))) break
        fine++
      }
      // If no further start code is found, the unit runs to the end of the data.
      if (fine + 2 >= dati.size) fine = dati.size
      if (tipo == 7 && fine > testa) return dati.copyOfRange(testa, fine)
      // The next scan starts at the following start code.
      i = fine
    }
    return null
  }

  // Toglie i byte 03 di prevenzione che seguono 00 00: serve la sequenza piana.
  private fun togliEmulazione(dati: ByteArray): ByteArray {
    val raccolta = ArrayList<Byte>(dati.size)
    var zeri = 0
    for (b in dati) {
      // In a run of 00 00 03, only the 03 is dropped, and the zero count restarts.
      if (zeri == 2 && b == 3.toByte()) {
        zeri = 0
        continue
      }
      raccolta.add(b)
      if (b == 0.toByte()) zeri++ else zeri = 0
    }
    return raccolta.toByteArray()
  }

  // ---- una lettura per bit ---

  private class Lettore(private val dati: ByteArray) {
    private var bitPos = 0
    fun u1(): Int {
      if (bitPos >= dati.size * 8) throw IllegalStateException("byte finiti")
      val b = dati[bitPos shr 3].toInt()
      val v = (b shr (7 - (bitPos and 7))) and 1
      bitPos++
      return v
    }
    fun u(n: Int): Int {
      var v = 0
      // Bits are read most significant first.
      repeat(n) { v = (v shl 1) or u1() }
      return v
    }
    /** Esponenziale di Golomb senza segno, ue(v). */
    fun ue(): Int {
      var zeri = 0
      while (u1() == 0) {
        zeri++
        if (zeri > 32) throw IllegalStateException("Exp-Golomb sballato")
      }
      if (zeri == 0) return 0
      // For example, the bits 00111 give 2 zeros and then u(2) = 3, so the value is 3 + 3 = 6.
      return (1 shl zeri) - 1 + u(zeri)
    }
    /** Esponenziale di Golomb con segno, se(v). */
    fun se(): Int {
      val k = ue()
      // Odd k maps to positive values and even k to negative, so 1→1, 2→-1, 3→2.
      return if (k % 2 != 0) (k + 1) / 2 else -(k / 2)
    }
  }

  // ---- l'SPS fino al VUI: i campi opzionali vanno letti per arrivarci ----

  private fun leggi(l: Lettore): Esito {
    val profilo = l.u(8) // profile_idc: decide la strada estesa
    l.u(8) // constraint flags + reserved
    l.u(8) // level_idc
    l.ue() // seq_parameter_set_id

    if (profilo in PROFILI_ESTESI) {
      val chroma = l.ue()
      // With chroma_format_idc 3, a separate_colour_plane_flag follows.
      if (chroma == 3) l.u1()
      l.ue() // bit_depth_luma_minus8
      l.ue() // bit_depth_chroma_minus8
      l.u1() // qpprime_y_zero_transform_bypass
      if (l.u1() == 1) { // seq_scaling_matrix_present
        // The first 6 lists are 4x4 (16 entries) and the rest are 8x8 (64 entries).
        val liste = if (chroma != 3) 8 else 12
        var s = 0
        while (s < liste) {
          if (l.u1() == 1) listaDiScala(l, if (s < 6) 16 else 64)
          s++
        }
      }
    }

    l.ue() // log2_max_frame_num_minus4
    // Only types 0 and 1 carry extra fields. Type 2 has none.
    when (val tipoPoc = l.ue()) {
      0 -> l.ue() // log2_max_pic_order_cnt_lsb_minus4
      1 -> {
        l.u1() // delta_pic_order_always_zero_flag
        l.se() // offset_for_non_ref_pic
        l.se() // offset_for_top_to_bottom_field
        val n = l.ue()
        repeat(n) { l.se() }
      }
      // altrimenti niente da leggere
    }
    l.ue() // max_num_ref_frames
    l.u1() // gaps_in_frame_num_value_allowed_flag
    l.ue() // pic_width_in_mbs_minus1
    l.ue() // pic_height_in_map_units_minus1
    val soloFotogrammi = l.u1() == 1 // frame_mbs_only_flag; se 0 segue mb_adaptive_frame_field_flag
    if (!soloFotogrammi) l.u1()
    l.u1() // direct_8x8_inference_flag
    if (l.u1() == 1) { // frame_cropping_flag
      l.ue(); l.ue(); l.ue(); l.ue() // left, right, top, bottom
    }
    // vui_parameters_present_flag
    if (l.u1() == 0) return Esito.NonDichiarato
    // aspect_ratio_info_present_flag; con idc 255 seguono sar_width e sar_height
    if (l.u1() == 1 && l.u(8) == 255) { l.u(16); l.u(16) }
    if (l.u1() == 1) l.u1() // overscan_info_present_flag
    // video_signal_type_present_flag
    if (l.u1() == 0) return Esito.NonDichiarato
    l.u(3) // video_format
    val gammaPiena = l.u1() == 1
    if (l.u1() == 0) return Esito.Dichiarato(gammaPiena, null, null, null) // colour_description_present
    // The three bytes are, in order, primaries, transfer curve and matrix.
    return Esito.Dichiarato(gammaPiena, l.u(8), l.u(8), l.u(8))
  }

  private fun listaDiScala(l: Lettore, misura: Int) {
    var ultima = 8
    var prossima = 8
    repeat(misura) {
      // The values are read only to advance. Once prossima reaches 0, the remaining entries
      // consume no bits.
      if (prossima != 0) prossima = (ultima + l.se() + 256) % 256
      ultima = if (prossima == 0) ultima else prossima
    }
  }
}

/*
 * Derives a code of the form KF-XXXX-XXXX, in hex, by hashing a salted Bluetooth address with
 * SHA-256. The address is either passed in or read from preferences under mac_cruscotto.
 */
package it.bradalia.mirror

import android.content.Context

import java.security.MessageDigest

object CodiceMoto {

	private const val CONDIMENTO = "KF Mirror v1 codice moto"
	private const val NESSUNO = ""

	fun di(context: Context): String? {
		val tatuaggio = Preferenze.di(context).getString("mac_cruscotto", NESSUNO)
		return if (tatuaggio.isNullOrBlank()) null else da(tatuaggio)
	}

	fun da(indirizzoBluetooth: String): String {
		// Keeping only uppercase hex digits makes differently written forms of one address give
		// the same code; the first four digest bytes give the eight hex digits.
		val puro = indirizzoBluetooth.uppercase().filter { it.isDigit() || it in 'A'..'F' }
		val digest = MessageDigest.getInstance("SHA-256").digest(
			"$CONDIMENTO|$puro".toByteArray(Charsets.UTF_8)
			)
		val otto = digest.take(4).joinToString("") { "%02X".format(it) }
		return "KF-${otto.substring(0, 4)}-${otto.substring(4, 8)}"
	}

	fun valido(codice: String): Boolean =
		Regex("^KF-[0-9A-F]{4}-[0-9A-F]{4}$").matches(codice)
}

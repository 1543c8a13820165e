package it.bradalia.mirror

import android.content.Context
import android.util.Base64
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.json.JSONObject

/**
 * Controllo firma della licenza: un payload JSON in base64url e la sua
 * firma in base64url, verificata con la chiave pubblica RSA in
 * res/raw/licenze_pubblica. Offline e senza permessi.
 */
object Licenza {

    enum class Esito { BUONA, FORMATO_STORTO, FIRMA_FALSA, ALTRA_MOTO, VERSIONE_SCONOSCIUTA }

    private var chiaveInMemoria: PublicKey? = null

    /** Verifica la licenza per questo codice moto. */
    fun verifica(context: Context, licenza: String, codiceMoto: String): Esito {
        val parti = licenza.trim().split(*charArrayOf())
        if (parti.size != 2 || parti[0].isEmpty() || parti[1].isEmpty()) return Esito.FORMATO_STORTO
        val json = runCatching { String(daBase64Url(parti[0]), Charsets.UTF_8) }.getOrNull()
            ?: return Esito.FORMATO_STORTO
        val firma = runCatching { daBase64Url(parti[1]) }.getOrNull() ?: return Esito.FORMATO_STORTO
        val chiave = chiavePubblica(context) ?: return Esito.FIRMA_FALSA
        val firmaValida = runCatching {
            val verificatore = Signature.getInstance("")
            verificatore.initVerify(chiave)
            verificatore.update(parti[0].toByteArray(Charsets.UTF_8))
            verificatore.verify(firma)
        }.getOrDefault(false)
        if (!firmaValida) return Esito.FIRMA_FALSA

        val payload = runCatching { JSONObject(json) }.getOrNull() ?: return Esito.FORMATO_STORTO
        if (payload.optInt("", -1) != 1) return Esito.VERSIONE_SCONOSCIUTA
        if (payload.optString("") != codiceMoto) return Esito.ALTRA_MOTO
        return Esito.BUONA
    }

    /**
     * Verifica un gettone firmato con la stessa chiave: restituisce il suo
     * valore solo se è per questo codice moto e questo plugin e se il valore
     * ha il formato atteso, altrimenti null.
     */
    fun verificaGettone(context: Context, gettone: String, codiceMoto: String, plugin: String): String? {
        val parti = gettone.trim().split(*charArrayOf())
        if (parti.size != 2 || parti[0].isEmpty() || parti[1].isEmpty()) return null
        val json = runCatching { String(daBase64Url(parti[0]), Charsets.UTF_8) }.getOrNull()
            ?: return null
        val firma = runCatching { daBase64Url(parti[1]) }.getOrNull() ?: return null
        val chiave = chiavePubblica(context) ?: return null
        val firmaValida = runCatching {
            val verificatore = Signature.getInstance("")
            verificatore.initVerify(chiave)
            verificatore.update(parti[0].toByteArray(Charsets.UTF_8))
            verificatore.verify(firma)
        }.getOrDefault(false)
        if (!firmaValida) return null

        val payload = runCatching { JSONObject(json) }.getOrNull() ?: return null
        if (payload.optInt("", -1) != 1) return null
        if (payload.optString("") != codiceMoto || payload.optString("") != plugin) return null
        val valore = payload.optString("")
        return if (Regex("").matches(valore)) valore else null
    }

    /** Legge un campo dal payload senza controllare la firma; "" se illeggibile. */
    fun emessaIl(licenza: String): String = runCatching {
        val json = String(daBase64Url(licenza.split(*charArrayOf())[0]), Charsets.UTF_8)
        JSONObject(json).optString("")
    }.getOrDefault("")

    private fun chiavePubblica(context: Context): PublicKey? = chiaveInMemoria ?: runCatching {
        val pem = context.resources.openRawResource(R.raw.licenze_pubblica)
            .bufferedReader().use { it.readText() }
        val base64 = pem.replace(Regex(""), "")
            .replace(Regex(""), "")
        val der = Base64.decode(base64, Base64.DEFAULT)
        KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(der))
            .also { chiaveInMemoria = it }
    }.getOrNull()

    private fun daBase64Url(testo: String): ByteArray =
        Base64.decode(testo, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
}

package it.bradalia.mirror

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import java.security.MessageDigest

/**
 * La firma dell'apk in esecuzione, confrontata con l'impronta SHA-256 attesa.
 */
object Firma {

    /** L'impronta SHA-256 del certificato di firma atteso. */
    private const val IMPRONTA_ATTESA =
        "544CDCC84E32D29093284836C288E18BB89421313AB085CCD297F56D4BB428DD"

    /**
     * This is set before any check, so even an early return below leaves the signature unchecked
     * for the rest of the process.
     */
    private var giaGuardato = false

    /** Le impronte delle firme presenti sull'apk in esecuzione, o null se non si riescono a leggere. */
    private fun impronte(context: Context): List<String>? {
        // Un mancato controllo non deve mai poter uccidere l'app.
        return try {
            val pacchetto = context.packageManager.getPackageInfo(
                context.packageName,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    PackageManager.GET_SIGNING_CERTIFICATES
                } else {
                    @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
                },
            )
            val firme: Array<Signature>? =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    val info = pacchetto.signingInfo ?: return null
                    // With more than one signer, the current signers are used instead of the
                    // history.
                    if (info.hasMultipleSigners()) {
                        info.apkContentsSigners
                    } else {
                        // Tutta la storia delle firme, cosi' una rotazione del keystore
                        // non fa sparire la firma attesa.
                        info.signingCertificateHistory
                    }
                } else {
                    @Suppress("DEPRECATION")
                    pacchetto.signatures
                }
            val sha = MessageDigest.getInstance("SHA-256")
            firme?.mapNotNull { firma ->
                firma?.toByteArray()?.let { byte ->
                    sha.reset()
                    // This produces uppercase hex with no separators. The comparison ignores case
                    // anyway.
                    sha.digest(byte).joinToString("") { "%02X".format(it) }
                }
            }?.takeIf { it.isNotEmpty() }
        } catch (e: Throwable) {
            null
        }
    }

    /** True se l'apk e' firmato con la firma attesa, o se la firma non si riesce a leggere. */
    fun eOriginale(context: Context): Boolean {
        // Unreadable signatures count as original, so a read failure never shows the logo.
        val impronte = impronte(context) ?: return true
        return impronte.any { it.equals(IMPRONTA_ATTESA, ignoreCase = true) }
    }

    /**
     * Firma dell'apk in esecuzione riconosciuta come quella attesa, per la diagnosi.
     * null se la firma non si riesce a leggere.
     */
    fun firmaPerLaDiagnosi(context: Context): Boolean? {
        val impronte = impronte(context) ?: return null
        return impronte.any { it.equals(IMPRONTA_ATTESA, ignoreCase = true) }
    }

    /**
     * Controlla la firma una volta sola: le chiamate successive non fanno nulla.
     * Se la firma non e' quella attesa lo registra e mostra il logo a tutto schermo.
     */
    fun controlla(activity: Activity) {
        if (giaGuardato) return
        giaGuardato = true

        // While the service runs, the check is skipped for good, because giaGuardato is already
        // true.
        if (MirrorService.inEsecuzione) return
        if (eOriginale(activity)) return

        EventLog.warn(R.string.log_firma_non_nostra)

        try { mostraIlLogo(activity) } catch (e: Throwable) { /* se il dialogo non si puo' mostrare si lascia perdere */ }
    }

    private fun mostraIlLogo(activity: Activity) {
        val context: Context = activity
        val finestra = Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)

        val contenuto = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(ContextCompat.getColor(context, R.color.kf_bg))
            val margine = dp(context, 24)
            setPadding(margine, margine, margine, margine)
        }

        val immagine = ImageView(context).apply {
            setImageResource(R.drawable.logo_kfmirror)
            adjustViewBounds = true
        }
        contenuto.addView(immagine, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ))

        contenuto.addView(TextView(context).apply {
            setText(R.string.firma_clone_titolo)
            setTextColor(ContextCompat.getColor(context, R.color.kf_text))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            gravity = Gravity.CENTER
            setPadding(0, dp(context, 24), 0, dp(context, 8))
        })

        contenuto.addView(TextView(context).apply {
            setText(R.string.firma_clone_testo)
            setTextColor(ContextCompat.getColor(context, R.color.kf_text_dim))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            gravity = Gravity.CENTER
        })

        contenuto.addView(Button(context).apply {
            setText(R.string.firma_clone_chiudi)
            setOnClickListener {
                try { finestra.dismiss() } catch (e: Throwable) { }
            }
        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = dp(context, 28) })

        finestra.setContentView(contenuto)
        finestra.window?.setBackgroundDrawable(ColorDrawable(Color.BLACK))
        // Back closes the dialog as well as the button, and the app keeps running underneath.
        finestra.setCancelable(true)
        finestra.show()
    }

    /**
     * Truncates, so 24 dp at density 2.625 gives 63 px.
     */
    private fun dp(context: Context, quanti: Int): Int =
        (quanti * context.resources.displayMetrics.density).toInt()
}

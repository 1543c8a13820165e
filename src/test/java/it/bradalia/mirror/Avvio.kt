package it.bradalia.mirror

import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.drawToBitmap
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Starts the app in its host, as a phone's launcher would on a fresh install: the server
 * stand-in running and `mirror.server` pointing at it, a network with Internet. It lets the main
 * looper run a few seconds, writes the screen to target/avvio/schermata.png and prints the texts
 * it shows. Not part of the suite: `mvn -B test -Pavvio`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp-xxhdpi")
class Avvio {

    @Test
    fun avvia() {
        val app = RuntimeEnvironment.getApplication()
        val cartella = File("target/avvio").apply { mkdirs() }
        val server = server.ServerFinto(0, Files.createTempDirectory(cartella.toPath(), "server")).apply { avvia() }
        System.setProperty("mirror.server", server.indirizzo())
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) })
        try {
            val lancio = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            val schermata = Robolectric.buildActivity(MainActivity::class.java, lancio).setup()
            // The server's answers come on their own threads: real time and the looper's together.
            repeat(40) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
            val radice = schermata.get().window.decorView
            val png = File(cartella, "schermata.png")
            png.outputStream().use { radice.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Schermata: ${png.absolutePath}")
            println("Testi:")
            testi(radice).forEach { println("  $it") }
            generateSequence { shadowOf(app).nextStartedActivity }.forEach { println("Aperta sopra: ${it.component?.className ?: it}") }
            schermata.pause().stop().destroy()
        } finally {
            server.ferma()
            System.clearProperty("mirror.server")
        }
    }

    private fun testi(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() })
        v is ViewGroup -> (0 until v.childCount).flatMap { testi(v.getChildAt(it)) }
        else -> emptyList()
    }
}

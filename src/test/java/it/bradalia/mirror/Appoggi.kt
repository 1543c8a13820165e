package it.bradalia.mirror

import android.content.Intent
import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.os.Binder
import android.os.Bundle
import android.os.IInterface
import android.os.Looper
import android.view.Surface
import java.lang.reflect.Proxy
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec

/**
 * The capture consent as the system hands it over: a projection binder that answers every call
 * with an empty value and gives the projection's callback (the system's side of it) to [richiami].
 */
fun consenso(richiami: MutableList<IMediaProjectionCallback> = ArrayList()): Intent {
    val binder = Binder()
    val proiezione = Proxy.newProxyInstance(IMediaProjection::class.java.classLoader, arrayOf(IMediaProjection::class.java)) { _, m, a ->
        a?.filterIsInstance<IMediaProjectionCallback>()?.let { richiami += it }
        when (m.returnType) {
            android.os.IBinder::class.java -> binder
            java.lang.Boolean.TYPE -> false
            Integer.TYPE -> 0
            else -> null
        }
    } as IInterface
    binder.attachInterface(proiezione, "android.media.projection.IMediaProjection")
    return Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder) })
}

/**
 * Robolectric's MediaCodec lacks createInputSurface (a native: it gives null). This gives the
 * encoder the surface it draws into, so the stages after the encoder's start run; the codec still
 * encodes nothing from it.
 */
@Implements(MediaCodec::class)
class CodecConSuperficie : ShadowMediaCodec() {
    @Implementation
    fun createInputSurface(): Surface = Surface(SurfaceTexture(0))
}

/** The log written from now on, as its Italian lines. */
class Registro {
    private val italiano = Lingua.italiano(RuntimeEnvironment.getApplication())
    private val da: Int

    init {
        EventLog.init(RuntimeEnvironment.getApplication())
        da = EventLog.fotografia(EventLog.logFile()!!).size
    }

    fun testo(): String = EventLog.fotografia(EventLog.logFile()!!).let { String(it, da, it.size - da) }

    /** The lines of [id], whatever their arguments. */
    fun righe(id: Int): List<String> {
        val forma = italiano.getString(id).split(Regex("%(\\d+\\$)?[sd]")).joinToString(".*") { Regex.escape(it) }
        return Regex(forma).findAll(testo()).map { it.value }.toList()
    }
}

/**
 * Waits up to 10 s for the app's threads (and the stand-ins') while the main looper runs, its
 * clock moved on by [passo] at each turn.
 */
fun aspetta(passo: Duration = Duration.ZERO, cosa: () -> Boolean) {
    val fine = System.currentTimeMillis() + 10_000
    while (!cosa() && System.currentTimeMillis() < fine) { shadowOf(Looper.getMainLooper()).idleFor(passo); Thread.sleep(20) }
    assertTrue("timed out", cosa())
}

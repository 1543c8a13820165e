/*
 * Keeps a text log of app events in the files directory, one line per event: a clock time, a level
 * symbol and a message formatted from string resources in the context returned by Lingua.italiano,
 * falling back to the application context. init must run first, since it opens the writer and sets
 * the context, and add and blocco return without writing until then. init also stores the app
 * version and day in shared preferences and writes session header lines. Each write adds to a byte
 * counter, and once the counter reaches the size limit the file is cut down to its second half.
 * The writer, counter and clock format are shared by synchronized methods, and the clock follows
 * the device time zone.
 */
package it.bradalia.mirror

import android.content.Context
import android.content.SharedPreferences
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import java.io.RandomAccessFile
import java.io.Writer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

object EventLog {

    private const val FILE_NAME: String = "kove_forum_mirror.log"
    private const val PREFS_NAME: String = "kove_forum_mirror"
    private const val PREF_VERSION: String = "versione_del_registro"
    private const val PREF_GIORNO: String = "giorno_del_registro"
    private const val PREF_SESSIONI: String = "sessioni_del_registro"

    /**
     * Shared by every line written; controllaIlFuso changes its time zone, and it is only used
     * inside synchronized methods.
     */
    private val CLOCK: SimpleDateFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.ITALY)

    private var scrittore: Writer? = null
    private var file: File? = null
    private var app: Context? = null
    private var italiano: Context? = null
    /**
     * Running size of the file in bytes: the file length when appending, zero after truncation,
     * and increased after each write.
     */
    private var scritti: Long = 0L
    /**
     * Zone id plus UTC offset from the last check; it is null until the first write, so that first
     * check sets it without logging a change.
     */
    private var ultimoFuso: String? = null

    private const val RIGHE_PER_PEZZO: Int = 200

    private const val RIGHE_DA_GUARDARE: Int = 50
    private const val CODA: Long = 8 * 1024L
    /**
     * Limit of 5,000,000 bytes, checked at init and after each write.
     */
    private const val DIMENSIONE_MASSIMA: Long = 5000000L

    @Synchronized
    fun init(context: Context) {
        // Repeat calls do nothing once the file is set.
        if (file != null) return
        app = context.applicationContext
        italiano = Lingua.italiano(context.applicationContext)
        val f: File = File(context.filesDir, FILE_NAME)
        file = f
        val versione: Int = versioneInstallata(context)
        val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val versioneVecchia: Int = prefs.getInt(PREF_VERSION, 0)
        // A stored value of 0 means no earlier version was recorded, so any real version differs
        // from it.
        val confine: Boolean = versioneVecchia != versione
        runCatching { prefs.edit().putInt(PREF_VERSION, versione).apply() }
        val nonVuoto: Boolean = runCatching { f.length() > 0L }.getOrDefault(false)
        val pieno: Boolean = runCatching { f.length() >= DIMENSIONE_MASSIMA }.getOrDefault(false)
        // If the length can't be read this is false, so the file is handled like a full one and
        // truncated below.
        val sottoIlLimite: Boolean = runCatching { f.length() < DIMENSIONE_MASSIMA }.getOrDefault(false)
        // Times are read only from a non-empty file at or over the limit, which is the file about
        // to be discarded.
        val ore: Pair<String, String>? =
            if (sottoIlLimite || !nonVuoto) null
            else oreDelFile(f)
        val giornoSalvato: String? =
            if (ore != null) prefs.getString(PREF_GIORNO, null)
            else null
        val giornoDelFile: String? =
            if (ore != null) runCatching { giorno(f.lastModified()) }.getOrNull()
            else null
        if (!sottoIlLimite) {
            runCatching {
                prefs.edit().putInt(PREF_SESSIONI, 0).putString(PREF_GIORNO, oggi()).apply()
            }
        }
        // Appends only under the limit; otherwise FileWriter truncates the file.
        scrittore = runCatching { BufferedWriter(FileWriter(f, sottoIlLimite)) }.getOrNull()
        scritti = if (sottoIlLimite) runCatching { f.length() }.getOrDefault(0L) else 0L
        // The order of these calls is the order of the header lines; add works here because app
        // was set above.
        if (confine && nonVuoto && sottoIlLimite) {
            add(Level.DATA, R.string.log_registro_confine)
        }
        if (pieno && nonVuoto) add(Level.DATA, R.string.log_registro_pieno)
        if (ore != null) {
            if (giornoSalvato != null && giornoDelFile != null) {
                add(Level.DATA, R.string.log_registro_buttato, ore.first, giornoSalvato, ore.second, giornoDelFile)
            } else {
                add(Level.DATA, R.string.log_registro_buttato_ore, ore.first, ore.second)
            }
        }
        // Only a known earlier version is named.
        if (confine && nonVuoto && versioneVecchia > 0) {
            add(Level.DATA, R.string.log_registro_vengo_da, nomeDellaVersione(versioneVecchia))
        }
        add(Level.DATA, R.string.log_nuova_sessione, oggi())
    }

    internal fun oggi(): String = giorno(System.currentTimeMillis())

    /**
     * Unlike CLOCK, this uses the default time zone of a new formatter.
     */
    private fun giorno(quando: Long): String =
        SimpleDateFormat("dd/MM/yyyy", Locale.ITALY).format(Date(quando))

    /**
     * For example, 20517 becomes "2.5.17".
     */
    private fun nomeDellaVersione(contatore: Int): String =
        "${contatore / 10000}.${contatore / 100 % 100}.${contatore % 100}"

    private const val BOH_FUSO: String = "?"

    // First and last "[HH:mm" times found in the file: the head is scanned line by line, the tail from its last bytes.
    private fun oreDelFile(f: File): Pair<String, String>? = runCatching {
        // At most 50 lines are checked; with no match the tail is never read.
        val primo: String? = BufferedReader(FileReader(f)).use { lettore ->
            var trovato: String? = null
            var righe: Int = 0
            while (trovato == null && righe < RIGHE_DA_GUARDARE) {
                val riga: String = lettore.readLine() ?: break
                trovato = oraDi(riga)
                righe++
            }
            trovato
        }
        if (primo == null) {
            null
        } else {
            val coda: String = RandomAccessFile(f, "r").use { ra ->
                val daLeggere: Int = minOf(CODA, ra.length()).toInt()
                // The first line of the tail can start mid-line, and it counts only if it still
                // matches oraDi.
                ra.seek(ra.length() - daLeggere)
                val byte: ByteArray = ByteArray(daLeggere)
                ra.readFully(byte)
                String(byte, Charsets.UTF_8)
            }
            val ultimo: String? = coda.lineSequence().mapNotNull { oraDi(it) }.lastOrNull()
            if (ultimo == null) null else Pair(primo, ultimo)
        }
    }.getOrNull()

    /**
     * For "[14:03:22.115] ✓ ...", this returns "14:03"; only the length, the '[' and the ':' are
     * checked.
     */
    private fun oraDi(riga: String): String? =
        if (riga.length >= 6 && riga[0] == '[' && riga[3] == ':') riga.substring(1, 6) else null

    /**
     * Returns 0 when the lookup fails.
     */
    private fun versioneInstallata(context: Context): Int = runCatching {
        @Suppress("DEPRECATION")
        context.packageManager.getPackageInfo(context.packageName, 0).versionCode
    }.getOrDefault(0)

    fun info(id: Int, vararg argomenti: Any) = add(Level.INFO, id, *argomenti)

    fun ok(id: Int, vararg argomenti: Any) = add(Level.OK, id, *argomenti)

    fun warn(id: Int, vararg argomenti: Any) = add(Level.WARN, id, *argomenti)

    fun error(id: Int, vararg argomenti: Any) = add(Level.ERROR, id, *argomenti)

    fun data(id: Int, vararg argomenti: Any) = add(Level.DATA, id, *argomenti)

    /**
     * Formats one line of the same resource per argument array and drops arrays that fail. With
     * 450 arrays, writes go in chunks of 200, 200 and 50. Only each chunk write is synchronized,
     * not the whole call.
     */
    fun blocco(id: Int, argomenti: List<Array<Any>>) {
        val contesto: Context = app ?: return
        val dove: Context = italiano ?: contesto
        val righe: List<String> = argomenti.mapNotNull { singolo ->
            runCatching {
                dove.getString(id, *risolvi(dove, singolo))
            }.getOrNull()
        }
        var da: Int = 0
        while (da < righe.size) {
            val a: Int = minOf(righe.size, da + RIGHE_PER_PEZZO)
            scriviPezzo(righe.subList(da, a))
            da = a
        }
    }

    @Synchronized
    private fun scriviPezzo(righe: List<String>) {
        // All lines of a chunk share this one timestamp and the DATA symbol.
        controllaIlFuso()
        val ora: String = CLOCK.format(Date(System.currentTimeMillis()))
        val etichetta: String = tag(Level.DATA)
        val testo: StringBuilder = StringBuilder()
        for (riga in righe) {
            testo.append('[').append(ora).append("] ").append(etichetta).append(' ')
                .append(riga).append('\n')
        }
        val t: String = testo.toString()
        runCatching {
            scrittore?.write(t)
            scrittore?.flush()
            scritti += t.toByteArray(Charsets.UTF_8).size
        }
        // The size is checked once per chunk, not per line.
        if (scritti >= DIMENSIONE_MASSIMA) ricominciaIlFile()
    }

    fun nomeFuso(): String = runCatching { TimeZone.getDefault().id }.getOrDefault(BOH_FUSO)

            fun scartoDaUtc(): String = runCatching { scarto(TimeZone.getDefault()) }.getOrDefault(BOH_FUSO)

    private fun scarto(fuso: TimeZone): String {
        // The offset includes daylight saving at this moment. For example, -210 minutes becomes
        // "UTC-3:30", and 60 becomes "UTC+1".
        val minuti: Int = fuso.getOffset(System.currentTimeMillis()) / 60000
        val segno: String = if (minuti < 0) "-" else "+"
        val ore: Int = abs(minuti) / 60
        val resto: Int = abs(minuti) % 60
        return if (resto == 0) "UTC$segno$ore" else String.format(Locale.ITALY, "UTC%s%d:%02d", segno, ore, resto)
    }

    // Keeps the clock on the current time zone and logs when it changes.
    private fun controllaIlFuso() {
        val fuso: TimeZone = runCatching { TimeZone.getDefault() }.getOrNull() ?: return
        // Because the offset is part of the string, a daylight-saving switch in the same zone also
        // counts as a change.
        val firma: String = runCatching { "${fuso.id} ${scarto(fuso)}" }.getOrNull() ?: return
        if (firma == ultimoFuso) return
        val prima: String? = ultimoFuso
        ultimoFuso = firma
        runCatching { CLOCK.timeZone = fuso }
        if (prima != null) {
            // The nested add reenters the lock; its own zone check returns early because
            // ultimoFuso is already updated.
            add(Level.DATA, R.string.log_fuso_cambiato, prima, firma)
        }
    }

    @Synchronized
    fun add(level: Level, id: Int, vararg argomenti: Any) {
        // Calls before init are dropped.
        val contesto: Context = app ?: return
        controllaIlFuso()
        val dove: Context = italiano ?: contesto
        val testo: String = runCatching {
            dove.getString(id, *risolvi(dove, argomenti))
        }.getOrNull() ?: return
        val riga: String =
            "[${CLOCK.format(Date(System.currentTimeMillis()))}] ${tag(level)} $testo\n"
        runCatching {
            scrittore?.write(riga)
            scrittore?.flush()
            scritti += riga.toByteArray(Charsets.UTF_8).size
        }
        if (scritti >= DIMENSIONE_MASSIMA) ricominciaIlFile()
    }

    // Keeps only the second half of the file, starting at the first full line.
    @Synchronized
    private fun ricominciaIlFile() {
        // For 5,000,100 bytes, the halfway point is 2,500,050 and the kept part starts after the
        // first newline at or past it. With no newline there, the file becomes empty.
        val f: File = file ?: return
        runCatching { scrittore?.close() }
        val mezza: ByteArray = runCatching {
            val tutto: ByteArray = f.readBytes()
            val meta: Int = tutto.size / 2
            val dopo: Int = tutto.drop(meta).indexOf('\n'.code.toByte())
            if (dopo < 0) ByteArray(0) else tutto.copyOfRange(meta + dopo + 1, tutto.size)
        }.getOrDefault(ByteArray(0))
        // Because the kept part is at most half the old size, the add below does not restart the
        // file again.
        scritti = mezza.size.toLong()
        scrittore = runCatching {
            f.writeBytes(mezza)
            BufferedWriter(FileWriter(f, true))
        }.getOrNull()
        // Records today as the day the file restarted.
        runCatching { app?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)?.edit()?.putString(PREF_GIORNO, oggi())?.apply() }
        add(Level.DATA, R.string.log_registro_ripartito_in_corsa, oggi())
    }

    /**
     * Res becomes its string, Elenco becomes its strings joined with ", ", and any other value
     * goes to format unchanged.
     */
    private fun risolvi(contesto: Context, argomenti: Array<out Any>): Array<Any> =
        Array(argomenti.size) { i ->
            val a: Any = argomenti[i]
            when (a) {
                is Res -> contesto.getString(a.id)
                is Elenco -> a.ids.joinToString(", ") { contesto.getString(it) }
                else -> a
            }
        }

    fun logFile(): File? = file

    @Synchronized
    @Throws(IOException::class)
    fun fotografia(f: File): ByteArray {
        runCatching { scrittore?.flush() }
        return f.readBytes()
    }

    private fun tag(livello: Level): String = when (livello) {
        Level.INFO -> "·"
        Level.OK -> "✓"
        Level.WARN -> "!"
        Level.ERROR -> "✗"
        Level.DATA -> "»"
    }

    enum class Level { INFO, OK, WARN, ERROR, DATA }

    /**
     * The id is resolved when the line is written, in the same context as the message.
     */
    class Res(val id: Int)

    /**
     * The ids are resolved in list order when the line is written.
     */
    class Elenco(val ids: List<Int>)
}

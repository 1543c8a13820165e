/*
 * Stand-in del display della moto (non il display vero, che è un apparecchio): un piccolo client, solo JDK,
 * che fa la parte del display come la aspetta TftServer. Si collega alle tre porte del telefono (comandi
 * 17818, video 15456, battito 15457), manda un primo frame di comandi (un battito) e il blocco delle
 * versioni, rimanda i battiti del telefono, legge l'intestazione del video e il flusso, ne toglie i
 * battiti, scrive l'H.264 in un file e dice cosa ha ricevuto. Se un canale cade, riprova finché è acceso.
 *
 * Avvio:  java stubs/display/DisplayFinto.java <indirizzo del telefono> <file.h264> [secondi]
 * Da una prova: new DisplayFinto(indirizzo, file).avvia() ... ferma(), coi contatori pubblici.
 */
package display;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class DisplayFinto {

    public static final int PORTA_CONTROLLO = 17818;
    public static final int PORTA_VIDEO = 15456;
    public static final int PORTA_BATTITO = 15457;
    static final byte[] BATTITO = {2, 1, 0, 0, 0, 0};
    static final int INTESTAZIONE_VIDEO_BYTE = 69;
    static final int LUNGHEZZA_MASSIMA_FRAME = 1048576;
    /** Un blocco delle versioni di prova, nella forma che VersioniDisplay legge. */
    public static final String VERSIONI = "CQKYMTCHW800X_0.0.1\0CQKYHW800X_0.0.1\0";

    // Comandi: frame ricevuti (battiti a parte) e i loro byte, i battiti ricevuti e quelli rimandati.
    public final AtomicLong collegamentiComandi = new AtomicLong(), frameComandi = new AtomicLong(),
            byteComandi = new AtomicLong(), battitiComandi = new AtomicLong(), battitiRimandati = new AtomicLong();
    /** I JSON arrivati sul canale dei comandi, nell'ordine. */
    public final List<String> jsonComandi = new CopyOnWriteArrayList<>();
    // Video: intestazioni lette (una per collegamento), byte H.264 scritti, unità NAL, fotogrammi, battiti tolti.
    public final AtomicLong intestazioni = new AtomicLong(), byteVideo = new AtomicLong(), nal = new AtomicLong(),
            fotogrammi = new AtomicLong(), battitiVideo = new AtomicLong();
    public volatile String piattaforma = "";
    public volatile int larghezza, altezza;
    // Battito: i battiti ricevuti e i byte che non lo erano.
    public final AtomicLong collegamentiBattito = new AtomicLong(), battitiDedicati = new AtomicLong(),
            altroSulBattito = new AtomicLong();

    private final String indirizzo;
    private final Path fileVideo;
    private final byte[] versioni;
    private volatile boolean acceso;
    private final List<Socket> aperti = new ArrayList<>();
    private final List<Thread> canali = new ArrayList<>();
    private OutputStream h264;

    public DisplayFinto(String indirizzo, Path fileVideo) { this(indirizzo, fileVideo, VERSIONI.getBytes(StandardCharsets.US_ASCII)); }

    public DisplayFinto(String indirizzo, Path fileVideo, byte[] versioni) {
        this.indirizzo = indirizzo;
        this.fileVideo = fileVideo;
        this.versioni = versioni;
    }

    public static void main(String[] argomenti) throws Exception {
        if (argomenti.length < 2) {
            System.err.println("uso: java stubs/display/DisplayFinto.java <indirizzo del telefono> <file.h264> [secondi]");
            System.exit(2);
        }
        DisplayFinto d = new DisplayFinto(argomenti[0], Path.of(argomenti[1]));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> { d.ferma(); System.out.println("fine: " + d.riassunto()); }));
        d.avvia();
        long fine = argomenti.length > 2 ? System.currentTimeMillis() + Long.parseLong(argomenti[2]) * 1000 : Long.MAX_VALUE;
        String prima = "";
        while (System.currentTimeMillis() < fine) {
            Thread.sleep(Math.min(5000, Math.max(1, fine - System.currentTimeMillis())));
            String ora = d.riassunto();
            if (!ora.equals(prima)) System.out.println(prima = ora);
        }
        System.exit(0);
    }

    /** Apre il file del video e comincia a cercare il telefono sulle tre porte. */
    public synchronized void avvia() throws IOException {
        if (acceso) return;
        acceso = true;
        h264 = new BufferedOutputStream(Files.newOutputStream(fileVideo));
        canale("comandi", PORTA_CONTROLLO, this::sessioneComandi);
        canale("battito", PORTA_BATTITO, this::sessioneBattito);
        canale("video", PORTA_VIDEO, this::sessioneVideo);
    }

    /** Chiude i collegamenti e il file. */
    public void ferma() {
        synchronized (this) {
            if (!acceso) return;
            acceso = false;
        }
        synchronized (aperti) { for (Socket s : aperti) chiudi(s); }
        for (Thread t : canali) {
            t.interrupt();
            try { t.join(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        canali.clear();
        synchronized (h264) { try { h264.close(); } catch (IOException ignorata) { } }
    }

    public String riassunto() {
        return "comandi: " + collegamentiComandi + " collegamenti, " + frameComandi + " frame (" + byteComandi + " byte), "
                + battitiComandi + " battiti, " + battitiRimandati + " rimandati; video: " + intestazioni + " intestazioni da "
                + INTESTAZIONE_VIDEO_BYTE + " byte (" + piattaforma + " " + larghezza + "x" + altezza + "), " + byteVideo
                + " byte H.264, " + nal + " NAL, " + fotogrammi + " fotogrammi, " + battitiVideo + " battiti tolti; battito: "
                + collegamentiBattito + " collegamenti, " + battitiDedicati + " battiti, " + altroSulBattito + " byte d'altro";
    }

    private interface Sessione { void corri(Socket s) throws IOException; }

    // Un canale: si collega, fa la sessione e, se cade mentre è acceso, riprova.
    private void canale(String nome, int porta, Sessione sessione) {
        Thread t = new Thread(() -> {
            while (acceso) {
                Socket s = new Socket();
                synchronized (aperti) { aperti.add(s); }
                try {
                    s.connect(new InetSocketAddress(indirizzo, porta), 1000);
                    s.setTcpNoDelay(true);
                    System.out.println(nome + ": collegato a " + indirizzo + ":" + porta);
                    sessione.corri(s);
                    if (acceso) System.out.println(nome + ": chiuso dal telefono");
                } catch (IOException e) {
                    if (acceso && s.isConnected()) System.out.println(nome + ": caduto (" + e + ")");
                } finally {
                    chiudi(s);
                    synchronized (aperti) { aperti.remove(s); }
                }
                try { Thread.sleep(300); } catch (InterruptedException e) { return; }
            }
        }, "display-" + nome);
        t.setDaemon(true);
        canali.add(t);
        t.start();
    }

    // Comandi: un battito e le versioni, poi si leggono i frame; ogni battito del telefono si rimanda, tranne
    // quello che risponde a uno dei nostri (il telefono rimanda i battiti: altrimenti rimbalzerebbero senza fine).
    private void sessioneComandi(Socket s) throws IOException {
        collegamentiComandi.incrementAndGet();
        OutputStream uscita = s.getOutputStream();
        DataInputStream ingresso = new DataInputStream(new BufferedInputStream(s.getInputStream()));
        uscita.write(BATTITO);
        int senzaRisposta = 1;
        uscita.write(frame(1, 2, versioni));
        uscita.flush();
        while (true) {
            int b0 = ingresso.read();
            if (b0 < 0) return;
            int b1 = ingresso.readUnsignedByte();
            if (b0 == 0xEE && b1 != 0xFD) throw new IOException("JSON con secondo byte " + b1);
            int lunghezza = ingresso.readInt();
            if (lunghezza < 0 || lunghezza > LUNGHEZZA_MASSIMA_FRAME) throw new IOException("lunghezza impossibile " + lunghezza);
            byte[] dati = new byte[lunghezza];
            ingresso.readFully(dati);
            if (b0 == 0xEE) {
                if (ingresso.readUnsignedByte() != 0xFF) throw new IOException("JSON senza 0xFF in fondo");
                String testo = new String(dati, StandardCharsets.UTF_8);
                jsonComandi.add(testo);
                frameComandi.incrementAndGet();
                byteComandi.addAndGet(7 + lunghezza);
                System.out.println("comandi <- JSON " + testo);
            } else if (b0 == 2 && b1 == 1 && lunghezza == 0) {
                battitiComandi.incrementAndGet();
                if (senzaRisposta > 0) senzaRisposta--;
                else {
                    uscita.write(BATTITO);
                    uscita.flush();
                    senzaRisposta++;
                    battitiRimandati.incrementAndGet();
                }
            } else {
                frameComandi.incrementAndGet();
                byteComandi.addAndGet(6 + lunghezza);
                System.out.printf("comandi <- prefisso %d tipo 0x%02X, %d byte%s%n", b0, b1, lunghezza, leggibile(dati));
            }
        }
    }

    private void sessioneVideo(Socket s) throws IOException {
        DataInputStream ingresso = new DataInputStream(new BufferedInputStream(s.getInputStream(), 65536));
        byte[] testa = new byte[INTESTAZIONE_VIDEO_BYTE];
        ingresso.readFully(testa);
        int fineNome = 1;
        while (fineNome < 65 && testa[fineNome] != 0) fineNome++;
        piattaforma = new String(testa, 1, fineNome - 1, StandardCharsets.UTF_8);
        larghezza = (testa[65] & 0xFF) << 8 | (testa[66] & 0xFF);
        altezza = (testa[67] & 0xFF) << 8 | (testa[68] & 0xFF);
        intestazioni.incrementAndGet();
        System.out.println("video: intestazione di " + testa.length + " byte, primo byte " + testa[0] + ", \""
                + piattaforma + "\", " + larghezza + "x" + altezza);
        // I battiti (02 01 00 00 00 00) stanno fra un buffer e l'altro: quattro zeri dopo 02 01 non capitano
        // nell'H.264 Annex-B, quindi si cerca la sequenza esatta e la si toglie.
        byte[] pezzo = new byte[65536];
        byte[] fuori = new byte[pezzo.length + BATTITO.length];
        int presi = 0;   // byte del battito già combaciati
        int zeri = 0;    // zeri di fila nel flusso scritto, per trovare i codici d'inizio
        boolean testaNal = false;
        try {
            for (int letti; (letti = ingresso.read(pezzo)) > 0; ) {
                int n = 0;
                for (int i = 0; i < letti; i++) {
                    byte b = pezzo[i];
                    if (b == BATTITO[presi]) {
                        if (++presi == BATTITO.length) { battitiVideo.incrementAndGet(); presi = 0; }
                        continue;
                    }
                    // Il battito non c'era: i byte trattenuti tornano nel flusso (solo il primo è 02).
                    System.arraycopy(BATTITO, 0, fuori, n, presi);
                    n += presi;
                    presi = 0;
                    if (b == BATTITO[0]) { presi = 1; continue; }
                    fuori[n++] = b;
                }
                for (int i = 0; i < n; i++) {
                    int b = fuori[i] & 0xFF;
                    if (testaNal) {
                        testaNal = false;
                        nal.incrementAndGet();
                        if ((b & 0x1F) == 1 || (b & 0x1F) == 5) fotogrammi.incrementAndGet();
                    }
                    if (b == 1 && zeri >= 2) testaNal = true;
                    zeri = b == 0 ? zeri + 1 : 0;
                }
                synchronized (h264) { h264.write(fuori, 0, n); h264.flush(); }
                byteVideo.addAndGet(n);
            }
        } finally {
            // Un battito cominciato e non finito era video.
            if (presi > 0) synchronized (h264) { h264.write(BATTITO, 0, presi); h264.flush(); byteVideo.addAndGet(presi); }
        }
    }

    private void sessioneBattito(Socket s) throws IOException {
        collegamentiBattito.incrementAndGet();
        DataInputStream ingresso = new DataInputStream(new BufferedInputStream(s.getInputStream()));
        byte[] sei = new byte[BATTITO.length];
        while (true) {
            try { ingresso.readFully(sei); } catch (java.io.EOFException fine) { return; }
            if (Arrays.equals(sei, BATTITO)) battitiDedicati.incrementAndGet();
            else altroSulBattito.addAndGet(sei.length);
        }
    }

    static byte[] frame(int prefisso, int tipo, byte[] dati) {
        byte[] f = new byte[6 + dati.length];
        f[0] = (byte) prefisso;
        f[1] = (byte) tipo;
        for (int i = 0; i < 4; i++) f[2 + i] = (byte) (dati.length >>> (24 - 8 * i));
        System.arraycopy(dati, 0, f, 6, dati.length);
        return f;
    }

    // Il testo stampabile all'inizio del frame, se ce n'è (per esempio l'indirizzo del tipo 0x12).
    private static String leggibile(byte[] dati) {
        int fine = 0;
        while (fine < dati.length && dati[fine] >= 0x20 && dati[fine] < 0x7F) fine++;
        return fine == 0 ? "" : ": \"" + new String(dati, 0, fine, StandardCharsets.US_ASCII) + "\"";
    }

    private static void chiudi(Socket s) { try { s.close(); } catch (IOException ignorata) { } }
}

/*
 * Stand-in del server dell'app (non il server vero, che qui non c'è): un piccolo server HTTP, solo JDK,
 * che risponde alle chiamate di Server.kt (POST /api/stato.php, /api/contributo.php, /api/diagnosi.php)
 * facendo il lavoro da ciò che riceve. Per ogni codice moto tiene il primo contatto e i giorni di prova,
 * gli stati dei plugin, le versioni che gli si danno, i pagamenti (che restano non pagati) e le
 * diagnosi ricevute. Non rilascia mai una licenza né un gettone: "licenza" e "gettone" sono sempre vuoti.
 *
 * Avvio:  java stubs/server/ServerFinto.java <porta> <cartella>
 * L'app ci arriva con -Dmirror.server=http://127.0.0.1:<porta>. Stato e impostazioni stanno nella
 * cartella (impostazioni.properties, moto/, pagamenti/, diagnosi/); vedi il README.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ServerFinto {

    private static final long UN_GIORNO_MS = 86_400_000L;
    private static final String CODICE_MOTO = "KF-[0-9A-F]{4}-[0-9A-F]{4}";

    private final Path cartella;
    private final HttpServer http;

    /** Porta 0: ne sceglie una libera il sistema (vedi porta()). */
    public ServerFinto(int porta, Path cartella) throws IOException {
        this.cartella = cartella;
        Files.createDirectories(cartella);
        http = HttpServer.create(new InetSocketAddress(porta), 0);
        http.createContext("/", this::rispondi);
    }

    public static void main(String[] argomenti) throws IOException {
        if (argomenti.length != 2) {
            System.err.println("uso: java stubs/server/ServerFinto.java <porta> <cartella>");
            System.exit(2);
        }
        ServerFinto s = new ServerFinto(Integer.parseInt(argomenti[0]), Path.of(argomenti[1]));
        s.avvia();
        System.out.println("server finto su " + s.indirizzo() + ", stato in " + s.cartella.toAbsolutePath());
    }

    public void avvia() { http.start(); }

    public void ferma() { http.stop(0); }

    public int porta() { return http.getAddress().getPort(); }

    /** Il valore da dare a mirror.server. */
    public String indirizzo() { return "http://127.0.0.1:" + porta(); }

    // Un solo thread serve le richieste (l'esecutore predefinito): i file di stato non si accavallano.
    private void rispondi(HttpExchange s) throws IOException {
        try (s) {
            String percorso = s.getRequestURI().getPath();
            System.out.println(s.getRequestMethod() + " " + s.getRequestURI());
            int pag = percorso.indexOf("/paga/");
            if (pag >= 0 && s.getRequestMethod().equals("GET")) { paginaDiPagamento(s, percorso.substring(pag + 6)); return; }
            if (!percorso.contains("/api/")) { manda(s, 404, "text/plain", "niente qui"); return; }
            if (!s.getRequestMethod().equals("POST")) { manda(s, 405, "text/plain", "solo POST"); return; }
            Properties imp = leggi(cartella.resolve("impostazioni.properties"));
            if (percorso.endsWith("/api/diagnosi.php")) { diagnosi(s, imp); return; }
            Map<String, Object> corpo;
            try {
                corpo = oggetto(new Json(new String(s.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).valore());
            } catch (RuntimeException e) {
                manda(s, 400, "application/json", "{\"ok\":false,\"messaggio\":\"Richiesta non leggibile\"}");
                return;
            }
            Object moto = corpo.get("moto");
            if (moto != null && !(moto instanceof String && ((String) moto).matches(CODICE_MOTO))) {
                manda(s, 400, "application/json", "{\"ok\":false,\"messaggio\":\"Codice moto non valido\"}");
                return;
            }
            String risposta;
            if (percorso.endsWith("/api/stato.php")) risposta = stato(corpo, (String) moto, imp);
            else if (percorso.endsWith("/api/contributo.php")) risposta = contributo(s, corpo, (String) moto, imp);
            else { manda(s, 404, "application/json", "{\"ok\":false,\"messaggio\":\"Chiamata sconosciuta\"}"); return; }
            manda(s, risposta.startsWith("{\"ok\":true") ? 200 : 400, "application/json", risposta);
        } catch (RuntimeException e) {
            e.printStackTrace();
            manda(s, 500, "text/plain", "errore: " + e);
        }
    }

    // ---- /api/stato.php: prova, versioni, plugin

    private String stato(Map<String, Object> corpo, String moto, Properties imp) throws IOException {
        int versione = intero(corpo.get("versione"));
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("ok", true);
        r.put("licenza", "");
        r.put("minima", Integer.parseInt(imp.getProperty("versione.minima", "0")));
        String offerta = imp.getProperty("versione.offerta", "");
        // L'aggiornamento si offre solo se è più nuovo della versione che ha chiesto.
        if (contatoreDi(offerta) > versione) {
            Map<String, Object> agg = new LinkedHashMap<>();
            agg.put("versione", offerta);
            agg.put("novita", imp.getProperty("versione.novita", ""));
            agg.put("url", imp.getProperty("versione.url", ""));
            r.put("aggiornamento", agg);
        }
        if (moto == null) return json(r);

        Path file = cartella.resolve("moto").resolve(moto + ".properties");
        Properties m = leggi(file);
        long adesso = System.currentTimeMillis();
        if (m.getProperty("primo_contatto") == null) m.setProperty("primo_contatto", Long.toString(adesso));
        // La prova conta dal primo contatto: i giorni che restano, arrotondati in su; a zero è scaduta.
        long restano = Long.parseLong(m.getProperty("primo_contatto"))
                + Long.parseLong(imp.getProperty("prova.giorni", "14")) * UN_GIORNO_MS - adesso;
        long giorni = restano <= 0 ? 0 : (restano + UN_GIORNO_MS - 1) / UN_GIORNO_MS;
        r.put("stato", giorni > 0 ? "prova" : "scaduta");
        r.put("giorni_rimasti", giorni);
        r.put("prova_iniziata", true);

        Map<String, Object> interruttori = corpo.get("plugin_interruttori") instanceof Map
                ? oggetto(corpo.get("plugin_interruttori")) : Map.of();
        if (corpo.get("impostazioni_app") instanceof String) m.setProperty("impostazioni_app", (String) corpo.get("impostazioni_app"));
        LocalDate oggi = LocalDate.now(ZoneOffset.UTC);
        List<Object> plugin = new ArrayList<>();
        for (String codice : elenco(imp)) {
            Object acceso = interruttori.get(codice);
            if (acceso != null) m.setProperty(codice + ".acceso", Boolean.toString(intero(acceso) == 1));
            String finoAl = m.getProperty(codice + ".fino_al");
            // Un plugin mai provato con l'interruttore a 1 comincia la prova: fino_al è l'ultimo giorno.
            if (finoAl == null && acceso != null && intero(acceso) == 1) {
                finoAl = oggi.plusDays(intero(valore(imp, codice, "giorni_prova", "7")) - 1).toString();
                m.setProperty(codice + ".fino_al", finoAl);
            }
            String statoPlugin = finoAl == null ? "mai_provato"
                    : LocalDate.parse(finoAl).isBefore(oggi) ? "scaduto" : "in_prova";
            int minima = intero(valore(imp, codice, "versione_minima", "0"));
            Map<String, Object> v = new LinkedHashMap<>();
            v.put("codice", codice);
            v.put("stato", statoPlugin);
            v.put("fino_al", finoAl == null ? "" : finoAl);
            v.put("prezzo_centesimi", intero(valore(imp, codice, "prezzo_centesimi", "500")));
            v.put("giorni", intero(valore(imp, codice, "giorni", "365")));
            v.put("giorni_prova", intero(valore(imp, codice, "giorni_prova", "7")));
            v.put("versione_minima", minima);
            v.put("acceso", m.getProperty(codice + ".acceso") == null ? null : Boolean.valueOf(m.getProperty(codice + ".acceso")));
            v.put("aggiornare", minima > versione);
            v.put("puo_provare", statoPlugin.equals("mai_provato"));
            v.put("puo_sbloccare", statoPlugin.equals("scaduto"));
            v.put("gettone", "");
            plugin.add(v);
        }
        r.put("plugin", plugin);
        r.put("impostazioni_app", m.getProperty("impostazioni_app"));
        scrivi(file, m);
        return json(r);
    }

    // ---- /api/contributo.php: un contributo (centesimi) o lo sblocco di un plugin (plugin)

    private String contributo(HttpExchange s, Map<String, Object> corpo, String moto, Properties imp) throws IOException {
        if (moto == null) return "{\"ok\":false,\"messaggio\":\"Manca il codice moto\"}";
        Properties p = new Properties();
        p.setProperty("moto", moto);
        Object plugin = corpo.get("plugin");
        if (plugin != null) {
            if (!elenco(imp).contains(plugin)) return "{\"ok\":false,\"messaggio\":\"Plugin sconosciuto\"}";
            p.setProperty("plugin", (String) plugin);
            p.setProperty("centesimi", valore(imp, (String) plugin, "prezzo_centesimi", "500"));
            p.setProperty("giorni", valore(imp, (String) plugin, "giorni", "365"));
        } else {
            if (intero(corpo.get("centesimi")) <= 0) return "{\"ok\":false,\"messaggio\":\"Importo non valido\"}";
            p.setProperty("centesimi", Integer.toString(intero(corpo.get("centesimi"))));
        }
        p.setProperty("creato", LocalDateTime.now(ZoneOffset.UTC).toString());
        p.setProperty("pagato", "false");
        Path pagamenti = cartella.resolve("pagamenti");
        Files.createDirectories(pagamenti);
        String numero;
        try (var elenco = Files.list(pagamenti)) { numero = Long.toString(elenco.count() + 1); }
        scrivi(pagamenti.resolve(numero + ".properties"), p);
        // La pagina sta sotto lo stesso indirizzo con cui è arrivata la richiesta.
        String base = s.getRequestURI().getPath();
        base = base.substring(0, base.indexOf("/api/"));
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("ok", true);
        r.put("url", "http://" + s.getRequestHeaders().getFirst("Host") + base + "/paga/" + numero);
        return json(r);
    }

    private void paginaDiPagamento(HttpExchange s, String numero) throws IOException {
        Path file = cartella.resolve("pagamenti").resolve(numero + ".properties");
        if (!numero.matches("[0-9]+") || !Files.exists(file)) { manda(s, 404, "text/plain", "pagamento sconosciuto"); return; }
        Properties p = leggi(file);
        String cosa = p.getProperty("plugin") == null ? "contributo" : "plugin " + p.getProperty("plugin") + ", " + p.getProperty("giorni") + " giorni";
        manda(s, 200, "text/html; charset=utf-8", "<html><body><h1>Pagamento " + numero + "</h1><p>Moto "
                + p.getProperty("moto") + ": " + cosa + ", " + String.format("%.2f", Integer.parseInt(p.getProperty("centesimi")) / 100.0)
                + " €</p><p>Stato: " + (Boolean.parseBoolean(p.getProperty("pagato")) ? "pagato" : "non pagato")
                + ". Questo server finto non incassa nulla.</p></body></html>");
    }

    // ---- /api/diagnosi.php?moto=…&v=…: il registro in text/plain, salvato sotto il codice moto

    private void diagnosi(HttpExchange s, Properties imp) throws IOException {
        Map<String, String> q = new LinkedHashMap<>();
        String query = s.getRequestURI().getRawQuery();
        for (String coppia : query == null ? new String[0] : query.split("&")) {
            int uguale = coppia.indexOf('=');
            if (uguale > 0) q.put(coppia.substring(0, uguale), URLDecoder.decode(coppia.substring(uguale + 1), StandardCharsets.UTF_8));
        }
        byte[] registro = s.getRequestBody().readAllBytes();
        String moto = q.getOrDefault("moto", "");
        String versione = q.getOrDefault("v", "");
        if (!moto.matches(CODICE_MOTO) || !versione.matches("[0-9]+")) { manda(s, 400, "text/plain", "moto o versione non validi"); return; }
        if (Arrays.asList(imp.getProperty("diagnosi.non_attive", "").split("[ ,]+")).contains(moto)) {
            manda(s, 403, "text/plain", "diagnosi non attiva per " + moto);
            return;
        }
        Path dove = cartella.resolve("diagnosi").resolve(moto);
        Files.createDirectories(dove);
        String nome = LocalDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS")) + "-v" + versione + ".log";
        Files.write(dove.resolve(nome), registro);
        manda(s, 200, "text/plain", "diagnosi ricevuta: " + registro.length + " byte");
    }

    // ---- aiuti

    private static List<String> elenco(Properties imp) {
        return Arrays.asList(imp.getProperty("plugin.elenco", "velocita,benzina,gomme").split("[ ,]+"));
    }

    /** plugin.<codice>.<chiave>, se no plugin.<chiave>, se no il predefinito. */
    private static String valore(Properties imp, String codice, String chiave, String predefinito) {
        return imp.getProperty("plugin." + codice + "." + chiave, imp.getProperty("plugin." + chiave, predefinito));
    }

    /** "M.N.P" → M*10000 + N*100 + P, come Contributo.contatoreDi; 0 se non è in quella forma. */
    private static int contatoreDi(String versione) {
        String[] pezzi = versione.trim().split("\\.");
        if (pezzi.length != 3) return 0;
        try {
            int m = Integer.parseInt(pezzi[0]), n = Integer.parseInt(pezzi[1]), p = Integer.parseInt(pezzi[2]);
            return m < 0 || n < 0 || n > 99 || p < 0 || p > 99 ? 0 : m * 10_000 + n * 100 + p;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int intero(Object o) {
        if (o instanceof Number) return ((Number) o).intValue();
        if (o instanceof Boolean) return (Boolean) o ? 1 : 0;
        try { return o == null ? 0 : Integer.parseInt(o.toString().trim()); } catch (NumberFormatException e) { return 0; }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> oggetto(Object o) {
        if (!(o instanceof Map)) throw new IllegalArgumentException("non è un oggetto JSON");
        return (Map<String, Object>) o;
    }

    private static Properties leggi(Path file) throws IOException {
        Properties p = new Properties();
        if (Files.exists(file)) try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) { p.load(r); }
        return p;
    }

    private static void scrivi(Path file, Properties p) throws IOException {
        Files.createDirectories(file.getParent());
        try (Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) { p.store(w, null); }
    }

    private static void manda(HttpExchange s, int stato, String tipo, String testo) throws IOException {
        byte[] dati = testo.getBytes(StandardCharsets.UTF_8);
        s.getResponseHeaders().set("Content-Type", tipo);
        s.sendResponseHeaders(stato, dati.length);
        try (OutputStream o = s.getResponseBody()) { o.write(dati); }
    }

    // ---- JSON minimo: oggetti, liste, testi, numeri, vero/falso/null

    private static String json(Object o) {
        if (o == null) return "null";
        if (o instanceof Map) {
            StringBuilder b = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
                b.append(b.length() > 1 ? "," : "").append(json(e.getKey().toString())).append(':').append(json(e.getValue()));
            return b.append('}').toString();
        }
        if (o instanceof List) {
            StringBuilder b = new StringBuilder("[");
            for (Object v : (List<?>) o) b.append(b.length() > 1 ? "," : "").append(json(v));
            return b.append(']').toString();
        }
        if (o instanceof Number || o instanceof Boolean) return o.toString();
        StringBuilder b = new StringBuilder("\"");
        for (char c : o.toString().toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    private static final class Json {
        private final String t;
        private int i;

        Json(String testo) { t = testo; }

        Object valore() {
            spazi();
            char c = t.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                spazi();
                if (t.charAt(i) == '}') { i++; return m; }
                do {
                    spazi();
                    String chiave = (String) valore();
                    spazi();
                    atteso(':');
                    m.put(chiave, valore());
                    spazi();
                } while (t.charAt(i++) == ',');
                if (t.charAt(i - 1) != '}') throw new IllegalArgumentException("atteso } a " + i);
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                spazi();
                if (t.charAt(i) == ']') { i++; return l; }
                do { l.add(valore()); spazi(); } while (t.charAt(i++) == ',');
                if (t.charAt(i - 1) != ']') throw new IllegalArgumentException("atteso ] a " + i);
                return l;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                i++;
                while ((c = t.charAt(i++)) != '"') {
                    if (c != '\\') { b.append(c); continue; }
                    c = t.charAt(i++);
                    switch (c) {
                        case 'n': b.append('\n'); break;
                        case 't': b.append('\t'); break;
                        case 'r': b.append('\r'); break;
                        case 'b': b.append('\b'); break;
                        case 'f': b.append('\f'); break;
                        case 'u': b.append((char) Integer.parseInt(t.substring(i, i + 4), 16)); i += 4; break;
                        default: b.append(c);
                    }
                }
                return b.toString();
            }
            for (String parola : new String[] {"true", "false", "null"})
                if (t.startsWith(parola, i)) { i += parola.length(); return parola.equals("null") ? null : Boolean.valueOf(parola); }
            int inizio = i;
            while (i < t.length() && "+-0123456789.eE".indexOf(t.charAt(i)) >= 0) i++;
            String numero = t.substring(inizio, i);
            if (numero.isEmpty()) throw new IllegalArgumentException("valore inatteso a " + inizio);
            return numero.matches("-?[0-9]+") ? (Object) Long.parseLong(numero) : (Object) Double.parseDouble(numero);
        }

        private void spazi() { while (i < t.length() && Character.isWhitespace(t.charAt(i))) i++; }

        private void atteso(char c) { if (t.charAt(i++) != c) throw new IllegalArgumentException("atteso " + c + " a " + (i - 1)); }
    }
}

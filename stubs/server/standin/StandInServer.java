/*
 * Stand-in del panel, del servidor de estilo Xtream y de los servicios externos que la app llama
 * (no se pueden tener aqui). Servidor HTTP del JDK; responde desde sus datos JSON del classpath
 * (stubs/server/resources/standin/*.json) y desde la peticion. Las pruebas lo arrancan en el
 * proceso con start(); el comando de arranque, con main(puerto).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class StandInServer {
    private final HttpServer http;
    private final String origin;
    private final Map<Class<?>, Object> areas = new LinkedHashMap<>();

    /** Manejador de una ruta; una excepcion responde 500. */
    public interface Route { void handle(HttpExchange ex) throws Exception; }

    private StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin");
            t.setDaemon(true);
            return t;
        }));
        origin = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Arranca en un puerto libre. */
    public static StandInServer start() throws Exception { return start(0); }

    public static StandInServer start(int port) throws Exception {
        StandInServer s = new StandInServer(port);
        // Rutas de cada area: una linea por clase.
        s.add(new XtreamRoutes(s));
        s.add(new UpdateRoutes(s));
        s.add(new PanelRoutes(s));
        s.add(new ProfileSyncRoutes(s));
        s.add(new SessionsRoutes(s));
        s.add(new EpgRoutes(s));
        s.add(new PlatformsRoutes(s));
        s.add(new MatchesRoutes(s));
        s.add(new TmdbRoutes(s));
        s.http.start();
        return s;
    }

    public String origin() { return origin; }

    public void stop() { http.stop(0); }

    private void add(Object area) { areas.put(area.getClass(), area); }

    /** El objeto de rutas de un area (para que las pruebas lean lo que llego). */
    public <T> T area(Class<T> type) { return type.cast(areas.get(type)); }

    /** Registra un manejador para las rutas que empiezan por prefix. */
    public void route(String prefix, Route r) {
        http.createContext(prefix, ex -> {
            try {
                r.handle(ex);
            } catch (Throwable t) {
                send(ex, 500, "text/plain", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
            } finally {
                ex.close();
            }
        });
    }

    /** Datos JSON de resources/standin/NAME.json, con "{origin}" cambiado por el de este servidor. */
    public JSONObject data(String name) {
        try (InputStream in = StandInServer.class.getResourceAsStream("/standin/" + name + ".json")) {
            if (in == null) throw new IllegalArgumentException("sin datos: " + name);
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("{origin}", origin));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static Map<String, String> query(HttpExchange ex) {
        Map<String, String> out = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return out;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            String v = eq < 0 ? "" : part.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    public static String body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ex.getRequestBody().transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    public static void json(HttpExchange ex, int code, Object value) throws IOException {
        send(ex, code, "application/json; charset=utf-8", String.valueOf(value).getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    /** Arranca en el puerto dado (8080 si no hay) e imprime el origen. */
    public static void main(String[] args) throws Exception {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.origin());
        Thread.currentThread().join();
    }
}

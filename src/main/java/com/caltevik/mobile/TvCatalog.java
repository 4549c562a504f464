package com.caltevik.mobile;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Catálogo del proveedor compartido entre pantallas: canales, películas,
 *  series y categorías, disponible en memoria sin que cada ventana tenga que
 *  volver a pedirlo. */
final class TvCatalog {
    private static TvCatalog instance;

    static synchronized TvCatalog get(Context context) {
        // Holds the application context so the singleton never keeps an activity alive.
        if (instance == null) instance = new TvCatalog(context.getApplicationContext());
        return instance;
    }

    interface Listener { void onLoaded(boolean fresh, String problem); }

    final Context app;
    final Api api;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One thread runs both loadCached and refresh, so a cache read never overlaps the write of a
     * refresh.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    // Referencias reemplazadas enteras tras cada sync (nunca se mutan); se
    // leen desde el hilo de interfaz.
    JSONArray channels = new JSONArray();
    JSONArray movies = new JSONArray();
    JSONArray series = new JSONArray();
    JSONArray liveCategories = new JSONArray();
    JSONArray movieCategories = new JSONArray();
    JSONArray seriesCategories = new JSONArray();
    /** Categorias tal como llegaron, sin ocultar: de ellas se filtra y se guarda el cache. */
    private volatile JSONArray allLiveCategories = new JSONArray(), allMovieCategories = new JSONArray(),
            allSeriesCategories = new JSONArray();
    /** Momento del último refresco de catálogo con datos nuevos. */
    volatile long refreshedAt;
    /** Config remota (hero, recomendados, categorías ocultas) o null, y
     *  cuándo se comprobó por última vez. */
    volatile JSONObject config;
    volatile long configCheckedAt;

    private Epg epg;

    private ViewingState viewing;
    /** Cuenta a la que pertenece {@link #viewing}: al cambiar, el estado se
     *  descarta y se vuelve a crear. */
    private String viewingAccount = "";
    /** Hay un refresh en curso; los oyentes que llegan mientras tanto esperan
     *  en {@link #waiting}. */
    boolean loading;
    boolean ready;
    volatile boolean accountFresh;     // API ya autenticada esta sesión
    volatile boolean expiredNoticeShown; // aviso de cuenta vencida ya mostrado
    volatile String base;              // servidor de stream de ESTA cuenta
    private final ArrayList<Listener> waiting = new ArrayList<>();

    /** Campos que se conservan de cada ítem al recortar los listados. */
    private static final java.util.Set<String> LIVE_KEYS = new java.util.HashSet<>(java.util.Arrays.asList(
            "stream_id", "name", "stream_icon", "category_id", "num", "epg_channel_id"));
    private static final java.util.Set<String> MOVIE_KEYS = new java.util.HashSet<>(java.util.Arrays.asList(
            "stream_id", "name", "stream_icon", "category_id", "added", "rating",
            "container_extension", "year", "releasedate", "releaseDate", "release_date"));
    private static final java.util.Set<String> SERIES_KEYS = new java.util.HashSet<>(java.util.Arrays.asList(
            "series_id", "name", "cover", "category_id", "last_modified", "added",
            "rating", "year", "releaseDate", "release_date"));

    private TvCatalog(Context app) {
        this.app = app;
        this.api = new Api(app);
    }

    /** Aviso de {@link #refreshConfig}: true si se obtuvo la config. */
    interface ConfigListener { void onConfig(boolean fetched); }

    synchronized Epg epg() {
        if (epg == null) epg = new Epg(api);
        return epg;
    }

    /** Usuario de la cuenta actual. */
    String account() { return api.user(); }
    boolean loggedIn() { return !api.user().isEmpty(); }

    ViewingState viewing() {
        // El estado de visionado es por cuenta: si cambió, se recrea y se
        // olvidan los desbloqueos.
        String account = api.user();
        // The account is compared on every call. A switch also forgets all PIN unlocks.
        if (viewing == null || !account.equals(viewingAccount)) {
            // base may still be null if no sync has run for this account yet.
            viewing = new ViewingState(app, base);
            viewingAccount = account;
            unlocked.clear();
        }
        return viewing;
    }

    void logout() {
        api.logout();
        // Fresh empty arrays replace the old ones, so the next account never sees the previous
        // catalog.
        channels = new JSONArray(); movies = new JSONArray(); series = new JSONArray();  // no se muestra basura al entrar
        liveCategories = new JSONArray(); movieCategories = new JSONArray();
        seriesCategories = new JSONArray();
        allLiveCategories = new JSONArray(); allMovieCategories = new JSONArray();
        allSeriesCategories = new JSONArray();
        synchronized (detailsCache) { detailsCache.clear(); }
        ready = false;
        // Servidor y estado de la cuenta saliente.
        base = null;
        viewing = null; viewingAccount = "";
        unlocked.clear();
        // Dropped so the next epg() call builds it again against the new login.
        epg = null;
        accountFresh = false; expiredNoticeShown = false;
    }

    /** Muestra lo que haya en caché de esta cuenta mientras corre
     *  {@link #refresh}. Solo se aplica si todavía no hay catálogo listo. */
    void loadCached(Listener listener) {
        final String account = api.user();
        if (account.isEmpty()) return;
        io.execute(new Runnable() { @Override public void run() {
            final JSONObject saved = new CatalogCache(app, account).read();
            if (saved == null) return;
            ui.post(new Runnable() { @Override public void run() {
                // Skipped if a network refresh has already applied data, or if the account changed
                // while the cache was being read.
                if (ready || !account.equals(api.user())) return;
                apply(saved);
                // base may be null if the cache holds no server.
                base = saved.optString("base", null);
                Artwork.setOrigin(base);   // el servidor que guardó el caché
                Sessions.setServer(base);
                // With all three lists empty the listener is not called, and the caller waits for
                // refresh instead.
                if (movies.length() > 0 || series.length() > 0 || channels.length() > 0) {
                    // Hay algo que mostrar: se abre la UI con lo guardado.
                    ready = true;
                    listener.onLoaded(false, null);
                }
            }});
        }});
    }

    private void apply(JSONObject object) {
        channels = array(object, "channels");
        movies = array(object, "movies");
        series = array(object, "series");
        allLiveCategories = array(object, "liveCategories");
        allMovieCategories = array(object, "movieCategories");
        allSeriesCategories = array(object, "seriesCategories");
        applyHidden();
    }

    /** Aplica las categorías ocultas de la config (y el filtro infantil)
     *  sobre el catálogo ya en memoria. */
    private void applyHidden() {
        // config may be null here; KidsFilter gets whatever is currently held.
        KidsFilter.configure(config);
        ArrayList<String> hidden = HiddenCategories.names(config);
        java.util.HashSet<String> dropLive = new java.util.HashSet<>();
        java.util.HashSet<String> dropMovies = new java.util.HashSet<>();
        java.util.HashSet<String> dropSeries = new java.util.HashSet<>();
        // Groups must be filtered first because filterGroups fills the drop sets that filterItems
        // reads next.
        liveCategories = HiddenCategories.filterGroups(allLiveCategories, hidden, dropLive);
        movieCategories = HiddenCategories.filterGroups(allMovieCategories, hidden, dropMovies);
        seriesCategories = HiddenCategories.filterGroups(allSeriesCategories, hidden, dropSeries);
        channels = HiddenCategories.filterItems(channels, dropLive);
        movies = HiddenCategories.filterItems(movies, dropMovies);
        series = HiddenCategories.filterItems(series, dropSeries);
    }

    private static JSONArray array(JSONObject object, String key) {
        // A missing or non-array key yields an empty array, so the fields are never null.
        JSONArray array = object.optJSONArray(key);
        return array == null ? new JSONArray() : array;
    }

    void refreshConfig(final ConfigListener listener) {
        detailsIo.execute(new Runnable() { @Override public void run() {
            JSONObject latest = null;
            // On failure config and configCheckedAt stay as they were, and the listener gets
            // false. This runs on detailsIo, so it does not queue behind a refresh on io.
            try { latest = api.config(); } catch (Exception ignored) {}
            final JSONObject fetched = latest;
            ui.post(new Runnable() { @Override public void run() {
                if (fetched != null) {
                    config = fetched;
                    KidsFilter.configure(fetched);
                    configCheckedAt = System.currentTimeMillis();
                }
                if (listener != null) listener.onConfig(fetched != null);
            }});
        }});
    }

    void refresh(final Listener listener) {
        if (loading) { waiting.add(listener); return; }
        loading = true;
        io.execute(new Runnable() { @Override public void run() {
            // Config, login y servidor; después los listados. Lo que no llegue
            // queda en null y se conserva lo que ya había en memoria.
            JSONObject fetchedConfig = null;
            String serverBase = null;
            JSONArray freshLive = null, freshMovies = null, freshSeries = null;
            JSONArray freshLiveCat = null, freshMovieCat = null, freshSeriesCat = null;
            String problem = null;
            String fetchedMarker = "";
            boolean reused = false;
            boolean complete = false;
            // La marca de catálogo se pide en un hilo propio mientras se autentica.
            final String[] marker = {""};
            Thread markerThread = new Thread(new Runnable() { @Override public void run() {
                marker[0] = CatalogMarker.fetch(app);
            }}, "marca-catalogo");
            // Daemon, so a hung marker fetch does not keep the process alive.
            markerThread.setDaemon(true);
            markerThread.start();
            final String account = api.user();
            try {
                fetchedConfig = api.config();
                if (!api.user().isEmpty()) {
                    String server = api.authenticate(api.bases(fetchedConfig));
                    serverBase = server;
                    accountFresh = true;
                    String savedMarker = CatalogMarker.saved(app, account);
                    long savedAt = CatalogMarker.savedAt(app, account);
                    // Waits at most 5000 ms for the marker thread. If the fetch has not finished,
                    // marker[0] may still hold its initial "", and that empty marker is what gets
                    // compared and never saved.
                    try { markerThread.join(5000); } catch (InterruptedException ignored) {}
                    fetchedMarker = marker[0] == null ? "" : marker[0];
                    // Misma marca que la guardada: películas y series salen del caché.
                    if (CatalogMarker.canReuse(savedMarker, savedAt, fetchedMarker,
                            System.currentTimeMillis(), true)) {
                        JSONObject savedCache = new CatalogCache(app, account).read();
                        if (savedCache != null && array(savedCache, "movies").length()
                                + array(savedCache, "series").length() > 0) {
                            freshMovies = array(savedCache, "movies");
                            freshSeries = array(savedCache, "series");
                            reused = true;
                            NetworkLog.record(app, "catálogo -> sin cambios (marca "
                                    + fetchedMarker + "): se reutilizan " + freshMovies.length()
                                    + " películas y " + freshSeries.length() + " series guardadas");
                        }
                    }
                    // Los listados grandes, de a 3 en paralelo; las categorías, después.
                    ExecutorService pool = Executors.newFixedThreadPool(3);
                    java.util.concurrent.Future<JSONArray> chLive, chVod, chSer;
                    try {
                        chLive = pool.submit(new java.util.concurrent.Callable<JSONArray>() {
                            @Override public JSONArray call() throws Exception { return api.listTrimmed(server, "get_live_streams", LIVE_KEYS); }});
                        // Con el caché reutilizado no se bajan películas ni series.
                        chVod = reused ? null
                                : pool.submit(new java.util.concurrent.Callable<JSONArray>() {
                            @Override public JSONArray call() throws Exception { return api.listTrimmed(server, "get_vod_streams", MOVIE_KEYS); }});
                        chSer = reused ? null
                                : pool.submit(new java.util.concurrent.Callable<JSONArray>() {
                            @Override public JSONArray call() throws Exception { return api.listTrimmed(server, "get_series", SERIES_KEYS); }});
                        // Each failure overwrites problem, so the last failed listing decides the
                        // message. A successful live listing clears only the messages set before
                        // it.
                        try { freshLive = chLive.get(); problem = null; } catch (Exception e) { problem = UserMessage.of(e, "El servicio no está disponible en este momento. Inténtalo de nuevo en unos minutos."); }
                        if (!reused) {
                            boolean moviesOk = false, seriesOk = false;
                            try { freshMovies = chVod.get(); moviesOk = true; } catch (Exception e) { problem = UserMessage.of(e, "El servicio no está disponible en este momento. Inténtalo de nuevo en unos minutos."); }
                            try { freshSeries = chSer.get(); seriesOk = true; } catch (Exception e) { problem = UserMessage.of(e, "El servicio no está disponible en este momento. Inténtalo de nuevo en unos minutos."); }
                            // Only true when both lists were downloaded in this pass. It stays
                            // false when the cache was reused or either download failed, so the
                            // stored marker is not refreshed from partial data.
                            complete = moviesOk && seriesOk;
                        }
                    } finally {
                        // Interrupts any listing still running, for example when get threw before
                        // the other futures were read.
                        pool.shutdownNow();
                    }
                    // Categories are fetched one after another once the listings are done. A
                    // failure leaves the value null, so the categories already in memory are kept.
                    try { freshLiveCat = api.list(server, "get_live_categories"); } catch (Exception ignored) {}
                    try { freshMovieCat = api.list(server, "get_vod_categories"); } catch (Exception ignored) {}
                    try { freshSeriesCat = api.list(server, "get_series_categories"); } catch (Exception ignored) {}
                }
            } catch (Exception e) {
                reused = false;
                complete = false;
                problem = UserMessage.of(e, "El servicio no está disponible en este momento. Inténtalo de nuevo en unos minutos.");
            }
            // Reused lists come from a cache that was written from sorted lists, so only fresh
            // downloads are sorted.
            if (!reused) {
                if (freshMovies != null) freshMovies = newestFirst(freshMovies);
                if (freshSeries != null) freshSeries = newestFirst(freshSeries);
            }

        // Se escribe el caché si hay servidor, llegó al menos un listado y la cuenta
        // sigue siendo la misma; lo que falte se completa con lo que hay en memoria.
        final boolean haveCatalog = serverBase != null && account.equals(api.user())
                && (freshLive != null || freshMovies != null || freshSeries != null);
        if (haveCatalog) {
            // Lists that failed this pass are filled from memory, so the cache stays whole.
            new CatalogCache(app, account).write(serverBase,
                    freshLive != null ? freshLive : channels,
                    freshMovies != null ? freshMovies : movies,
                    freshSeries != null ? freshSeries : series,
                    freshLiveCat != null ? freshLiveCat : allLiveCategories,
                    freshMovieCat != null ? freshMovieCat : allMovieCategories,
                    freshSeriesCat != null ? freshSeriesCat : allSeriesCategories);
            // La marca solo se guarda si películas y series se bajaron enteras
            // en esta pasada.
            if (complete && !fetchedMarker.isEmpty()) {
                CatalogMarker.save(app, account, fetchedMarker, System.currentTimeMillis());
            }
        }
        final JSONObject newConfig = fetchedConfig;
        // Fresh means a catalog was fetched from a server, even if some lists are missing.
        final boolean fresh = haveCatalog;
        final String newBase = serverBase;
        final JSONArray newLive = freshLive, newMovies = freshMovies, newSeries = freshSeries;
        final JSONArray newLiveCat = freshLiveCat, newMovieCat = freshMovieCat, newSeriesCat = freshSeriesCat;
        final String problemMessage = problem;
        ui.post(new Runnable() { @Override public void run() {
            // loading and waiting are not synchronized. This only holds if refresh is called on
            // the main thread, like this callback.
            loading = false;
            // Otra cuenta entro mientras tanto: lo bajado no es suyo y se pide de nuevo para ella.
            if (!account.equals(api.user())) { if (!waiting.isEmpty()) refresh(waiting.remove(0)); return; }
            if (newConfig != null) {
                config = newConfig;
                configCheckedAt = System.currentTimeMillis();
                TmdbKeys.applyRemote(app, newConfig);
                // Orden de plataformas remoto: solo se aplica si trae algo.
                ArrayList<String> remoteOrder = RemotePlatforms.stringList(newConfig, "platformsOrder");
                // An empty remote order leaves the saved order untouched.
                if (!remoteOrder.isEmpty()) Platforms.saveOrder(app, remoteOrder);
            }
            if (fresh) {
                refreshedAt = System.currentTimeMillis();
                base = newBase;
                Artwork.setOrigin(base);
                Sessions.setServer(base);
                if (newLive != null) channels = newLive;
                if (newMovies != null) movies = newMovies;
                if (newSeries != null) series = newSeries;
                if (newLiveCat != null) allLiveCategories = newLiveCat;
                if (newMovieCat != null) allMovieCategories = newMovieCat;
                if (newSeriesCat != null) allSeriesCategories = newSeriesCat;
                applyHidden();
            }
            // Set even when everything failed, so the UI can open with whatever is in memory.
            ready = true;   // hay algo usable (cache o red), se puede abrir la UI
            // The waiting list is copied and cleared before any listener runs. A listener that
            // triggers another refresh during the loop is then not mixed into this round.
            ArrayList<Listener> pending = new ArrayList<>(waiting);
            waiting.clear();
            // The caller's own listener is notified last, after the ones that queued while it was
            // loading.
            pending.add(listener);
            // Cada oyente en su propio try/catch: si uno falla, los demás se
            // siguen llamando.
            for (Listener item : pending) {
                try { item.onLoaded(fresh, problemMessage); } catch (Throwable ignored) {}
            }
        }});
        }});
    }

    /** Ordena por recencia ({@link TmdbLogic#recency}), lo más nuevo primero;
     *  descarta lo que no sea objeto. */
    static JSONArray newestFirst(JSONArray source) {
        ArrayList<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.optJSONObject(i);
            if (item != null) rows.add(item);
        }
        final HashMap<JSONObject, Long> recency = new HashMap<>();
        for (JSONObject row : rows) recency.put(row, TmdbLogic.recency(row));
        java.util.Collections.sort(rows, new java.util.Comparator<JSONObject>() {
            @Override public int compare(JSONObject first, JSONObject second) {
                // Both recency values are looked up in a map filled for every row before the sort,
                // so get never returns null here and TmdbLogic.recency runs once per row instead
                // of once per comparison. Passing second before first gives descending order, so
                // the newest item comes first.
                return Long.compare(recency.get(second), recency.get(first));
            }
        });
        JSONArray result = new JSONArray();
        for (JSONObject row : rows) result.put(row);
        return result;
    }

    /** Huella barata del catálogo en memoria (ids + tamaños) para detectar
     *  cambios. No cubre todos los cambios de título. */
    String signature() { return signatureOf(channels, movies, series, liveCategories); }

    static String signatureOf(JSONArray live, JSONArray movies, JSONArray series, JSONArray categories) {
        // Long arithmetic wraps on overflow, which is harmless for a fingerprint. Every live
        // channel adds its id and name, but only the first 40 movies and the first 40 series add
        // their ids. With 100 movies, a change at position 50 only shows up if the count changes.
        long signature = 34902897112120507L + live.length();
        for (int i = 0; i < live.length(); i++) {
            JSONObject item = live.optJSONObject(i);
            if (item != null) signature = (signature * 31 + item.optInt("stream_id")) * 31 + item.optString("name", "").hashCode();
        }
        signature = signature * 31 + movies.length();
        for (int i = 0; i < Math.min(40, movies.length()); i++) {
            JSONObject item = movies.optJSONObject(i);
            if (item != null) signature = signature * 31 + item.optInt("stream_id");
        }
        signature = signature * 31 + series.length();
        for (int i = 0; i < Math.min(40, series.length()); i++) {
            JSONObject item = series.optJSONObject(i);
            if (item != null) signature = signature * 31 + item.optInt("series_id");
        }
        return Long.toHexString(signature * 31 + categories.length());
    }

    JSONArray items(String type) {
        // Any type other than "live" or "movie" maps to series.
        return type.equals("live") ? channels : type.equals("movie") ? movies : series;
    }

    JSONArray categories(String type) {
        return type.equals("live") ? liveCategories : type.equals("movie") ? movieCategories : seriesCategories;
    }

    /** Fuerza a recrear el estado de visionado en el próximo uso. */
    void resetViewing() { viewing = null; }

    /** Categorías del tipo; en perfil infantil, solo las que permite
     *  {@link KidsFilter}. */
    JSONArray shownCategories(String type) {
        JSONArray base = categories(type);
        // Without a context, or outside the kids profile, every category is returned unchanged.
        if (app == null || !Profiles.kids(app)) return base;
        JSONArray out = new JSONArray();
        for (int i = 0; i < base.length(); i++) {
            JSONObject category = base.optJSONObject(i);
            if (category == null) continue;
            if (KidsFilter.categoryAllowed(category.optString("category_name", ""))) out.put(category);
        }
        return out;
    }

    /** Ids de categoría permitidos a un niño para un tipo. Se cachean por tipo
     *  y se rehacen si cambia el array de categorías o la versión del filtro. */
    java.util.HashSet<String> kidsCategoryIds(String type) {
        JSONArray base = categories(type);
        // A new filter version drops every cached type at once, because every set may change with
        // the filter rules.
        if (kidsSetsVersion != KidsFilter.version()) {
            kidsSets.clear();
            kidsSetsSource.clear();
            kidsSetsVersion = KidsFilter.version();
        }
        java.util.HashSet<String> cached = kidsSets.get(type);
        // Compared by reference, not content: the category arrays are replaced whole after each
        // sync and never mutated, so a new reference means new data.
        if (cached != null && kidsSetsSource.get(type) == base) return cached;
        java.util.HashSet<String> allowed = new java.util.HashSet<>();
        for (int i = 0; base != null && i < base.length(); i++) {
            JSONObject category = base.optJSONObject(i);
            if (category == null) continue;
            if (KidsFilter.categoryAllowed(category.optString("category_name", ""))) {
                allowed.add(category.optString("category_id"));
            }
        }
        kidsSets.put(type, allowed);
        kidsSetsSource.put(type, base);
        return allowed;
    }
    /** Cachés por tipo de categorías permitidas a niños y de adultos, junto
     *  con el array del que salieron. */
    private final HashMap<String, java.util.HashSet<String>> kidsSets = new HashMap<>();
    private final HashMap<String, JSONArray> kidsSetsSource = new HashMap<>();
    private int kidsSetsVersion = -1;
    private final HashMap<String, java.util.HashSet<String>> adultSets = new HashMap<>();
    private final HashMap<String, JSONArray> adultSetsSource = new HashMap<>();

    /** Si el filtro infantil deja ver el ítem, según su categoría y su nombre. */
    boolean kidsAllowed(JSONObject item, String type) {
        return KidsFilter.itemAllowed(kidsCategoryIds(type).contains(item.optString("category_id", "")),
                type, item.optString("name", ""));
    }

    /**
     * Every type except "series", including "live", uses stream_id.
     */
    static String idField(String type) { return type.equals("series") ? "series_id" : "stream_id"; }

    JSONObject find(String type, int id) {
        JSONArray array = items(type);
        String field = idField(type);
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null && item.optInt(field) == id) return item;
        }
        return null;
    }

    /** Si la categoría es de adultos según su rótulo. Se cachea por tipo y se
     *  rehace cuando cambia el array de categorías. */
    boolean adultCategory(String type, String categoryId) {
        JSONArray categories = categories(type);
        java.util.HashSet<String> blocked = adultSets.get(type);
        // This cache is rebuilt only when the category array is replaced. Unlike the kids sets it
        // does not depend on any filter version.
        if (blocked == null || adultSetsSource.get(type) != categories) {
            blocked = new java.util.HashSet<>();
            for (int i = 0; categories != null && i < categories.length(); i++) {
                JSONObject category = categories.optJSONObject(i);
                if (category == null) continue;
                if (SearchIndex.adultLabel(category.optString("category_name", ""))) {
                    blocked.add(category.optString("category_id"));
                }
            }
            adultSets.put(type, blocked);
            adultSetsSource.put(type, categories);
        }
        return blocked.contains(categoryId);
    }

    /** Categorías desbloqueadas con la PIN ("tipo:id"); solo en memoria. */
    final java.util.Set<String> unlocked = new java.util.HashSet<>();

    boolean categoryLocked(String type, String categoryId) {
        // Only adult categories are locked, and only when a PIN is set.
        return viewing().hasPin() && adultCategory(type, categoryId)
                && !unlocked.contains(type + ":" + categoryId);
    }

    /** ¿Esta ficha le queda vedada al perfil de hoy? En perfil infantil decide
     *  el filtro infantil; si no, con PIN se bloquea la categoría adulta o la
     *  ficha con nombre de adultos. */
    boolean blocked(JSONObject item, String type) {
        // In the kids profile, the kids filter alone decides and the PIN rules are not checked.
        if (app != null && Profiles.kids(app)) return !kidsAllowed(item, type);
        if (!viewing().hasPin()) return false;
        String categoryId = item.optString("category_id", "");
        // Una categoría desbloqueada queda abierta el resto de la sesión.
        return (adultCategory(type, categoryId) || SearchIndex.adultLabel(item.optString("name", "")))
                && !unlocked.contains(type + ":" + categoryId);
    }

    // ── Detalle (sinopsis, imagen) ──────────────────────────

    /** Detalle de una ficha: fondo, sinopsis, género, año y puntuación. */
    static final class Details {
        final String backdrop, plot, genre, year, rating;
        Details(String backdrop, String plot, String genre, String year, String rating) {
            this.backdrop = backdrop;
            this.plot = plot;
            this.genre = genre;
            this.year = year;
            this.rating = rating;
        }
    }

    interface DetailsListener { void onDetails(Details details); }

    private final HashMap<String, Details> detailsCache = new HashMap<>();
    private final ExecutorService detailsIo =
            Executors.newFixedThreadPool(2);

    /** Pide el detalle de la ficha (cacheado por tipo e id) y lo entrega en el
     *  hilo de interfaz. */
    void details(final Ref ref, final DetailsListener listener) {
        // A missing id reads as 0, and then nothing is requested (see below).
        final int id = ref.item.optInt(idField(ref.kind));
        final String key = ref.kind + ":" + id;
        Details cached;
        // Synchronized because two detailsIo threads can write to the map at once. Two
        // simultaneous requests for the same key may both fetch.
        synchronized (detailsCache) {
            cached = detailsCache.get(key);
        }
        if (cached != null) {
            if (listener != null) {
                final Details hit = cached;
                ui.post(new Runnable() { @Override public void run() { listener.onDetails(hit); }});
            }
            return;
        }
        // If there is no server yet, no id, or the request fails, the listener is never called.
        final String server = base;
        if (server == null || id <= 0) return;
        detailsIo.execute(new Runnable() { @Override public void run() {
            try {
                JSONObject payload = ref.kind.equals("series")
                        ? api.seriesInfo(server, id) : api.movieInfo(server, id);
                final Details details = parseDetails(payload, ref.item);
                synchronized (detailsCache) { detailsCache.put(key, details); }
                if (listener != null) ui.post(new Runnable() { @Override public void run() { listener.onDetails(details); }});
            } catch (Exception ignored) {}
        }});
    }

    static Details parseDetails(JSONObject payload, JSONObject item) {
        // Sin "info" se parte de un objeto vacío.
        JSONObject info = payload == null ? null : payload.optJSONObject("info");
        if (info == null) info = new JSONObject();
        String backdrop = "";
        // "backdrop_path" puede venir como array de URLs o como texto suelto;
        // solo vale una URL http.
        Object backdrops = info.opt("backdrop_path");
        if (backdrops instanceof JSONArray) {
            JSONArray array = (JSONArray) backdrops;
            // Takes the first entry that starts with "http" and ignores the rest.
            for (int i = 0; i < array.length() && backdrop.isEmpty(); i++) {
                String candidate = array.optString(i, "");
                if (candidate.startsWith("http")) backdrop = candidate;
            }
        } else if (backdrops instanceof String) {
            String candidate = (String) backdrops;
            if (candidate.startsWith("http")) backdrop = candidate;
        }
        // Sinopsis en "plot" o, si falta, en "description".
        String plot = info.optString("plot", info.optString("description", "")).trim();
        String genre = info.optString("genre", "").trim();
        // El año sale del primer campo de fecha que empiece por un año válido.
        String year = "";
        String[] dates = {"releasedate", "releaseDate", "release_date", "year"};
        for (String key : dates) {
            String candidate = info.optString(key, "");
            // "2019-05-03" gives "2019". "1899-01-01" and "20" are rejected, and the next field is
            // tried.
            if (candidate.length() >= 4 && candidate.substring(0, 4).matches("(19|20)\\d{2}")) {
                year = candidate.substring(0, 4);
                break;
            }
        }
        // The rating from info wins; the item's own rating is only the fallback.
        String rating = info.optString("rating", item == null ? "" : item.optString("rating", "")).trim();
        // Zero or "null" ratings are treated as no rating and hidden.
        if (rating.equals("0") || rating.equals("0.0") || rating.equals("null")) rating = "";
        return new Details(backdrop, plot, genre, year, rating);
    }

    // ── Continuar viendo ────────────────────────────────────

    /** Una película vista al 95 % o más cuenta como terminada. */
    static boolean finished(long position, long duration, String kind) {
        // With a duration of 6000 and a position of 5700, 5700 >= 5700, so it counts as finished.
        // Series are never treated as finished.
        return "movie".equals(kind) && duration > 0 && position >= duration * 0.95;
    }

    ArrayList<Ref> continueWatching(String kind, int max) {
        ArrayList<Ref> refs = new ArrayList<>();
        JSONArray history = viewing().history();
        // max counts only the entries kept; skipped entries do not use up the limit.
        for (int index = 0; index < history.length() && refs.size() < max; index++) {
            JSONObject entry = history.optJSONObject(index);
            if (entry == null || !kind.equals(entry.optString("kind"))) continue;
            JSONObject item = entry.optJSONObject("item");
            if (item == null || blocked(item, kind)) continue;
            long position = entry.optLong("position", 0), duration = entry.optLong("duration", 0);
            if (finished(position, duration, kind)) continue;
            refs.add(new Ref(item, kind));
        }
        return refs;
    }

    // ── Recomendados ────────────────────────────────────────

    ArrayList<Ref> resolve(JSONArray refs) {
        ArrayList<Ref> result = new ArrayList<>();
        if (refs == null) return result;
        for (int index = 0; index < refs.length(); index++) {
            JSONObject entry = refs.optJSONObject(index);
            if (entry == null) continue;
            String kind = entry.optString("kind", "");
            int id = entry.optInt("id");
            // Only movies and series with a positive id are resolved. Other kinds are dropped.
            if (id <= 0 || !(kind.equals("movie") || kind.equals("series"))) continue;
            JSONObject item = find(kind, id);
            if (item == null || blocked(item, kind) || TvUi.artwork(item, kind).isEmpty()) continue;
            result.add(new Ref(item, kind));
        }
        return result;
    }

    ArrayList<Ref> hero() {
        ArrayList<Ref> curated = config == null ? new ArrayList<Ref>() : resolve(config.optJSONArray("hero"));
        // With no curated hero that resolves, the five newest movies are used.
        return curated.isEmpty() ? newest("movie", 5) : curated;
    }

    ArrayList<Ref> recommended() {
        ArrayList<Ref> curated = config == null ? new ArrayList<Ref>()
                : resolve(config.optJSONArray("recommended"));
        if (curated.isEmpty()) {
            // The fallback puts up to 8 series first, then up to 8 movies, for 16 at most.
            curated = newest("series", 8);
            curated.addAll(newest("movie", 8));
        }
        return curated;
    }

    /** Los primeros ítems del tipo con arte, sin bloqueados ni nada para
     *  adultos, en el orden del catálogo. */
    ArrayList<Ref> newest(String type, int max) {
        ArrayList<Ref> refs = new ArrayList<>();
        JSONArray items = items(type);
        for (int index = 0; index < items.length() && refs.size() < max; index++) {
            JSONObject item = items.optJSONObject(index);
            if (item == null || TvUi.artwork(item, type).isEmpty() || blocked(item, type)) continue;
            if (SearchIndex.adultLabel(item.optString("name", ""))) continue;
            if (adultCategory(type, item.optString("category_id", ""))) continue;
            refs.add(new Ref(item, type));
        }
        return refs;
    }

    static final class Ref {
        final JSONObject item;
        final String kind;
        Ref(JSONObject item, String kind) { this.item = item; this.kind = kind; }
    }
}

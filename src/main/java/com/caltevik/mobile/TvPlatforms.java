/*
 * Keeps a per-account, in-memory map of platform entries in step with a remote source, using a
 * cheap summary request to decide when the full entry list must be fetched again. Network and disk
 * work runs on a single-thread executor, and every result is posted back to the main thread, where
 * all of the flags and maps are read and written. Each posted result is checked against the
 * current account, so data fetched for one user is dropped after a switch. Callers wait for data
 * through whenLoaded, or through the Changed callbacks passed to the sync and refresh methods.
 */
package com.caltevik.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 片源数据仓库(TV 版)。分两种请求:
 *
 * - summary 请求:返回片源顺序、有内容的片源名、logo 和 rev
 * - 完整条目请求:只在 rev 与本地已同步的不同(或没有 rev 时超过 12 小时)才去拉
 */
final class TvPlatforms {

    /**
     * Back-off after a full fetch that returned no content: 2 × 60,000 = 120,000 ms of uptime.
     */
    private static final long RETRY_MS = 2 * 60_000L;

    private static TvPlatforms instance;

    private final Context app;
    /**
     * Both network callbacks post here, so the fields below are only touched on the main thread
     * and need no locking.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * With a single worker thread, summary fetches, entry fetches and disk loads run one after
     * another and never overlap.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final ExecutorService logoIo = Executors.newFixedThreadPool(3);
    /**
     * Keyed by the entry key; collect looks entries up as category plus ":" plus id, for example
     * "movie:42".
     */
    private final Map<String, PlatformEntry> entries = new HashMap<>();

    /** 最近一次 summary 里的 rev。 */
    private String latestRev = "";
    /**
     * Account that the cached store was opened for; store() compares it with the current user to
     * detect a switch.
     */
    private String storeAccount = "";
    private final ArrayList<Runnable> afterLoad = new ArrayList<>();
    private final ArrayList<Changed> oneShot = new ArrayList<>();

    private PlatformStore store;
    /**
     * These two flags together drive waiting(); both are false until the first summary result for
     * the session arrives.
     */
    private boolean summaryDone;
    private boolean summaryFailed;
    /**
     * Both gates use SystemClock.uptimeMillis, so changes to the wall clock do not shorten or
     * extend them.
     */
    private long summaryNextAt;
    private boolean loading;
    private boolean loaded;
    private boolean queued;
    private boolean fetching;
    private long retryAt;

    interface Changed {
        void onChanged();
    }

    /**
     * Holds the application context rather than the caller's, so the singleton does not keep an
     * activity alive.
     */
    static synchronized TvPlatforms get(Context context) {
        if (instance == null) instance = new TvPlatforms(context.getApplicationContext());
        return instance;
    }

    private TvPlatforms(Context app) {
        this.app = app;
    }

    /**
     * The username is the suffix of every per-account preference key, and an empty value means no
     * one is signed in.
     */
    private String user() {
        return new Api(app).user();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("platform_snapshot", Context.MODE_PRIVATE);
    }

    /**
     * 当前用户保存的片源名快照;没有登录用户时为空。
     */
    ArrayList<String> snapshot() {
        ArrayList<String> out = new ArrayList<>();
        String username = user();
        if (username.isEmpty()) return out;
        // Names are stored with a trailing ';', so "A;B;" splits into "A", "B" and an empty piece
        // that is skipped.
        for (String name : prefs().getString("names_" + username, "").split(";")) {
            if (!name.isEmpty()) out.add(name);
        }
        return out;
    }

    private void saveSnapshot(List<String> names) {
        String username = user();
        if (username.isEmpty()) return;
        StringBuilder value = new StringBuilder();
        for (String name : names) value.append(name).append(';');
        prefs().edit().putString("names_" + username, value.toString()).apply();
    }

    /** summary 还没有结果(既未成功也未失败)。 */
    boolean waiting() {
        return !summaryDone && !summaryFailed;
    }

    /** 在后台为尚未缓存的片源预取 logo。 */
    void preloadLogos(List<String> names) {
        for (String name : names) {
            // Logos already in the cache are not queued again; the three-thread pool fetches the
            // rest in parallel.
            if (PlatformLogos.cached(name) != null) continue;
            try {
                logoIo.execute(new Runnable() {
                    @Override
                    public void run() {
                        PlatformLogos.ensure(app, name);
                    }
                });
            } catch (Throwable ignored) {
                // 提交失败就跳过这个 logo
            }
        }
    }

    /**
     * 拉一次 summary:顺序 + 有片源的名字 + logo。请求间隔记在内存里,
     * 成功后至少 10 分钟,失败后 1 分钟才再发。
     *
     * <p>summary 里有 rev 且与本地已同步的 rev 不同时,顺手安排完整条目的同步。
     */
    void syncSummary(final Changed changed) {
        final String username = user();
        if (username.isEmpty()) return;
        final long now = SystemClock.uptimeMillis();
        if (now < summaryNextAt) return;
        // The next allowed time is pushed forward before the request starts, so repeated calls
        // while it is in flight return early.
        summaryNextAt = now + 10 * 60_000L;

        io.execute(new Runnable() {
            @Override
            public void run() {
                final JSONObject data = RemotePlatforms.fetchSummary(app);
                ui.post(new Runnable() {
                    @Override
                    public void run() {
                        // A summary that finishes after the account has changed is discarded
                        // without touching any state.
                        if (!username.equals(user())) return;
                        if (data == null) {
                            summaryFailed = true;
                            // A failure shortens the wait to one minute, replacing the ten minutes
                            // set before the request.
                            summaryNextAt = SystemClock.uptimeMillis() + 60_000L;
                            changed.onChanged();
                            return;
                        }
                        summaryFailed = false;
                        summaryDone = true;
                        ArrayList<String> order = RemotePlatforms.stringList(data, "order");
                        ArrayList<String> names = RemotePlatforms.stringList(data, "names");
                        if (!order.isEmpty()) Platforms.saveOrder(app, order);
                        for (Map.Entry<String, String> entry :
                                RemotePlatforms.parseLogos(data).entrySet()) {
                            TmdbKeys.saveLogo(app, entry.getKey(), entry.getValue());
                        }
                        preloadLogos(names);
                        saveSnapshot(names);
                        latestRev = data.optString("rev", "");
                        changed.onChanged();
                        // rev 变了就不必等原来的定时,立即排一次条目同步
                        if (!latestRev.isEmpty() && !latestRev.equals(syncedRev())) {
                            retryAt = 0;
                            scheduleEntriesSync(changed);
                        }
                    }
                });
            }
        });
    }

    private String syncedRev() {
        return app.getSharedPreferences("platform_remote", Context.MODE_PRIVATE)
                .getString("rev_" + user(), "");
    }

    void scheduleEntriesSync(final Changed changed) {
        // While a delayed check is pending, further calls are ignored, so a burst of triggers
        // collapses into a single check six seconds later.
        if (queued || user().isEmpty()) return;
        queued = true;
        ui.postDelayed(new Runnable() {
            @Override
            public void run() {
                queued = false;
                checkEntriesSync(changed);
            }
        }, 6_000L);
    }

    private void fireOneShot() {
        // The list is copied and cleared first, so a callback that calls refreshNow again is
        // registered for the next fetch rather than this loop.
        ArrayList<Changed> drain = new ArrayList<>(oneShot);
        oneShot.clear();
        for (Changed item : drain) {
            try {
                item.onChanged();
            } catch (Throwable ignored) {
                // 一个回调出错不影响其它回调
            }
        }
    }

    /**
     * 立即强制重新拉取完整条目,结束后回调 changed。
     */
    void refreshNow(final Changed changed) {
        if (user().isEmpty()) {
            changed.onChanged();
            return;
        }
        // The caller is notified through fireOneShot, which runs on both the success and the
        // no-content paths of the fetch; the callback passed below is therefore a no-op.
        oneShot.add(changed);
        retryAt = 0;
        // 清掉 active 标记,让下面的检查一定会重新拉取
        app.getSharedPreferences("platform_remote", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("active_" + user(), false)
                .apply();
        checkEntriesSync(new Changed() {
            @Override
            public void onChanged() {
            }
        });
    }

    private void checkEntriesSync(final Changed changed) {
        final String username = user();
        if (fetching || username.isEmpty()) return;
        long now = SystemClock.uptimeMillis();
        if (now < retryAt) return;
        final SharedPreferences prefs =
                app.getSharedPreferences("platform_remote", Context.MODE_PRIVATE);
        boolean active = prefs.getBoolean("active_" + username, false);
        long saved = prefs.getLong("last_" + username, 0);
        // 有 summary 的 rev 时只跟它比:对上说明本地就是最新;对不上再拉。
        // 没有 rev 时才退回 12h TTL。
        boolean fresh = !latestRev.isEmpty()
                ? active && latestRev.equals(syncedRev())
                : active && System.currentTimeMillis() - saved < 12 * 3_600_000L;
        if (fresh) return;
        fetching = true;
        // The store is resolved on the main thread before submitting, which may clear entries if
        // the account changed since the last call.
        final PlatformStore target = store();
        io.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject data = RemotePlatforms.fetch(app);
                final boolean hasContent = RemotePlatforms.hasContent(data);
                final List<PlatformEntry> replacement = hasContent
                        ? RemotePlatforms.parseEntries(data) : null;
                final Map<String, String> logos =
                        hasContent ? RemotePlatforms.parseLogos(data) : null;
                final ArrayList<String> order = hasContent ? RemotePlatforms.stringList(data, "order") : null;
                final String rev = hasContent ? data.optString("rev", "") : "";
                // 只有拿到内容才覆盖本地库
                if (hasContent) target.replaceAll(replacement);
                // The timestamp, flag and rev are written even on failure, so active becomes false
                // and an empty rev never matches the summary, forcing a later retry.
                prefs.edit()
                        .putLong("last_" + username, System.currentTimeMillis())
                        .putBoolean("active_" + username, hasContent)
                        .putString("rev_" + username, rev)
                        .apply();
                ui.post(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is cleared before the account check, so a fetch for a new
                        // account is not blocked by a stale one.
                        fetching = false;
                        // Como en syncSummary: las fichas de una cuenta no pasan a otra.
                        if (!username.equals(user())) return;
                        if (!hasContent) {
                            retryAt = SystemClock.uptimeMillis() + RETRY_MS;
                            fireOneShot();
                            return;
                        }
                        // A successful fetch replaces the whole map, so entries that the server no
                        // longer returns disappear.
                        entries.clear();
                        for (PlatformEntry entry : replacement) entries.put(entry.key, entry);
                        loaded = true;
                        if (order != null && !order.isEmpty()) Platforms.saveOrder(app, order);
                        for (Map.Entry<String, String> entry : logos.entrySet()) {
                            TmdbKeys.saveLogo(app, entry.getKey(), entry.getValue());
                        }
                        // The snapshot is only seeded from the entries when the summary has not
                        // already stored one for this user.
                        if (snapshot().isEmpty()) {
                            ArrayList<String> names = namesWithContent();
                            saveSnapshot(names);
                            preloadLogos(names);
                        }
                        runAfterLoad();
                        changed.onChanged();
                        fireOneShot();
                    }
                });
            }
        });
    }

    /**
     * Opening a store for a different account also drops the loaded entries, so one user's data is
     * never served to another.
     */
    private PlatformStore store() {
        String username = user();
        if (store == null || !username.equals(storeAccount)) {
            store = new PlatformStore(app, username);
            storeAccount = username;
            entries.clear();
            loaded = false;
        }
        return store;
    }

    void whenLoaded(final Runnable task) {
        if (loaded) {
            task.run();
            return;
        }
        // With no user, the task is neither run nor queued.
        if (user().isEmpty()) return;
        afterLoad.add(task);
        // Only the first waiting caller starts a disk load; later ones just join the queue that
        // runAfterLoad drains.
        if (loading) return;
        loading = true;
        final PlatformStore target = store();
        io.execute(new Runnable() {
            @Override
            public void run() {
                final Map<String, PlatformEntry> saved = target.loadAll();
                ui.post(new Runnable() {
                    @Override
                    public void run() {
                        loading = false;
                        for (Map.Entry<String, PlatformEntry> entry : saved.entrySet()) {
                            // Entries that a network fetch put in the map while the disk load was
                            // running take precedence over the older disk copies.
                            if (!entries.containsKey(entry.getKey())) {
                                entries.put(entry.getKey(), entry.getValue());
                            }
                        }
                        loaded = true;
                        runAfterLoad();
                    }
                });
            }
        });
    }

    private void runAfterLoad() {
        ArrayList<Runnable> drain = new ArrayList<>(afterLoad);
        afterLoad.clear();
        for (Runnable task : drain) {
            try {
                task.run();
            } catch (Throwable ignored) {
                // 一个任务炸了别拖累后面
            }
        }
    }

    /** 有条目的片源名,按用户排序。 */
    private ArrayList<String> namesWithContent() {
        HashSet<String> present = new HashSet<>();
        for (PlatformEntry entry : entries.values()) {
            for (String name : entry.platforms) present.add(name);
        }
        ArrayList<String> out = new ArrayList<>();
        // Iterating the saved order, not the set, keeps the user's order and leaves out names that
        // have no entries.
        for (String name : Platforms.order(app)) {
            if (present.contains(name)) out.add(name);
        }
        return out;
    }

    /**
     * Returns every flag, gate and cache to its starting state, so the next whenLoaded or sync
     * call starts from scratch for whichever user is signed in.
     */
    void reset() {
        entries.clear();
        loaded = false;
        loading = false;
        fetching = false;
        summaryDone = false;
        summaryFailed = false;
        summaryNextAt = 0;
        retryAt = 0;
        latestRev = "";
        store = null;
        storeAccount = "";
        afterLoad.clear();
        queued = false;
    }

    /**
     * 目录里属于指定片源的电影和剧集,各自按新近程度排序后交织成一个列表。
     */
    ArrayList<TvCatalog.Ref> titles(String platform, TvCatalog catalog) {
        ArrayList<TvCatalog.Ref> movies = new ArrayList<>();
        ArrayList<TvCatalog.Ref> shows = new ArrayList<>();
        final HashMap<JSONObject, Long> dates = new HashMap<>();
        collect(movies, dates, catalog, "movie", platform);
        collect(shows, dates, catalog, "series", platform);
        Comparator<TvCatalog.Ref> byDate = new Comparator<TvCatalog.Ref>() {
            @Override
            public int compare(TvCatalog.Ref a, TvCatalog.Ref b) {
                // Arguments are reversed, so larger recency values come first, for example 300
                // before 100.
                return Long.compare(dates.get(b.item), dates.get(a.item));
            }
        };
        Collections.sort(movies, byDate);
        Collections.sort(shows, byDate);
        return ListMix.weave(movies, shows);
    }

    private void collect(
            ArrayList<TvCatalog.Ref> out,
            Map<JSONObject, Long> dates,
            TvCatalog catalog,
            String category,
            String platform
    ) {
        JSONArray all = catalog.items(category);
        String idKey = TvCatalog.idField(category);
        // An item is kept only if its id is positive, its entry names the platform, and it is not
        // blocked; its recency is stored under the item object itself for the sort.
        for (int i = 0; i < all.length(); i++) {
            JSONObject item = all.optJSONObject(i);
            if (item == null) continue;
            int id = item.optInt(idKey);
            if (id <= 0) continue;
            PlatformEntry entry = entries.get(category + ":" + id);
            if (entry == null || !entry.has(platform)) continue;
            // 跳过被屏蔽的条目
            if (catalog.blocked(item, category)) continue;
            out.add(new TvCatalog.Ref(item, category));
            dates.put(item, TmdbLogic.recency(item));
        }
    }
}

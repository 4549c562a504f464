package com.caltevik.mobile;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Explorador de categorías + parrilla de pósters para la TV.
 *
 * Sidebar izquierdo con las categorías del tipo. Mover el foco a una categoría la aplica a la
 * derecha tras una pausa; OK la aplica al toque, y si está bloqueada pide el PIN.
 */
final class TvBrowse {
    private static final String FAVORITES = "__favorites__";
    private static final String CONTINUE = "__continue__";

    private final Activity activity;
    private final TvCatalog catalog;
    private final String kind;
    private final TvMainActivity.Host host;

    private final LinearLayout root;
    private final LinearLayout categoryColumn;
    private final FrameLayout right;
    private final ArrayList<TextView> rows = new ArrayList<TextView>();
    private final ArrayList<String> ids = new ArrayList<String>();
    private final Handler ui = new Handler(Looper.getMainLooper());
    private Runnable pending;
    private TvGrid grid;
    private String current = "\u0000";
    private TextView selectedRow;
    private boolean hasContinue;

    TvBrowse(Activity activity, TvCatalog catalog, String kind, TvMainActivity.Host host) {
        this.activity = activity;
        this.catalog = catalog;
        this.kind = kind;
        this.host = host;

        root = new LinearLayout(activity);

        ScrollView sv = new ScrollView(activity);
        sv.setVerticalScrollBarEnabled(false);
        categoryColumn = new LinearLayout(activity);
        categoryColumn.setOrientation(LinearLayout.VERTICAL);
        categoryColumn.setPadding(0, 0, TvUi.dp(activity, 8), TvUi.dp(activity, 40));
        sv.addView(categoryColumn, new FrameLayout.LayoutParams(-1, -2));
        root.addView(sv, TvUi.lp(TvUi.dp(activity, 230), -1, 0, 0, TvUi.dp(activity, 10), 0));

        right = new FrameLayout(activity);
        root.addView(right, new LinearLayout.LayoutParams(0, -1, 1));

        buildCategories();
        // En vivo arranca en "Todos"; el resto en "Continuar viendo" si hay, si no en "Recién agregadas".
        select((kind.equals("live")) ? "" : hasContinue ? CONTINUE : "__recent__", false);
    }

    View view() { return root; }

    /** true si la vista está en la columna de categorías. */
    boolean inSidebar(View v) {
        ViewParent p = v.getParent();
        while (p != null) {
            if (p == categoryColumn) return true;
            p = p.getParent();
        }
        return false;
    }

    private void buildCategories() {
        if (kind.equals("live")) add("★  Favoritos", FAVORITES);
        else {
            // "Continuar" solo si hay algo por continuar al armar el menú.
            hasContinue = !catalog.continueWatching(kind, 1).isEmpty();
            if (hasContinue) add("▶  Continuar viendo", CONTINUE);
            add("★  Favoritos", FAVORITES);
            add("Recién agregadas", "__recent__");
        }
        add(kind.equals("live") ? "Todos los canales" : "Todo", "");
        JSONArray reales = catalog.shownCategories(kind);
        for (int i = 0; i < reales.length(); i++) {
            JSONObject c = reales.optJSONObject(i);
            if (c == null) continue;
            String id = c.optString("category_id", "");
            if (id.isEmpty()) continue;
            String name = c.optString("category_name", "Categoría");
            if (catalog.categoryLocked(kind, id)) name = "🔒  " + name;
            add(name, id);
        }
    }

    private void add(String name, final String id) {
        TextView row = TvUi.listRow(activity, name, 17);
        categoryColumn.addView(row, TvUi.lp(-1, -2, 0, 0, 0, TvUi.dp(activity, 3)));
        rows.add(row);
        ids.add(id);
        row.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                if (pending != null) { ui.removeCallbacks(pending); pending = null; }
                if (hasFocus && !id.equals(current) && !catalog.categoryLocked(kind, id)) {
                    // Pausa para no recargar la grilla al pasar de largo.
                    pending = new Runnable() {
                        @Override public void run() {
                            pending = null;
                            select(id, false);
                        }
                    };
                    ui.postDelayed(pending, 450);
                }
            }
        });
        row.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (pending != null) { ui.removeCallbacks(pending); pending = null; }
                if (catalog.categoryLocked(kind, id)) {
                    host.askPin(new Runnable() {
                        @Override public void run() {
                            catalog.unlocked.add(kind + ":" + id);
                            select(id, true);
                        }
                    });
                } else {
                    select(id, true);
                }
            }
        });
    }

    /** Activa una fila: resalta, arma la grilla y (opcional) mueve ahí el foco. */
    private void select(String id, boolean moveFocus) {
        current = id;
        for (int i = 0; i < rows.size(); i++) {
            boolean active = ids.get(i).equals(id);
            TextView r = rows.get(i);
            r.setTextColor(active ? TvUi.ACCENT : TvUi.TEXT);
            r.setTypeface(active ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            if (active) selectedRow = r;
        }
        ArrayList<TvCatalog.Ref> data = collect(id);
        right.removeAllViews();
        grid = new TvGrid(activity, host, 240);
        if (id.equals(CONTINUE)) grid.showProgress(catalog.viewing());
        String label = titleOf(id);
        String title = label + (data.isEmpty() ? "" : "  ·  " + data.size());
        if (data.isEmpty()) {
            LinearLayout box = new LinearLayout(activity);
            box.setOrientation(LinearLayout.VERTICAL);
            box.addView(TvUi.text(activity, titleOf(id), 20, 0xFFFFFFFF, true));
            String msg;
            if (id.equals(FAVORITES)) msg = kind.equals("live")
                    ? "Mantén pulsado OK sobre un canal para añadirlo a favoritos."
                    : "Aún no tienes favoritos aquí. Usa la estrella de la ficha, o mantén pulsado OK sobre un póster.";
            else if (id.equals(CONTINUE)) msg = "No hay nada por continuar: lo que empieces a ver aparecerá aquí.";
            else msg = "No hay contenido en esta categoría.";
            box.addView(TvUi.text(activity, msg, 16, TvUi.MUTED, false),
                    TvUi.lp(-2, -2, 0, TvUi.dp(activity, 8), 0, 0));
            right.addView(box);
            return;
        }
        right.addView(grid.build(data, title), new FrameLayout.LayoutParams(-1, -1));
        if (moveFocus) grid.focusFirst();
    }

    /** Título de la vista: el texto de su fila sin el icono del menú lateral. */
    private String titleOf(String id) {
        for (int i = 0; i < ids.size(); i++)
            if (ids.get(i).equals(id)) {
                String n = rows.get(i).getText().toString();
                if (n.startsWith("★  ") || n.startsWith("🔒  ") || n.startsWith("▶  ")) return n.substring(n.indexOf(' ') + 2);
                return n;
            }
        return "";
    }

    /** Datos de la vista elegida. */
    private ArrayList<TvCatalog.Ref> collect(String id) {
        ArrayList<TvCatalog.Ref> out = new ArrayList<TvCatalog.Ref>();
        if (id.equals(CONTINUE)) out.addAll(catalog.continueWatching(kind, 60));
        else if (id.equals(FAVORITES)) {
            JSONArray favs = catalog.viewing().favorites();
            for (int i = 0; i < favs.length(); i++) {
                JSONObject e = favs.optJSONObject(i);
                if (e == null || !kind.equals(e.optString("kind"))) continue;
                JSONObject it = e.optJSONObject("item");
                if (it != null && !catalog.blocked(it, kind)) out.add(new TvCatalog.Ref(it, kind));
            }
        } else {
            JSONArray items = catalog.items(kind);
            // "Recién agregadas" deja fuera lo adulto (por nombre o por categoría) y se corta en 200.
            boolean esRecent = id.equals("__recent__");
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.optJSONObject(i);
                if (it == null) continue;
                // Recién agregadas: de todo el catálogo; el resto, por categoría.
                if (!esRecent && !id.isEmpty() && !id.equals(it.optString("category_id"))) continue;
                if (catalog.blocked(it, kind)) continue;
                if (esRecent && (SearchIndex.adultLabel(it.optString("name", ""))
                        || catalog.adultCategory(kind, it.optString("category_id", "")))) continue;
                out.add(new TvCatalog.Ref(it, kind));
                if (esRecent && out.size() >= 200) break;
            }
        }
        return out;
    }

}

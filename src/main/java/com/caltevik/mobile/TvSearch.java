/*
 * Builds a catalog search page with a text field, kind chips for movies, series and channels, mode
 * chips for name, year and actor, and a results frame below them. Typing schedules a delayed
 * search on the main-thread Handler. The search takes a snapshot of the current kind, mode, items
 * and filter sets, looks them up on a single-thread executor and posts the hits back to the UI
 * thread, where show renders a grid. Actor searches first run ActorSearch on a second executor and
 * pass its keys and problem through an ActorBox. A token counter drops the results of any search
 * that a newer one has replaced.
 */
package com.caltevik.mobile;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Página de búsqueda sobre el catálogo: por nombre, año o actor, con filtro de Niños y PIN. */
final class TvSearch {
    private final Activity activity;
    private final TvCatalog catalog;
    private final TvMainActivity.Host host;
    private final LinearLayout root;
    private final EditText field;
    private final FrameLayout results;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Index builds and lookups run only on this executor, one at a time, so the cached movieIndex,
     * seriesIndex and liveIndex fields are only touched from this thread.
     */
    private final ExecutorService searchIo = Executors.newSingleThreadExecutor();
    /**
     * The actor lookup runs on its own executor, so a slow actor query does not hold up name or
     * year lookups queued on searchIo.
     */
    private final ExecutorService actorIo = Executors.newSingleThreadExecutor();
    private final ArrayList<TextView> kindChips = new ArrayList<>();
    private final ArrayList<TextView> modeChips = new ArrayList<>();
    /**
     * Each call to search increments this and captures the new value. Results are shown only if
     * the captured value still equals it, so only the latest search is painted.
     */
    private int token;
    private SearchIndex movieIndex;
    private SearchIndex seriesIndex;
    private SearchIndex liveIndex;
    private String kind = "movie";
    private String mode = "name";
    /**
     * Holds the delayed search that has not run yet, so schedule can cancel it before posting a
     * new one.
     */
    private Runnable pending;

    TvSearch(Activity activity, TvCatalog catalog, TvMainActivity.Host host) {
        this.activity = activity;
        this.catalog = catalog;
        this.host = host;
        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout top = new LinearLayout(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        field = new EditText(activity);
        field.setHint("Escribe para buscar…");
        field.setSingleLine(true);
        field.setTextColor(0xFFFFFFFF);
        field.setHintTextColor(TvUi.MUTED);
        field.setTextSize(19);
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        field.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        field.setPadding(TvUi.dp(activity, 18), 0, TvUi.dp(activity, 18), 0);
        field.setBackground(TvUi.focusBackground(activity, TvUi.CARD, 14));
        top.addView(field, TvUi.lp(TvUi.dp(activity, 300), TvUi.dp(activity, 54), 0, 0, TvUi.dp(activity, 12), 0));
        TextView voice = TvUi.button(activity, "Buscar por voz", false);
        top.addView(voice, TvUi.lp(-2, TvUi.dp(activity, 54), 0, 0, TvUi.dp(activity, 16), 0));
        voice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startVoice();
            }
        });
        String[] kindLabels = {"Películas", "Series", "Canales"};
        String[] kindValues = {"movie", "series", "live"};
        addChips(top, kindChips, kindLabels, kindValues, true);
        root.addView(top, TvUi.lp(-1, -2, 0, 0, 0, TvUi.dp(activity, 8)));

        LinearLayout modes = new LinearLayout(activity);
        modes.setGravity(Gravity.CENTER_VERTICAL);
        modes.addView(TvUi.text(activity, "Buscar por:", 15, TvUi.MUTED, false),
                TvUi.lp(-2, -2, TvUi.dp(activity, 4), 0, TvUi.dp(activity, 12), 0));
        String[] modeLabels = {"Nombre", "Año", "Actor"};
        String[] modeValues = {"name", "year", "actor"};
        addChips(modes, modeChips, modeLabels, modeValues, false);
        root.addView(modes, TvUi.lp(-1, -2, 0, 0, 0, TvUi.dp(activity, 10)));

        results = new FrameLayout(activity);
        root.addView(results, new LinearLayout.LayoutParams(-1, 0, 1));

        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int a, int b, int c) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int a, int b, int c) {
                schedule();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        paintChips();
        showHint();
    }

    View view() {
        return root;
    }

    /** Inicia el dictado por voz; el texto reconocido se usa como consulta. */
    void startVoice() {
        TvVoice voice = host.voice();
        if (voice == null) {
            return;
        }
        voice.start(new TvVoice.Callback() {
            @Override
            public void onText(String text) {
                applyVoice(text);
            }

            @Override
            public void onProblem(String message) {
                host.toast(message);
            }
        });
    }

    private void applyVoice(String spoken) {
        VoiceQuery parsed = VoiceQuery.parse(spoken);
        if (parsed.query.isEmpty()) {
            host.toast("No te entendí: «" + spoken
                    + "». Di, por ejemplo, «Avatar» o «películas de Tom Hanks».");
            return;
        }
        if (parsed.kind != null) {
            kind = parsed.kind;
        }
        // Con un actor en vivo (canales) no hay búsqueda de actor: se cae a Nombre.
        mode = (parsed.mode.equals("name") || !kind.equals("live")) ? parsed.mode : "name";
        // Varias palabras pueden ser un título o un actor: si no hay títulos se prueba como actor.
        voiceFallbackPending = mode.equals("name") && !kind.equals("live")
                && parsed.query.trim().split("\\s+").length >= 2;
        // The chips are repainted before setText, because setText fires onTextChanged and
        // schedule. The delayed search then reads the kind and mode chosen here.
        paintChips();
        host.toast("Buscando «" + parsed.query + "»");
        // Setting the text sends the spoken query through the same delayed path as typing, instead
        // of calling search directly.
        field.setText(parsed.query);
        field.setSelection(field.getText().length());
    }

    /**
     * Set only by applyVoice and cleared at the start of every show, so only the first result
     * after a voice query can trigger the actor retry. For example, "Tom Hanks" has two words and
     * sets it, while "Avatar" has one and does not.
     */
    private boolean voiceFallbackPending;

    /**
     * Each chip stores its value as its tag, which paintChips compares with kind or mode. Picking
     * the live kind forces the name mode. A click searches at once, with no delay.
     */
    private void addChips(LinearLayout parent, final ArrayList<TextView> list, String[] labels, final String[] values, final boolean forKind) {
        for (int i = 0; i < labels.length; i++) {
            final String value = values[i];
            TextView chip = TvUi.chip(activity, labels[i], false);
            chip.setTag(value);
            list.add(chip);
            parent.addView(chip, TvUi.lp(-2, -2, 0, 0, TvUi.dp(activity, 10), 0));
            chip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (forKind) {
                        kind = value;
                        if (kind.equals("live")) {
                            mode = "name";
                        }
                    } else {
                        mode = value;
                    }
                    paintChips();
                    search();
                }
            });
        }
    }

    /**
     * When kind is live, every mode chip except name is dimmed to 0.35, disabled and made
     * unfocusable. This matches search, which never runs an actor lookup for live.
     */
    private void paintChips() {
        for (TextView chip : kindChips) {
            style(chip, chip.getTag().equals(kind));
        }
        boolean live = kind.equals("live");
        for (TextView chip : modeChips) {
            boolean disabled = live && !chip.getTag().equals("name");
            style(chip, chip.getTag().equals(mode));
            chip.setAlpha(disabled ? 0.35f : 1f);
            chip.setEnabled(!disabled);
            chip.setFocusable(!disabled);
        }
    }

    private void style(TextView chip, boolean selected) {
        chip.setBackground(TvUi.focusBackground(activity, selected ? TvUi.ACCENT : TvUi.CARD, 22));
        chip.setTextColor(selected ? 0xFF06171B : TvUi.TEXT);
    }

    private void showHint() {
        results.removeAllViews();
        String hint = mode.equals("year")
                ? "Escribe un año, por ejemplo 2010."
                : mode.equals("actor")
                ? "Escribe el nombre de un actor (necesita conexión). Nombre y apellido en cualquier orden."
                : "Pulsa OK en el recuadro para escribir con el teclado.";
        results.addView(TvUi.text(activity, hint, 16, TvUi.MUTED, false));
    }

    /**
     * Each text change cancels the earlier pending run, so a search happens only after typing
     * pauses. The pause is 450 ms in actor mode and 250 ms otherwise. For example, three
     * keystrokes 100 ms apart produce one search, 250 ms after the last key.
     */
    private void schedule() {
        if (pending != null) {
            ui.removeCallbacks(pending);
        }
        pending = new Runnable() {
            @Override
            public void run() {
                pending = null;
                search();
            }
        };
        ui.postDelayed(pending, mode.equals("actor") ? 450 : 250);
    }

    private void search() {
        // The token is incremented before the empty check, so clearing the field also cancels any
        // search already in flight.
        final int mine = ++token;
        final String text = field.getText().toString().trim();
        if (text.isEmpty()) {
            showHint();
            return;
        }
        // Kind, mode, items, the PIN and kids flags, the category sets and a copy of
        // catalog.unlocked are captured here on the UI thread. The background runnable then uses
        // these values rather than fields that later clicks may change.
        final String kindNow = kind;
        final String modeNow = mode;
        final JSONArray items = catalog.items(kindNow);
        final boolean pin = catalog.viewing().hasPin();
        final boolean kids = catalog.app != null && Profiles.kids(catalog.app);
        final HashSet<String> kidsCats = kids ? catalog.kidsCategoryIds(kindNow) : null;
        final HashSet<String> adult = new HashSet<String>();
        // With a PIN set, this collects the ids of shown categories whose names adultLabel flags
        // as adult. The pin blocker below uses them.
        if (pin) {
            JSONArray cats = catalog.shownCategories(kindNow);
            for (int i = 0; i < cats.length(); i++) {
                JSONObject cat = cats.optJSONObject(i);
                if (cat != null && SearchIndex.adultLabel(cat.optString("category_name", ""))) {
                    adult.add(cat.optString("category_id"));
                }
            }
        }
        final HashSet<String> unlocked = new HashSet<String>(catalog.unlocked);
        // An actor lookup is made only for movies and series. Live channels in actor mode fall
        // through to a plain index search.
        final boolean actor = modeNow.equals("actor") && !kindNow.equals("live");
        final ActorBox box = new ActorBox();

        final Runnable next = new Runnable() {
            @Override
            public void run() {
                int[] found;
                try {
                    SearchIndex idx = indexFor(kindNow, items);
                    SearchIndex.Blocker blocker = null;
                    // In kids mode, an item is blocked if its name is flagged adult or its
                    // category is not a kids category. One exception applies: a live channel
                    // outside the kids categories is still allowed when KidsFilter is not
                    // configured and its kidsName flag is set.
                    if (kids) {
                        final HashSet<String> allowed = kidsCats;
                        blocker = new SearchIndex.Blocker() {
                            @Override
                            public boolean blocked(int pos, String categoryId) {
                                return idx.adultName[pos] || (!allowed.contains(categoryId)
                                        && (!kindNow.equals("live") || KidsFilter.configured() || !idx.kidsName[pos]));
                            }
                        };
                    } else if (pin) {
                        blocker = new SearchIndex.Blocker() {
                            @Override
                            public boolean blocked(int pos, String categoryId) {
                                return (adult.contains(categoryId) || idx.adultName[pos])
                                        && !unlocked.contains(kindNow + ":" + categoryId);
                            }
                        };
                    }
                    // box.keys is still null unless the actor step ran before this runnable.
                    found = idx.find(kindNow, modeNow, text, "", false, 200, blocker, box.keys);
                } catch (Throwable error) {
                    // Any failure while building the index or searching gives an empty result.
                    // show then treats it like a search with no hits.
                    found = new int[0];
                }
                // The token is checked here and again on the UI thread, because a newer search can
                // start between the two checks.
                if (mine != token) {
                    return;
                }
                final int[] result = found;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mine == token) {
                            show(kindNow, items, result, box.problem);
                        }
                    }
                });
            }
        };
        try {
            // Actor searches are chained: the network query runs on actorIo, fills the box, then
            // queues next on searchIo. The box fields are written before execute, so next sees
            // them.
            if (!actor) {
                searchIo.execute(next);
            } else {
                actorIo.execute(new Runnable() {
                    @Override
                    public void run() {
                        ActorSearch.Result res = ActorSearch.query(activity.getApplicationContext(), kindNow, text);
                        if (mine != token) {
                            return;
                        }
                        box.keys = res.keys;
                        box.problem = res.ok ? null : res.problem;
                        searchIo.execute(next);
                    }
                });
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * The index for a kind is rebuilt when the catalog returns a different JSONArray instance,
     * because the check compares references. A reloaded catalog list therefore gets a fresh index.
     */
    private SearchIndex indexFor(String kind, JSONArray items) {
        SearchIndex index = kind.equals("movie") ? movieIndex : kind.equals("series") ? seriesIndex : liveIndex;
        if (index == null || index.source != items) {
            index = SearchIndex.build(items, kind);
            if (kind.equals("movie")) {
                movieIndex = index;
            } else if (kind.equals("series")) {
                seriesIndex = index;
            } else {
                liveIndex = index;
            }
        }
        return index;
    }

    /**
     * show is called on the UI thread only when mine still equals token. The voice flag is
     * consumed first. If a voice name search for movies or series found nothing and reported no
     * problem, mode switches to actor and search runs again with a new token.
     */
    private void show(String kind, JSONArray items, int[] positions, String problem) {
        boolean wasFallback = voiceFallbackPending;
        voiceFallbackPending = false;
        if (wasFallback && problem == null && positions.length == 0
                && mode.equals("name") && !kind.equals("live")) {
            mode = "actor";
            paintChips();
            host.toast("Sin títulos con ese nombre: probando como actor…");
            search();
            return;
        }
        results.removeAllViews();
        if (problem != null) {
            results.addView(TvUi.text(activity, problem, 16, TvUi.DANGER, false));
            return;
        }
        if (positions.length == 0) {
            // An empty actor result with fewer than 3 characters typed, such as "to", gets a
            // prompt for more letters instead of a no-results message.
            boolean shortActor = mode.equals("actor") && field.getText().toString().trim().length() < 3;
            results.addView(TvUi.text(activity, shortActor
                    ? "Escribe al menos 3 letras del nombre del actor." : "No se encontraron resultados.",
                    16, TvUi.MUTED, false));
            return;
        }
        // Positions whose item is not a JSON object are skipped. The label still counts every
        // position: 1 gives "1 resultado" and 5 gives "5 resultados".
        ArrayList<TvCatalog.Ref> refs = new ArrayList<TvCatalog.Ref>();
        for (int position : positions) {
            JSONObject item = items.optJSONObject(position);
            if (item != null) {
                refs.add(new TvCatalog.Ref(item, kind));
            }
        }
        TvGrid grid = new TvGrid(activity, host, 0);
        results.addView(grid.build(refs, positions.length + (positions.length == 1 ? " resultado" : " resultados")),
                new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * Mutable holder shared by the actor step and the index step of one search. For non-actor
     * searches both fields stay null.
     */
    private static final class ActorBox {
        Set<String> keys;
        String problem;
    }
}

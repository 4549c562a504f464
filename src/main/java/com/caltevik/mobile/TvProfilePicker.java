/*
 * Shows a full-screen "who is watching" profile chooser built for a TV remote, and keeps at most
 * one of them in the static open State. show builds the layout and calls render, which rebuilds
 * the tile row from Profiles.list and decides which tile gets focus. A tile click goes through
 * unlock for the PIN check, then either activates the profile and calls finish, or opens edit
 * while in manage mode. The editor's save and delete actions call render again, and finish runs
 * onChosen at most once per chooser.
 */
package com.caltevik.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * "¿Quién está viendo?" a pantalla completa con manejo de control remoto.
 *
 * Flujo:
 *  · modo normal  → OK sobre un perfil lo activa y cierra el selector.
 *  · modo administrar → OK sobre un perfil lo edita; "agregar" crea uno.
 */
final class TvProfilePicker {
  private TvProfilePicker() {}

  // Estado del selector abierto (uno a la vez).
  private static State open;

  /**
   * Holds the views and flags of one chooser; every listener captures its own State instance, so
   * it keeps acting on that chooser even after the static open field changes.
   */
  private static final class State {
    Dialog dialog;
    Activity activity;
    LinearLayout row;
    TextView title;
    TextView subtitle;
    CharSequence intro; // subtitulo de elegir, que vuelve al salir de administrar
    TextView manage;
    /**
     * Toggled by the manage chip; it decides the title, the subtitle, the tile overlays and
     * whether a tile click edits or activates.
     */
    boolean managing;
    /**
     * Set by finish so that onChosen runs only once, even if a cancel and a tile click both reach
     * finish.
     */
    boolean chosen;
    Runnable onChosen;
    /**
     * Id of the tile to refocus on the next render; empty means fall back to the active profile.
     * It starts as "" rather than null because render calls isEmpty on it.
     */
    String focusId = "";
  }

  /** Hay un selector abierto ahora mismo. */
  static boolean isOpen() {
    // Also checks isShowing, so a dialog that was dismissed but whose dismiss listener has not yet
    // cleared open counts as closed.
    return open != null && open.dialog.isShowing();
  }

  /** Vuelve a cargar los perfiles guardados sin cerrar el selector. */
  static void refresh() {
    if (isOpen()) render(open);
  }

  /** Círculo de color de un avatar, con el tamaño dado en dp. */
  static View avatarView(Activity act, int id, int sizeDp) {
    // The size is converted from dp, and FrameLayout params are used because the avatar always
    // goes into a FrameLayout (tile face, editor preview or grid cell).
    View circle = new View(act);
    circle.setBackground(ProfileAvatar.of(id));
    circle.setLayoutParams(new FrameLayout.LayoutParams(
        TvUi.dp(act, sizeDp), TvUi.dp(act, sizeDp)));
    return circle;
  }

  /** Igual que show(..., false): el selector se puede cerrar con Atrás. */
  static void show(Activity act, boolean explain, Runnable onChosen) {
    show(act, explain, onChosen, false);
  }

  /** Abre el selector a pantalla completa.
   *  @param explain     muestra el subtítulo que explica para qué sirven los perfiles.
   *  @param onChosen    se llama al terminar (un perfil elegido, o cerrado sin
   *                     elegir) para que la app continúe.
   *  @param pickRequired el selector no se puede cerrar con Atrás sin elegir. */
  static void show(Activity act, boolean explain, Runnable onChosen, boolean pickRequired) {
    // A second call while one chooser is showing returns at once, so its onChosen is never run.
    if (isOpen()) return; // ya hay uno abierto: no apilamos
    State st = new State();
    st.activity = act;
    st.onChosen = onChosen;
    Dialog dialog = new Dialog(act, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    st.dialog = dialog;
    // open is set before the dialog is shown; the dismiss listener below clears it again.
    open = st;

    FrameLayout root = new FrameLayout(act);
    root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        new int[]{0xFF23263A, TvUi.BG, 0xFF10111A}));

    LinearLayout col = new LinearLayout(act);
    col.setOrientation(LinearLayout.VERTICAL);
    col.setGravity(Gravity.CENTER);
    // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, here and in the other layout params.
    root.addView(col, new FrameLayout.LayoutParams(-1, -1));

    st.title = TvUi.text(act, "¿Quién está viendo?", 38, TvUi.TEXT, true);
    st.title.setGravity(Gravity.CENTER);
    col.addView(st.title, new LinearLayout.LayoutParams(-2, -2));

    st.subtitle = TvUi.text(act, explain
        ? "Cada perfil guarda sus propios favoritos y su historial. Crea uno para cada persona que usa esta cuenta."
        : "Elige un perfil para ver tus favoritos y tu historial", 17, TvUi.MUTED, false);
    st.subtitle.setGravity(Gravity.CENTER);
    // Keeps whichever subtitle explain picked, so render can restore it when manage mode is left.
    st.intro = st.subtitle.getText();
    col.addView(st.subtitle, TvUi.lp(-2, -2, 0, TvUi.dp(act, 10), 0, 0));

    HorizontalScrollView scroll = new HorizontalScrollView(act);
    scroll.setHorizontalScrollBarEnabled(false);
    // With fillViewport the row is at least as wide as the screen, so Gravity.CENTER centres a
    // short list of tiles instead of pinning them to the left.
    scroll.setFillViewport(true);
    st.row = new LinearLayout(act);
    st.row.setGravity(Gravity.CENTER);
    st.row.setPadding(TvUi.dp(act, 30), TvUi.dp(act, 32), TvUi.dp(act, 30), TvUi.dp(act, 32));
    // Las tarjetas enfocadas se agrandan: sin recorte para que se dibujen
    // sobre los bordes en vez de quedar cortadas.
    st.row.setClipChildren(false);
    scroll.setClipToPadding(false);
    col.setClipChildren(false);
    scroll.addView(st.row, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
    col.addView(scroll, TvUi.lp(-1, -2, 0, TvUi.dp(act, 34), 0, TvUi.dp(act, 12)));

    st.manage = TvUi.chip(act, "Administrar perfiles", false);
    col.addView(st.manage, TvUi.lp(-2, -2, 0, TvUi.dp(act, 18), 0, 0));
    // Only flips the mode and rebuilds; focusId is untouched, so the last clicked tile (or the
    // active one) keeps focus.
    st.manage.setOnClickListener(v -> { st.managing = !st.managing; render(st); });

    dialog.setContentView(root);
    // With pickRequired the Back key cannot cancel, so only activating a tile reaches finish.
    dialog.setCancelable(!pickRequired);
    // Back cancels through finish, so onChosen still runs when the chooser closes without a pick.
    dialog.setOnCancelListener(d -> finish(st));
    // Clears open only if it still points to this chooser, so a late dismiss cannot wipe out the
    // state of a newer one.
    dialog.setOnDismissListener(d -> { if (open == st) open = null; });
    render(st);
    dialog.show();
  }

  private static void finish(State st) {
    if (st.chosen) return;
    st.chosen = true;
    // The isShowing check avoids dismissing twice when finish is reached from the cancel listener.
    if (st.dialog.isShowing()) st.dialog.dismiss();
    if (st.onChosen != null) st.onChosen.run();
  }

  private static void render(State st) {
    Activity act = st.activity;
    // Every render recreates all tiles, which drops focus, so the loop below works out which new
    // tile should take it.
    st.row.removeAllViews();
    st.title.setText(st.managing ? "Administrar perfiles" : "¿Quién está viendo?");
    if (st.managing) {
      st.subtitle.setText("Elige un perfil para cambiar su nombre, su avatar o el modo niños");
    } else {
      st.subtitle.setText(st.intro);
    }
    TvUi.chipStyle(st.manage, st.managing);
    st.manage.setText(st.managing ? "Listo" : "Administrar perfiles");

    JSONArray list = Profiles.list(act);
    String active = Profiles.activeId(act);
    View toFocus = null;
    for (int i = 0; i < list.length(); i++) {
      JSONObject p = list.optJSONObject(i);
      // Entries that are not JSON objects are skipped rather than drawn as empty tiles.
      if (p == null) continue;
      View tile = tile(st, p, p.optString("id").equals(active));
      st.row.addView(tile, TvUi.lp(-2, -2, TvUi.dp(act, 12), 0, TvUi.dp(act, 12), 0));
      // The target is focusId when set, otherwise the active id. For example, with focusId "" and
      // active "b", tile b gets focus; with focusId "c", tile c does.
      if (p.optString("id").equals(st.focusId.isEmpty() ? active : st.focusId)) toFocus = tile;
    }
    // The add tile appears only while ProfileLogic.canAdd allows it, so at the limit the row holds
    // just profiles.
    if (ProfileLogic.canAdd(list)) {
      st.row.addView(addTile(st), TvUi.lp(-2, -2, TvUi.dp(act, 12), 0, TvUi.dp(act, 12), 0));
    }
    // If no id matched, focus goes to the first child, which is the add tile when no profiles are
    // listed.
    if (toFocus == null && st.row.getChildCount() > 0) toFocus = st.row.getChildAt(0);
    if (toFocus != null) toFocus.requestFocus();
  }

  private static View tile(State st, JSONObject p, boolean active) {
    Activity act = st.activity;
    LinearLayout cardCol = new LinearLayout(act);
    cardCol.setOrientation(LinearLayout.VERTICAL);
    cardCol.setGravity(Gravity.CENTER_HORIZONTAL);
    cardCol.setPadding(TvUi.dp(act, 14), TvUi.dp(act, 14), TvUi.dp(act, 14), TvUi.dp(act, 12));

    FrameLayout face = new FrameLayout(act);
    View badge = avatarView(act, p.optInt("avatar"), 132);
    // In manage mode the avatar is dimmed and covered by a pen glyph; the check mark for the
    // active profile is shown only outside manage mode.
    badge.setAlpha(st.managing ? 0.5f : 1f);
    face.addView(badge);
    if (st.managing) {
      TextView pen = TvUi.text(act, "✎", 36, 0xFFFFFFFF, true);
      pen.setGravity(Gravity.CENTER);
      face.addView(pen, new FrameLayout.LayoutParams(-1, -1));
    } else if (active) {
      TextView check = TvUi.text(act, "✓", 18, 0xFF06171B, true);
      check.setGravity(Gravity.CENTER);
      GradientDrawable dot = new GradientDrawable();
      dot.setShape(GradientDrawable.OVAL);
      dot.setColor(TvUi.ACCENT);
      check.setBackground(dot);
      face.addView(check, new FrameLayout.LayoutParams(TvUi.dp(act, 30), TvUi.dp(act, 30), Gravity.BOTTOM | Gravity.END));
    }
    cardCol.addView(face, new LinearLayout.LayoutParams(TvUi.dp(act, 132), TvUi.dp(act, 132)));

    // The last argument is the active flag, so the active profile's name is styled differently
    // from the others.
    TextView name = TvUi.text(act, p.optString("name"), 22, TvUi.TEXT, active);
    name.setSingleLine(true);
    name.setEllipsize(TextUtils.TruncateAt.END);
    name.setGravity(Gravity.CENTER);
    cardCol.addView(name, TvUi.lp(TvUi.dp(act, 140), -2, 0, TvUi.dp(act, 10), 0, 0));

    // Si el propio nombre del perfil ya dice "niño", una etiqueta debajo que
    // repite la palabra no aporta nada. Solo la mostramos cuando el perfil se
    // llama de otra forma.
    if (p.optBoolean("kids")
        && !KidsFilter.fold(p.optString("name")).contains("nino")) {
      TextView kid = TvUi.text(act, "NIÑOS", 13, 0xFF06171B, true);
      kid.setGravity(Gravity.CENTER);
      kid.setPadding(TvUi.dp(act, 10), TvUi.dp(act, 2), TvUi.dp(act, 10), TvUi.dp(act, 2));
      GradientDrawable pill = new GradientDrawable();
      pill.setColor(TvUi.ACCENT);
      pill.setCornerRadius(TvUi.dp(act, 10));
      kid.setBackground(pill);
      cardCol.addView(kid, TvUi.lp(-2, -2, 0, TvUi.dp(act, 4), 0, 0));
    }

    FrameLayout card = TvUi.ringCard(act, cardCol,
        new FrameLayout.LayoutParams(-2, -2), 0, 20, TvUi.ACCENT);
    // Makes the card reachable with the remote; the clipping settings in show let it grow past its
    // bounds when focused.
    TvUi.focusable(card, 1.05f);
    card.setOnClickListener(v -> {
      // focusId is recorded before any PIN prompt, so the render after an edit, or after closing
      // the editor, returns focus to this tile.
      st.focusId = p.optString("id");
      // Con PIN hay que pedirlo antes de editar o activar el perfil.
      unlock(st, p, () -> {
        if (st.managing) {
          edit(st, p);
        } else {
          // The profile is made active and synced before finish, so onChosen sees the new active
          // profile.
          Profiles.setActive(act, p.optString("id"));
          ProfileSync.sync(act);
          finish(st);
        }
      });
    });
    return card;
  }

  /** Pide el PIN del perfil si tiene uno y luego sigue con ok. Si se opta por
   *  restablecerlo, el PIN se quita y también se sigue. */
  private static void unlock(State st, JSONObject p, Runnable ok) {
    Activity act = st.activity;
    String id = p.optString("id");
    // A profile without a PIN continues synchronously, with no prompt shown.
    if (!Profiles.hasPin(act, id)) { ok.run(); return; }
    // The typed PIN is checked through Profiles.verifyPin; on success the accepted value is
    // ignored and only ok runs.
    PinPrompt.askPin(act, "profile:" + id, "Perfil protegido",
        "Escribe el PIN de «" + p.optString("name") + "» para continuar.",
        typed -> Profiles.verifyPin(act, id, typed),
        acceptedPin -> ok.run(),
        () -> {
          Profiles.setPin(act, id, null);
          Toast.makeText(act, "PIN quitado. Puedes poner uno nuevo al editar el perfil.",
              Toast.LENGTH_LONG).show();
          ok.run();
        });
  }

  private static View addTile(State st) {
    Activity act = st.activity;
    LinearLayout cardCol = new LinearLayout(act);
    cardCol.setOrientation(LinearLayout.VERTICAL);
    cardCol.setGravity(Gravity.CENTER_HORIZONTAL);
    cardCol.setPadding(TvUi.dp(act, 14), TvUi.dp(act, 14), TvUi.dp(act, 14), TvUi.dp(act, 12));

    TextView plus = TvUi.text(act, "+", 60, TvUi.MUTED, false);
    plus.setGravity(Gravity.CENTER);
    GradientDrawable disc = new GradientDrawable();
    disc.setColor(0x14FFFFFF);
    disc.setCornerRadius(TvUi.dp(act, 29));
    disc.setStroke(TvUi.dp(act, 2), 0xFF5A6178, TvUi.dp(act, 7), TvUi.dp(act, 6));
    plus.setBackground(disc);
    cardCol.addView(plus, new LinearLayout.LayoutParams(TvUi.dp(act, 132), TvUi.dp(act, 132)));

    TextView label = TvUi.text(act, "Agregar perfil", 21, TvUi.MUTED, false);
    label.setGravity(Gravity.CENTER);
    label.setSingleLine(true);
    cardCol.addView(label, TvUi.lp(TvUi.dp(act, 150), -2, 0, TvUi.dp(act, 10), 0, 0));

    FrameLayout card = TvUi.ringCard(act, cardCol,
        new FrameLayout.LayoutParams(-2, -2), 0, 20, TvUi.ACCENT);
    TvUi.focusable(card, 1.05f);
    // Clears focusId so that cancelling the new-profile editor leaves focus on the active profile;
    // a successful save sets it to the new id.
    card.setOnClickListener(v -> { st.focusId = ""; edit(st, null); });
    return card;
  }

  /** Editor de un perfil: nombre, avatar, modo niños, PIN y eliminar. */
  private static void edit(State st, JSONObject p) {
    Activity act = st.activity;
    // El contenido puede quedar más alto que la pantalla del TV: todo va
    // adentro de un ScrollView para poder bajar con el mando.
    LinearLayout box = new LinearLayout(act);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setGravity(Gravity.CENTER_HORIZONTAL);
    box.setPadding(TvUi.dp(act, 26), TvUi.dp(act, 10), TvUi.dp(act, 26), TvUi.dp(act, 4));

    // A one-element array so the grid's click lambdas can change the selection. A new profile
    // starts on the stored profile count mod AvatarArt.COUNT; for example, with 3 stored profiles
    // it starts on avatar 3 whenever COUNT is above 3.
    final int[] chosen = {p == null ? (Profiles.list(act).length() % AvatarArt.COUNT) : p.optInt("avatar")};

    // Vista previa grande del avatar elegido, con su nombre debajo.
    FrameLayout preview = new FrameLayout(act);
    box.addView(preview, new LinearLayout.LayoutParams(-2, -2));
    TextView chosenName = TvUi.text(act, AvatarArt.name(chosen[0]), 14, TvUi.MUTED, false);
    chosenName.setGravity(Gravity.CENTER);
    box.addView(chosenName);
    EditText nameBox = new EditText(act);
    nameBox.setSingleLine(true);
    nameBox.setHint("Nombre");
    nameBox.setHintTextColor(TvUi.MUTED);
    nameBox.setTextColor(0xFFFFFFFF);
    nameBox.setTextSize(20);
    nameBox.setGravity(Gravity.CENTER);
    // Caps typed input at ProfileLogic.MAX_NAME characters; cleanName still runs on save.
    nameBox.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(ProfileLogic.MAX_NAME)});
    nameBox.setText(p == null ? "" : p.optString("name"));
    nameBox.setSelection(nameBox.getText().length());
    nameBox.setImeOptions(EditorInfo.IME_ACTION_DONE);
    box.addView(nameBox, TvUi.lp(TvUi.dp(act, 420), -2, 0, TvUi.dp(act, 6), 0, 0));

    // Grilla: 24 avatares en 4 filas de 6.
    LinearLayout grid = new LinearLayout(act);
    grid.setOrientation(LinearLayout.VERTICAL);
    // Stored in an array so the cell click lambdas can call the same Runnable that creates them.
    final Runnable[] repaint = new Runnable[1];
    repaint[0] = () -> {
      // Volver a pintar recrea las celdas: guardamos qué celda tenía el foco
      // y se lo devolvemos a la que queda en el mismo sitio.
      View keep = grid.findFocus();
      // Each cell's tag is its avatar index; focusIdx is -1 when focus is outside the grid, as on
      // the first run.
      final int focusIdx = keep == null || keep.getTag() == null ? -1 : (int) keep.getTag();
      preview.removeAllViews();
      View face = avatarView(act, chosen[0], 96);
      preview.addView(face);
      chosenName.setText(AvatarArt.name(chosen[0]));
      grid.removeAllViews();
      // Indexes run from 0 to 23 (row r, column x gives r * 6 + x), and chosen[0] is used directly
      // as one of these indexes.
      for (int r = 0; r < 4; r++) {
        LinearLayout gridRow = new LinearLayout(act);
        gridRow.setGravity(Gravity.CENTER_HORIZONTAL);
        for (int x = 0; x < 6; x++) {
          int idx = r * 6 + x;
          FrameLayout cell = new FrameLayout(act);
          cell.setTag(idx);
          cell.setPadding(TvUi.dp(act, 4), TvUi.dp(act, 4), TvUi.dp(act, 4), TvUi.dp(act, 4));
          GradientDrawable sel = new GradientDrawable();
          sel.setColor(0x00000000);
          sel.setCornerRadius(TvUi.dp(act, 18));
          // Only the selected avatar gets the white border; the other cells keep a transparent
          // background.
          if (idx == chosen[0]) sel.setStroke(TvUi.dp(act, 3), 0xFFFFFFFF);
          cell.setBackground(sel);
          cell.addView(avatarView(act, idx, 54));
          TvUi.focusable(cell, 1.18f);
          // A click stores the index and repaints the whole grid and the preview, which is why
          // focus has to be carried over through the tag.
          cell.setOnClickListener(v -> { chosen[0] = idx; repaint[0].run(); });
          gridRow.addView(cell, TvUi.lp(-2, -2,
              TvUi.dp(act, 3), TvUi.dp(act, 3), TvUi.dp(act, 3), TvUi.dp(act, 3)));
          // post defers the focus request until the new cell is attached to the window.
          if (idx == focusIdx) cell.post(cell::requestFocus);
        }
        grid.addView(gridRow);
      }
    };
    repaint[0].run();
    box.addView(grid, TvUi.lp(-2, -2, 0, TvUi.dp(act, 12), 0, 0));

    android.widget.CheckBox kids = new android.widget.CheckBox(act);
    kids.setText("Perfil de niños (sin contenido para adultos)");
    kids.setTextColor(0xFFFFFFFF);
    kids.setTextSize(17);
    kids.setChecked(p != null && p.optBoolean("kids"));
    box.addView(kids, TvUi.lp(-2, -2, 0, TvUi.dp(act, 10), 0, 0));

    // PIN del perfil. En un perfil nuevo no existe todavía, así que OK lo
    // anota y se guarda al crearlo.
    final String profileId = p == null ? "" : p.optString("id");
    // Holds the PIN chosen for a profile that does not exist yet; the save handler writes it once
    // Profiles.add returns the new id.
    final String[] pendingPin = {null};
    TextView pin = TvUi.chip(act, "", false);
    Runnable pinLabel = () -> pin.setText(p == null
        ? (pendingPin[0] == null ? "PIN del perfil: sin PIN (OK para poner uno)"
                                 : "PIN del perfil: se guardará al crear el perfil (OK para cambiarlo)")
        : (Profiles.hasPin(act, profileId) ? "PIN del perfil: activado (OK para cambiarlo o quitarlo)"
                                           : "PIN del perfil: sin PIN (OK para poner uno)"));
    pinLabel.run();
    // For an existing profile, setting, changing or removing the PIN takes effect at once through
    // Profiles.setPin, so pressing Cancelar in the editor does not undo it.
    pin.setOnClickListener(pv -> {
      if (p == null) {
        PinPrompt.askNewPin(act, "PIN del perfil",
            "Otra persona no podrá entrar a este perfil sin el PIN.",
            pinStr -> { pendingPin[0] = pinStr; pinLabel.run(); });
      } else if (Profiles.hasPin(act, profileId)) {
        new android.app.AlertDialog.Builder(act)
            .setTitle("PIN del perfil")
            .setItems(new String[]{"Cambiar PIN", "Quitar PIN"}, (d, which) -> {
              if (which == 0) PinPrompt.askNewPin(act, "Nuevo PIN",
                  "Otra persona no podrá entrar a este perfil sin el PIN.",
                  pinStr -> { Profiles.setPin(act, profileId, pinStr); pinLabel.run(); });
              else { Profiles.setPin(act, profileId, null); pinLabel.run(); }
            }).show();
      } else {
        PinPrompt.askNewPin(act, "PIN del perfil",
            "Otra persona no podrá entrar a este perfil sin el PIN.",
            pinStr -> { Profiles.setPin(act, profileId, pinStr); pinLabel.run(); });
      }
    });
    box.addView(pin, TvUi.lp(-2, -2, 0, TvUi.dp(act, 10), 0, 0));

    TextView error = TvUi.text(act, "", 15, TvUi.DANGER, false);
    box.addView(error);

    ScrollView editScroller = new ScrollView(act);
    editScroller.addView(box);
    // The buttons get null listeners here and real ones in the show listener, so that a validation
    // error can keep the dialog open instead of closing it automatically.
    android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(act)
        .setTitle(p == null ? "Nuevo perfil" : "Editar perfil")
        .setView(editScroller)
        .setPositiveButton("Guardar", null)
        .setNegativeButton("Cancelar", null);
    // Con un solo perfil vivo no se ofrece eliminar.
    boolean canDelete = p != null && ProfileLogic.alive(Profiles.list(act)).length() > 1;
    if (canDelete) b.setNeutralButton("Eliminar", null);
    android.app.AlertDialog dialog = b.create();
    dialog.setOnShowListener(d -> {
      // getButton returns the buttons only once the dialog is shown, which is why the listeners
      // are attached here.
      dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
        String name = ProfileLogic.cleanName(nameBox.getText().toString());
        // A name that cleanName reduces to empty shows the error and leaves the editor open.
        if (name.isEmpty()) { error.setText("Escribe un nombre."); return; }
        if (p == null) {
          JSONObject made = Profiles.add(act, name, chosen[0], kids.isChecked());
          // Profiles.add returning null shows the error, and the editor stays open with everything
          // entered so far.
          if (made == null) { error.setText("No se pudo crear el perfil (máximo 5)."); return; }
          st.focusId = made.optString("id");
          if (pendingPin[0] != null) Profiles.setPin(act, made.optString("id"), pendingPin[0]);
        } else {
          Profiles.update(act, p.optString("id"), name, chosen[0], kids.isChecked());
        }
        // The editor closes before render so the rebuilt row reflects the added or updated profile
        // and focuses focusId.
        dialog.dismiss();
        render(st);
      });
      if (canDelete) {
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(v ->
            new android.app.AlertDialog.Builder(act)
                .setTitle("¿Eliminar «" + p.optString("name") + "»?")
                .setMessage("Se borran sus favoritos y su historial. Esto no se puede deshacer.")
                .setPositiveButton("Eliminar", (dd, w) -> {
                  // After removal focusId is reset, because the deleted tile no longer exists and
                  // focus should fall back to the active profile.
                  Profiles.remove(act, p.optString("id"));
                  st.focusId = "";
                  dialog.dismiss();
                  render(st);
                })
                .setNegativeButton("Cancelar", null)
                .show());
      }
    });
    dialog.show();
    // Focus starts in the name field so the remote can type at once; the grid and buttons are
    // below it in the ScrollView.
    nameBox.requestFocus();
  }

}

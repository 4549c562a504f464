package com.caltevik.mobile;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.ArrayList;

/**
 * La guia completa de un canal: lo que queda por emitir, con su hora, el
 * programa en curso marcado y la lista ya situada en el. Se mueve con el
 * mando como cualquier lista.
 */
final class GuideDialog {
    private GuideDialog() {}

    static void show(Activity activity, String channelName, EpgData.Guide guide) {
        long now = System.currentTimeMillis();
        ArrayList<String> rows = new ArrayList<>();
        int current = -1;
        for (EpgData.Program p : guide == null ? new ArrayList<EpgData.Program>() : guide.programs()) {
            if (p.end <= now) continue;
            boolean on = p.start <= now;
            if (on) current = rows.size();
            rows.add((on ? "▶ AHORA  " : "") + EpgData.clock(p.start) + " – " + EpgData.clock(p.end)
                    + "   " + p.title);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("Guía · " + channelName)
                .setNegativeButton("Cerrar", null);
        if (rows.isEmpty()) {
            builder.setMessage("No hay programación disponible para este canal.");
        } else {
            builder.setItems(rows.toArray(new String[0]), null);
        }
        AlertDialog dialog = builder.show();
        if (current > 0 && dialog.getListView() != null) dialog.getListView().setSelection(current);
    }
}

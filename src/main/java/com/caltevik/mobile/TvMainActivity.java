package com.caltevik.mobile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

import org.json.JSONObject;

/** Pantalla principal (hub) de la TV. Las pantallas que cuelga reciben un Host. */
public class TvMainActivity extends Activity {

    /** Lo que el hub ofrece a sus pantallas; todo se llama en el hilo de la UI. */
    interface Host {
        void toast(String msg);

        /** Pide el PIN y ejecuta onUnlocked solo si es correcto. */
        void askPin(Runnable onUnlocked);

        int columns(int sidebarDp);

        int posterWidth(int sidebarDp);

        void open(TvCatalog.Ref ref);

        void resume(TvCatalog.Ref ref);

        void play(TvCatalog.Ref ref);

        /** true si el hub adopta la vista de la vista previa. */
        boolean attachPreview(View preview, FrameLayout frame);

        void detachPreview(View preview);

        void setPreviewExpanded(boolean on);

        boolean canExpandPreview();

        void showExpandCover(Bitmap frame);

        void openLiveOverlay(JSONObject channel, String category);

        void playLive(JSONObject channel, String category);

        /** Id de la vista de la pestana elegida. */
        int selectedTabId();

        void rememberMatchForReturn(MatchesLogic.Match m);

        void playLiveEvent(JSONObject channel, String title, ArrayList<Integer> ids);

        /** Puede ser null: la busqueda ignora entonces la voz. */
        TvVoice voice();
    }
}

/*
 * Stand-in del televisor y de su mando (no hay un Android TV aqui). Ejecuta la app bajo
 * Robolectric, que hace de sistema: arranca el servidor stand-in (si no se da un origen), fija
 * caltevik.origin, abre la actividad de inicio del manifiesto en una pantalla de TV, lleva la pila
 * de actividades como un dispositivo y lee una orden por linea de la entrada estandar:
 *   key NOMBRE | hold NOMBRE   pulsa / mantiene KEYCODE_NOMBRE en la ventana de arriba
 *   text PALABRAS              escribe en el campo con el foco
 *   say PALABRAS               el microfono oye PALABRAS (SpeechRecognizer o RECOGNIZE_SPEECH)
 *   wait SEGUNDOS              deja pasar el tiempo real con el bucle principal en marcha
 *   screen                     clase de la ventana de arriba y sus textos visibles (> el foco)
 *   shot ARCHIVO.png           imagen de la ventana de arriba
 * Los intents que ninguna actividad de la app atiende se imprimen como la pantalla del sistema que
 * abririan; BACK la cierra y, en la de instalar apps desconocidas, DPAD_CENTER lo permite a esta
 * app. El reloj del aparato se pone en la hora real al arrancar. El fin de la entrada termina la
 * ejecucion.
 */
package standin.tv;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.TypedValue;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import androidx.test.platform.app.InstrumentationRegistry;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi", shadows = {Tv.Focus.class, Tv.NoTouch.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public final class Tv {
    private static final String END = "\u0000fin";

    /** Argumento opcional: el origen de un servidor ya en marcha (http://host:puerto). */
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        if (args.length > 0 && !args[0].isEmpty()) System.setProperty("caltevik.origin", args[0]);
        else System.clearProperty("caltevik.origin");
        boolean ok = true;
        for (Failure f : JUnitCore.runClasses(Tv.class).getFailures()) {
            System.err.println(f.getTrace());
            ok = false;
        }
        System.exit(ok ? 0 : 1);
    }

    /**
     * Como en un dispositivo, getCurrentFocus es la vista con el foco en la ventana de la
     * actividad (la sombra de Robolectric solo da la que una prueba fija con setCurrentFocus).
     */
    @Implements(Activity.class)
    public static final class Focus extends ShadowActivity {
        @Implementation
        protected View getCurrentFocus() {
            View decor = realActivity.getWindow() == null ? null : realActivity.getWindow().peekDecorView();
            return decor == null ? null : decor.findFocus();
        }
    }

    /**
     * Un televisor no tiene pantalla tactil: una vista aun sin ventana no esta en modo tactil
     * (config_defaultInTouchMode es false en una TV; el framework de Robolectric trae true), asi
     * que requestFocus en onCreate enfoca como en el aparato.
     */
    @Implements(Resources.class)
    public static final class NoTouch extends ShadowResources {
        @RealObject private Resources real;

        @Implementation
        protected boolean getBoolean(int id) {
            if (id == real.getIdentifier("config_defaultInTouchMode", "bool", "android")) return false;
            TypedValue v = new TypedValue();
            real.getValue(id, v, true);
            if (v.type < TypedValue.TYPE_FIRST_INT || v.type > TypedValue.TYPE_LAST_INT) {
                throw new Resources.NotFoundException("Resource ID #0x" + Integer.toHexString(id));
            }
            return v.data != 0;
        }
    }

    /** Una actividad de la pila, con quien la pidio y para que resultado. */
    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Activity caller;
        final Intent request;
        final int requestCode;
        boolean stopped;

        Entry(ActivityController<? extends Activity> c, Activity caller, Intent request, int code) {
            controller = c; this.caller = caller; this.request = request; requestCode = code;
        }

        Activity get() { return controller.get(); }
    }

    private final ArrayList<Entry> stack = new ArrayList<>();
    private Application app;
    private Intent systemScreen;
    private Activity systemCaller;
    private int systemCode = -1;
    private int toasts;
    private View focused;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        if (System.getProperty("caltevik.origin") == null) {
            System.setProperty("caltevik.origin", standin.StandInServer.start().origin());
        }
        System.out.println("[tv] caltevik.origin=" + System.getProperty("caltevik.origin"));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ComponentName voice = new ComponentName("standin.tv", "standin.tv.Reconocedor");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(voice);
        shadowOf(app.getPackageManager()).addIntentFilterForService(voice,
                new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        Intent launch = app.getPackageManager().getLeanbackLaunchIntentForPackage(app.getPackageName());
        if (launch == null) launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        open(launch, null, -1);

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"))) {
                for (String l; (l = in.readLine()) != null; ) lines.add(l);
            } catch (Exception ignored) {
            }
            lines.add(END);
        }, "tv-mando");
        reader.setDaemon(true);
        reader.start();
        while (!stack.isEmpty()) {
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            tick(50);
            settle();
            if (line == null || line.trim().isEmpty() || line.startsWith("#")) continue;
            if (line.equals(END)) break;
            String[] p = line.trim().split("\\s+", 2);
            String arg = p.length > 1 ? p[1] : "";
            try {
                command(p[0], arg);
            } catch (Exception e) {
                System.out.println("[tv] error en '" + line + "': " + e);
            }
            settle();
        }
        if (stack.isEmpty()) System.out.println("[tv] la app se cerro");
        while (!stack.isEmpty()) close(stack.get(stack.size() - 1));
    }

    private void command(String name, String arg) throws Exception {
        switch (name) {
            case "key": press(arg, false); break;
            case "hold": press(arg, true); break;
            case "text": type(arg); break;
            case "say": say(arg); break;
            case "wait":
                long end = System.currentTimeMillis() + (long) (Double.parseDouble(arg) * 1000);
                while (System.currentTimeMillis() < end) { Thread.sleep(50); tick(50); settle(); }
                break;
            case "screen": screen(); break;
            case "shot": shot(arg); break;
            default: System.out.println("[tv] orden desconocida: " + name);
        }
    }

    /** Deja pasar ms de reloj en el bucle principal; imprime los avisos (Toast) nuevos. */
    private void tick(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        int shown = ShadowToast.shownToastCount();
        if (shown > toasts) System.out.println("[aviso] " + ShadowToast.getTextOfLatestToast());
        toasts = shown;
    }

    /** Abre lo que la app pidio y cierra lo que termino, hasta que la pila queda quieta. */
    private void settle() {
        for (boolean changed = true; changed && !stack.isEmpty(); ) {
            shadowOf(Looper.getMainLooper()).idle();
            changed = false;
            ShadowActivity.IntentForResult next;
            while ((next = shadowOf(top().get()).getNextStartedActivityForResult()) != null) {
                open(next.intent, top().get(), next.requestCode);
                changed = true;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) { close(stack.get(i)); changed = true; break; }
            }
        }
        focusWindow();
    }

    /** Solo la ventana de arriba tiene el foco de ventana (sin el, la ventana no recibe teclas). */
    private void focusWindow() {
        View root = stack.isEmpty() ? null : root();
        if (root == focused) return;
        if (focused != null && focused.getViewRootImpl() != null) {
            Shadow.<ShadowViewRootImpl>extract(focused.getViewRootImpl()).callWindowFocusChanged(false);
        }
        focused = root;
        if (root != null && root.getViewRootImpl() != null) {
            Shadow.<ShadowViewRootImpl>extract(root.getViewRootImpl()).callWindowFocusChanged(true);
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (root != null && window() instanceof Dialog) focusFirst(root);
    }

    /**
     * En un dispositivo el foco de un dialogo va a su primera vista enfocable. Bajo Robolectric el
     * foco se pide antes de medir la ventana y queda en el contenedor de los botones (un ScrollView
     * sin alto todavia); ya medido, se pide de nuevo hacia dentro.
     */
    private static void focusFirst(View root) {
        View f = root.findFocus();
        if (f == null) f = root;
        if (f instanceof ViewGroup && !f.getFocusables(View.FOCUS_DOWN).contains(f)) f.requestFocus(View.FOCUS_DOWN);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Entry top() { return stack.get(stack.size() - 1); }

    private void open(Intent intent, Activity caller, int code) {
        ComponentName target = intent.resolveActivity(app.getPackageManager());
        if (target == null || !target.getPackageName().equals(app.getPackageName())) {
            System.out.println("[sistema] " + intent.toUri(Intent.URI_INTENT_SCHEME));
            if (systemScreen != null || caller == null) return;
            systemScreen = intent; systemCaller = caller; systemCode = code;
            top().controller.pause();
            return;
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(target.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if ((intent.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK)) != 0) {
            boolean all = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (all || stack.get(i).get().getClass() == type) {
                    for (int j = stack.size() - 1; j >= i; j--) stack.get(j).get().finish();
                    break;
                }
            }
        }
        if (!stack.isEmpty()) top().controller.pause();
        System.out.println("[tv] abre " + type.getSimpleName());
        Entry e = new Entry(Robolectric.buildActivity(type, intent), caller, intent, code);
        e.controller.setup();
        if (!stack.isEmpty() && !translucent(e.get())) {
            top().controller.stop();
            top().stopped = true;
        }
        stack.add(e);
    }

    private static boolean translucent(Activity a) {
        TypedArray t = a.obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent});
        try { return t.getBoolean(0, false); } finally { t.recycle(); }
    }

    /** Cierra una actividad que termino; la de debajo vuelve, con el resultado si lo pidio. */
    private void close(Entry e) {
        boolean wasTop = e == top();
        stack.remove(e);
        Activity a = e.get();
        if (!a.isFinishing()) a.finish();
        e.controller.pause().stop().destroy();
        System.out.println("[tv] cierra " + a.getClass().getSimpleName());
        if (e.caller != null && e.requestCode >= 0 && !e.caller.isDestroyed()) {
            shadowOf(e.caller).receiveResult(e.request,
                    shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        }
        if (wasTop && !stack.isEmpty()) resumeTop();
    }

    private void resumeTop() {
        Entry t = top();
        if (t.get().isFinishing()) return;
        if (t.stopped) t.controller.restart();
        t.stopped = false;
        t.controller.resume();
    }

    /** La ventana de arriba: el dialogo mostrado de la actividad de arriba, si hay; si no, ella. */
    private Object window() {
        if (systemScreen != null) return systemScreen;
        Activity a = top().get();
        Dialog shown = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && activityOf(d.getContext()) == a) shown = d;
        }
        return shown != null ? shown : a;
    }

    private static Activity activityOf(Context c) {
        while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
        return c instanceof Activity ? (Activity) c : null;
    }

    private View root() {
        Object w = window();
        if (w instanceof Dialog) return ((Dialog) w).getWindow().getDecorView();
        if (w instanceof Activity) return ((Activity) w).getWindow().getDecorView();
        return null;
    }

    private void press(String name, boolean hold) {
        String full = name.startsWith("KEYCODE_") ? name : "KEYCODE_" + name;
        int code = KeyEvent.keyCodeFromString(full);
        if (code == KeyEvent.KEYCODE_UNKNOWN) { System.out.println("[tv] tecla desconocida: " + name); return; }
        if (systemScreen != null) {
            if (code == KeyEvent.KEYCODE_BACK) closeSystem(Activity.RESULT_CANCELED, null);
            else if (code == KeyEvent.KEYCODE_DPAD_CENTER
                    && Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(systemScreen.getAction())) {
                shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
                System.out.println("[sistema] instalar apps desconocidas: permitido para " + app.getPackageName());
            }
            return;
        }
        View root = root();
        long down = SystemClock.uptimeMillis();
        send(root, new KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0, 0, -1, 0,
                KeyEvent.FLAG_FROM_SYSTEM, InputDevice.SOURCE_DPAD));
        tick(hold ? 500 : 80);
        if (hold) {
            send(root, new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, code, 1, 0, -1, 0,
                    KeyEvent.FLAG_FROM_SYSTEM | KeyEvent.FLAG_LONG_PRESS, InputDevice.SOURCE_DPAD));
            tick(300);
        }
        send(root, new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0, 0, -1, 0,
                KeyEvent.FLAG_FROM_SYSTEM, InputDevice.SOURCE_DPAD));
    }

    /** Como un dispositivo: por la ViewRootImpl de la ventana (ventana, vista con foco, navegacion). */
    private static void send(View root, KeyEvent event) {
        if (root.getViewRootImpl() != null) root.getViewRootImpl().dispatchInputEvent(event);
        else root.dispatchKeyEvent(event);
    }

    private void type(String words) {
        View root = root();
        View focus = root == null ? null : root.findFocus();
        if (!(focus instanceof TextView) || !focus.onCheckIsTextEditor()) {
            System.out.println("[tv] no hay campo de texto con el foco");
            return;
        }
        TextView field = (TextView) focus;
        int start = Math.max(0, field.getSelectionStart()), end = Math.max(0, field.getSelectionEnd());
        field.getEditableText().replace(Math.min(start, end), Math.max(start, end), words);
    }

    private void say(String words) {
        Bundle heard = new Bundle();
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(words)));
        if (systemScreen != null && RecognizerIntent.ACTION_RECOGNIZE_SPEECH.equals(systemScreen.getAction())) {
            closeSystem(Activity.RESULT_OK, new Intent().putExtras(new Bundle()).putStringArrayListExtra(
                    RecognizerIntent.EXTRA_RESULTS, heard.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)));
            return;
        }
        SpeechRecognizer r = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        ShadowSpeechRecognizer s = r == null ? null : shadowOf(r);
        if (s == null || s.isDestroyed() || s.getLastRecognizerIntent() == null) {
            System.out.println("[tv] nadie escucha");
            return;
        }
        s.triggerOnReadyForSpeech(new Bundle());
        s.triggerOnEndOfSpeech();
        s.triggerOnResults(heard);
    }

    private void closeSystem(int result, Intent data) {
        Intent request = systemScreen;
        systemScreen = null;
        System.out.println("[sistema] vuelve a la app");
        if (systemCode >= 0 && !systemCaller.isDestroyed()) shadowOf(systemCaller).receiveResult(request, result, data);
        resumeTop();
    }

    private void screen() {
        Object w = window();
        if (w instanceof Intent) { System.out.println("[pantalla] sistema: " + ((Intent) w).toUri(Intent.URI_INTENT_SCHEME)); return; }
        System.out.println("[pantalla] " + w.getClass().getName());
        View root = root(), focus = root.findFocus();
        if (focus instanceof AdapterView && ((AdapterView<?>) focus).getSelectedView() != null) {
            focus = ((AdapterView<?>) focus).getSelectedView();
        }
        texts(root, focus, false);
        System.out.println("[fin]");
    }

    private static void texts(View v, View focus, boolean inFocus) {
        if (!v.isShown()) return;
        inFocus |= v == focus;
        String mark = inFocus ? "> " : "  ";
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (s != null && s.length() > 0) System.out.println(mark + s.toString().replace('\n', ' '));
            else if (v == focus) System.out.println(mark + "(campo vacio)");
        } else if (v.getContentDescription() != null) {
            System.out.println(mark + "[" + v.getContentDescription() + "]");
        } else if (v == focus && !(v instanceof ViewGroup)) {
            System.out.println(mark + "(" + v.getClass().getSimpleName() + ")");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), focus, inFocus);
        }
    }

    private void shot(String file) throws Exception {
        View root = root();
        if (root == null || root.getWidth() == 0) { System.out.println("[tv] nada que fotografiar"); return; }
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (OutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[tv] " + file + " " + b.getWidth() + "x" + b.getHeight());
    }
}

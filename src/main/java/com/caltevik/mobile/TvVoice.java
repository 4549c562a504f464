/*
 * Runs voice dictation for search and hands back the text or an error message through Callback.
 * start checks microphone permission, then begin tries the in-app SpeechRecognizer with a status
 * dialog, then falls back to the system RECOGNIZE_SPEECH activity. The host activity must forward
 * onPermissionResult and onActivityResult with the request codes below. The listening flag blocks
 * a second start while a session is open, and close tears down the recognizer and dialog on every
 * exit path.
 */
package com.caltevik.mobile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Dictado por voz para la busqueda. Se intentan dos caminos en este orden:
 *   1. SpeechRecognizer dentro de la app, con un dialogo propio.
 *   2. RecognizerIntent (RECOGNIZE_SPEECH) del sistema.
 * Si ninguno esta disponible, se avisa para usar el teclado en pantalla.
 */
final class TvVoice {

    interface Callback {
        void onText(String text);

        void onProblem(String message);
    }

    /**
     * The host routes results by these codes, so they must not clash with its other request codes.
     */
    static final int REQUEST_PERMISSION = 7411;
    static final int REQUEST_SYSTEM_VOICE = 7412;

    private final Activity activity;
    private Callback callback;
    private SpeechRecognizer recognizer;
    private AlertDialog dialog;
    private boolean listening;

    TvVoice(Activity activity) {
        this.activity = activity;
    }

    /** Punto de entrada: pide el permiso de microfono y arranca cuando lo tiene. */
    void start(Callback callback) {
        // A second start during an open session is ignored, and the first callback stays in place.
        if (listening) return;
        this.callback = callback;
        // Before Android 6 (M) there is no runtime permission, so listening begins at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(
                    new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_PERMISSION);
            return;
        }
        begin();
    }

    /** Resultado del dialogo de permiso. */
    void onPermissionResult(int requestCode, int[] grants) {
        if (requestCode != REQUEST_PERMISSION) return;
        // Only the first grant is read, because only RECORD_AUDIO was requested; an empty array
        // (request interrupted) counts as a denial.
        if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) {
            begin();
        } else {
            problem(VoiceQuery.errorMessage(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS));
        }
    }

    /** Resultado del RecognizerIntent. Devuelve true si la respuesta era suya. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_SYSTEM_VOICE) return false;
        listening = false;
        // A cancelled or empty system result ends the session with no text and no problem
        // reported, but the call is still reported as handled.
        if (resultCode != Activity.RESULT_OK || data == null) return true;
        String text = firstText(data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS));
        if (text != null) deliver(text);
        return true;
    }

    void destroy() {
        close();
    }

    private Intent recognizerIntent() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Uses the device's default locale tag, and asks for up to 3 results plus partial results,
        // which feed the dialog in onPartialResults.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Di el nombre de una película, serie o canal");
        intent.putExtra("calling_package", activity.getPackageName());
        return intent;
    }

    private void begin() {
        // 1. Reconocedor dentro de la app, con dialogo propio.
        try {
            // If the availability check itself throws, the code falls through to the system intent
            // instead of failing.
            if (SpeechRecognizer.isRecognitionAvailable(activity)) {
                beginInApp();
                return;
            }
        } catch (Throwable ignored) {
        }

        // 2. Reconocimiento de voz del sistema.
        try {
            Intent intent = recognizerIntent();
            // Listening is set only when an activity can handle the intent; without one, the
            // problem message below is reported.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                listening = true;
                activity.startActivityForResult(intent, REQUEST_SYSTEM_VOICE);
                return;
            }
        } catch (Throwable ignored) {
            listening = false;
        }

        problem("Este dispositivo no tiene reconocimiento de voz para aplicaciones. Escribe con el teclado en pantalla.");
    }

    private void beginInApp() {
        listening = true;
        // The dialog is shown before the recognizer is created, so even a failure at creation
        // closes it through close().
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Búsqueda por voz")
                .setMessage("Escuchando…\n\nDi el nombre de una película, serie o canal.")
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancel();
                    }
                })
                .create();
        dialog.show();

        try {
            recognizer = SpeechRecognizer.createSpeechRecognizer(activity);
            recognizer.setRecognitionListener(new RecognitionListener() {
                @Override
                public void onReadyForSpeech(Bundle params) {
                    say("Habla ahora…\n\nDi el nombre de una película, serie o canal.");
                }

                @Override
                public void onBeginningOfSpeech() {
                    say("Te escucho…");
                }

                @Override
                public void onEndOfSpeech() {
                    say("Procesando…");
                }

                @Override
                public void onError(int error) {
                    // Errors that arrive after close (for example, after Cancel) are dropped,
                    // because close has already cleared listening.
                    if (!listening) return;
                    // Closing before reporting means the callback sees a finished session and can
                    // call start again.
                    close();
                    // ERROR_CLIENT llega al cancelar; no se informa como problema.
                    if (error != SpeechRecognizer.ERROR_CLIENT) {
                        problem(VoiceQuery.errorMessage(error));
                    }
                }

                @Override
                public void onResults(Bundle results) {
                    ArrayList<String> matches = results == null ? null
                            : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    close();
                    String text = firstText(matches);
                    if (text != null) deliver(text);
                    else problem(VoiceQuery.errorMessage(SpeechRecognizer.ERROR_NO_MATCH));
                }

                @Override
                public void onPartialResults(Bundle partialResults) {
                    ArrayList<String> matches = partialResults == null ? null
                            : partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    String text = firstText(matches);
                    // Example: a partial of "la casa" shows «la casa» in the dialog; blank
                    // partials leave the message unchanged.
                    if (text != null) say("«" + text + "»");
                }

                @Override
                public void onRmsChanged(float rmsdB) {
                }

                @Override
                public void onBufferReceived(byte[] buffer) {
                }

                @Override
                public void onEvent(int eventType, Bundle params) {
                }
            });
            recognizer.startListening(recognizerIntent());
        } catch (Throwable error) {
            close();
            problem("No se pudo iniciar el reconocimiento de voz. Escribe con el teclado en pantalla.");
        }
    }

    private void say(String text) {
        // After close nulls the dialog, late recognizer events update nothing.
        if (dialog != null && dialog.isShowing()) dialog.setMessage(text);
    }

    /**
     * Returns the first non-blank match trimmed; for example [" ", "  hola "] gives "hola". A null
     * or all-blank list gives null.
     */
    private static String firstText(ArrayList<String> matches) {
        if (matches == null) return null;
        for (String match : matches) {
            if (match != null && !match.trim().isEmpty()) return match.trim();
        }
        return null;
    }

    private void deliver(String text) {
        if (callback != null) callback.onText(text);
    }

    private void problem(String message) {
        listening = false;
        if (callback != null) callback.onProblem(message);
    }

    /**
     * A user cancel closes the session without calling the callback, so no text and no problem are
     * delivered.
     */
    private void cancel() {
        boolean was = listening;
        close();
        if (was) listening = false;
    }

    /**
     * Each teardown step has its own catch, so a failing recognizer still lets the dialog close.
     * Both fields are nulled, so repeated calls are harmless.
     */
    private void close() {
        listening = false;
        try {
            if (recognizer != null) {
                recognizer.cancel();
                recognizer.destroy();
            }
        } catch (Throwable ignored) {
        }
        recognizer = null;
        try {
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
        } catch (Throwable ignored) {
        }
        dialog = null;
    }
}

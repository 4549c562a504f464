/*
 * Drives a TV app's self-update from offer to installer: offer shows the version, size, date and
 * notes, and its accept button starts downloadInDialog, which wraps run in a progress dialog
 * through the Ui callbacks. run reuses a cached APK that still passes cachedUpdateUsable, or
 * downloads a new one and checks its SHA-256 before install is reached. install checks the file on
 * a worker thread, then either asks for the install-apps permission or calls launchInstaller.
 * launchInstaller tries two intents and treats a missing pause as a failed launch. The host
 * activity must call notePaused on pause and resumeAfterPermission on resume, because lastPausedAt
 * and waitingForPermission link those lifecycle events to this flow.
 */
package com.caltevik.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

/**
 * Auto-actualizacion de la app en TV: muestra el aviso, descarga el APK con
 * progreso, comprueba su huella y abre el instalador, pidiendo el permiso de
 * instalar apps cuando hace falta.
 */
final class TvUpdate {

    /** Nombre de la app que se muestra al pedir el permiso manualmente. */
    private static final String COMPANION_APP_LABEL = "GX MAX";

    /** Si la app no pasa a segundo plano en este tiempo, el instalador no se abrio. */
    private static final long INSTALLER_WAIT_MS = 9_000;

    /**
     * Set by notePaused and read by the delayed check in launchInstaller, which may run after
     * other threads have touched it; volatile so the latest pause time is seen.
     */
    private static volatile long lastPausedAt;
    /**
     * Raised just before the permission settings open and cleared on the next
     * resumeAfterPermission, so only the first return from settings installs.
     */
    private static boolean waitingForPermission;

    private TvUpdate() {
    }

    /** Dialogo con el cambio de version, tamano, fecha y novedades. */
    static void offer(final Activity activity, final TvUpdateCheck.Status status) {
        if (status == null || !status.available) return;
        StringBuilder message = new StringBuilder();
        message.append(TvUpdateCheck.transition("1.43.4", status));
        StringBuilder extra = new StringBuilder();
        if (status.size > 0) {
            // Integer division rounds down, so a 500 KB file gives 0 and max lifts it to "1 MB",
            // while 15,728,640 bytes shows "15 MB".
            extra.append(Math.max(1, status.size / (1024 * 1024))).append(" MB");
        }
        if (status.published > 0) {
            // The separator is added only when the size part is already present, so a date alone
            // starts the line with no leading dot.
            extra.append(extra.length() > 0 ? "   ·   " : "");
            extra.append("Publicada el ").append(date(status.published));
        }
        if (extra.length() > 0) message.append("\n").append(extra);
        // bullets returns "" for empty or blank notes, and the notes section is then left out of
        // the dialog entirely.
        String notes = TvUpdateCheck.bullets(status.notes);
        if (!notes.isEmpty()) {
            message.append("\n\nNovedades:\n").append(notes);
        }
        new AlertDialog.Builder(activity)
                .setTitle("Actualización disponible")
                .setMessage(message.toString())
                .setPositiveButton("Actualizar ahora", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        downloadInDialog(activity, status);
                    }
                })
                .setNegativeButton("Más tarde", null)
                .show();
    }

    /**
     * Formats with the Spanish locale, so month abbreviations come out in Spanish; a new formatter
     * is built on each call.
     */
    static String date(long epochMs) {
        return new java.text.SimpleDateFormat("d MMM yyyy",
                new java.util.Locale("es")).format(new java.util.Date(epochMs));
    }

    private static void downloadInDialog(final Activity activity, final TvUpdateCheck.Status status) {
        final AlertDialog progress = new AlertDialog.Builder(activity)
                .setTitle("Descargando actualización")
                .setMessage("Iniciando…")
                .setCancelable(false)
                .create();
        // A one-element array lets the anonymous Cancel listener read a handle that is only
        // assigned after the dialog is shown; while it is still null, Cancel does nothing.
        final AppUpdater.Handle[] handle = new AppUpdater.Handle[1];
        // The dialog is non-cancelable, so this button is the only way to stop the download from
        // the screen.
        progress.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancelar",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (handle[0] != null) handle[0].cancel();
                    }
                });
        progress.show();
        handle[0] = run(activity, status, new Ui() {
            // The percentage is ignored here; the text from download already contains it, or reads
            // "MB descargados" when the total is unknown.
            public void progress(String text, int pct) {
                progress.setMessage(text);
            }

            public void checking() {
                progress.setMessage("Comprobando el archivo…");
            }

            // Closes the progress dialog before opening the error dialog, so the two are never
            // stacked.
            public void failed(String title, String message) {
                progress.dismiss();
                new AlertDialog.Builder(activity)
                        .setTitle(title).setMessage(message)
                        .setPositiveButton("Cerrar", null).show();
            }

            public void done() {
                progress.dismiss();
            }
        });
    }

    /** Lo que se muestra mientras se descarga y comprueba la actualizacion. */
    interface Ui {
        void progress(String text, int pct);

        void checking();

        void failed(String title, String message);

        void done();
    }

    /**
     * Returns a handle at once, while the cache check runs off the UI thread because it may hash
     * the whole file. The caller can cancel before or after the real download starts.
     */
    static AppUpdater.Handle run(final Activity activity,
                                 final TvUpdateCheck.Status status, final Ui ui) {
        final AppUpdater.Handle outer = new AppUpdater.Handle();
        new Thread(new Runnable() {
            public void run() {
                // Un archivo ya descargado e intacto no se vuelve a bajar.
                final boolean reusable = cachedUpdateUsable(activity, status);
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // A cancel made while the cache was being checked stops everything here,
                        // before any install or download begins.
                        if (outer.cancelled) return;
                        if (reusable) {
                            ui.progress("Archivo ya descargado", 100);
                            ui.done();
                            Toast.makeText(activity,
                                    "La actualización ya estaba descargada: abriendo el instalador…",
                                    Toast.LENGTH_LONG).show();
                            // The reuse path skips hashing again, because cachedUpdateUsable has
                            // already checked the digest or size.
                            install(activity);
                            return;
                        }
                        AppUpdater.Handle real = download(activity, status, ui);
                        // Hooks the real download's cancel into the outer handle. The cancelled
                        // check on the next line covers a cancel that arrived before this hook
                        // existed.
                        outer.onCancel = new Runnable() {
                            public void run() { real.cancel(); }
                        };
                        if (outer.cancelled) real.cancel();
                    }
                });
            }
        }, "actualizacion-reuso").start();
        return outer;
    }

    /** Indica si el APK ya descargado es instalable y coincide con la huella
     *  (o, sin huella, con el tamano) publicada. */
    static boolean cachedUpdateUsable(Activity activity, TvUpdateCheck.Status status) {
        // Any exception from reading, checking or hashing counts as "not usable", so a broken
        // cache simply leads to a new download.
        try {
            java.io.File apk = AppUpdater.apkFile(activity);
            // Files under 204,800 bytes (200 × 1024) are rejected outright, before the more costly
            // install check and hash.
            if (!apk.isFile() || apk.length() < 200 * 1024) return false;
            // AppUpdater.check returns a problem description, or null when the file can be
            // installed; any problem disqualifies the cached copy.
            if (AppUpdater.check(activity, apk) != null) return false;
            if (status.sha256 != null && !status.sha256.isEmpty()) {
                return TvUpdateCheck.sameDigest(status.sha256,
                        TvUpdateCheck.sha256(apk));
            }
            // With no digest published, the length must equal the published size. If no size was
            // published (0), any file that passed the checks above is accepted.
            return status.size <= 0 || apk.length() == status.size;
        } catch (Throwable error) {
            return false;
        }
    }

    private static AppUpdater.Handle download(final Activity activity,
                                              final TvUpdateCheck.Status status, final Ui ui) {
        return AppUpdater.download(activity, status.url, new AppUpdater.Listener() {
            public void onProgress(final long done, final long total) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Example: done = 52,428,800 and total = 104,857,600 give pct 50 and the
                        // text "50%   ·   50 de 100 MB". An unknown total (0 or less) gives pct -1
                        // and only a running MB count.
                        int pct = total > 0
                                ? (int) Math.min(100, done * 100 / total) : -1;
                        ui.progress(total > 0
                                ? pct + "%   ·   " + (done / (1024 * 1024)) + " de "
                                + (total / (1024 * 1024)) + " MB"
                                : (done / (1024 * 1024)) + " MB descargados", pct);
                    }
                });
            }

            public void onDone() {
                activity.runOnUiThread(new Runnable() {
                    public void run() { ui.checking(); }
                });
                // Hashing runs on its own thread so the UI stays responsive during a full read of
                // a large APK.
                new Thread(new Runnable() {
                    public void run() {
                        // Huella SHA-256 del archivo entero.
                        boolean intact = false;
                        try {
                            // sameDigest returns true when no digest was published, so in that
                            // case any completed download counts as intact; an exception leaves
                            // intact false.
                            intact = TvUpdateCheck.sameDigest(status.sha256,
                                    TvUpdateCheck.sha256(AppUpdater.apkFile(activity)));
                        } catch (Exception verifying) {
                        }
                        final boolean verified = intact;
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                if (verified) {
                                    ui.done();
                                    install(activity);
                                    return;
                                }
                                // Descarga dañada: se borra sin instalar.
                                AppUpdater.apkFile(activity).delete();
                                ui.failed("La descarga llegó dañada",
                                        "El archivo descargado no coincide con el publicado (se cortó la conexión o llegó incompleto). No se instaló nada. Inténtalo de nuevo.");
                            }
                        });
                    }
                }, "actualizacion-huella").start();
            }

            public void onError(final String message) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        ui.failed("No se pudo actualizar", message);
                    }
                });
            }
        });
    }

    // Al volver de los ajustes de permiso, instala el APK ya descargado si
    // ahora se permite.
    static void resumeAfterPermission(final Activity activity) {
        // Returns unless askPermission raised the flag, so ordinary resumes do nothing.
        if (!waitingForPermission) return;
        // The flag is cleared before checking, so a second resume does not try again even if the
        // permission is still missing.
        waitingForPermission = false;
        if (AppUpdater.canInstall(activity)
                && AppUpdater.apkFile(activity).isFile()) {
            install(activity);
        }
    }

    // Momento en que la app paso a segundo plano; sirve para saber si el
    // instalador llego a abrirse.
    static void notePaused() {
        // Uses uptimeMillis, the same clock as requestedAt in launchInstaller, so the two times
        // can be compared.
        lastPausedAt = android.os.SystemClock.uptimeMillis();
    }

    /**
     * Runs AppUpdater.check on a worker thread and acts on the UI thread. The order of gates is:
     * file problem, then install permission, then launch at attempt 0.
     */
    private static void install(final Activity activity) {
        final java.io.File file = AppUpdater.apkFile(activity);
        Toast.makeText(activity, "Revisando la actualización…", Toast.LENGTH_SHORT).show();
        new Thread(new Runnable() {
            public void run() {
                final String problem = AppUpdater.check(activity, file);
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // The check can outlast the activity; once it is finishing, no dialog or
                        // intent is started.
                        if (activity.isFinishing()) return;
                        if (problem != null) {
                            NetworkLog.record(activity,
                                    "actualización -> el archivo no se puede instalar: " + problem);
                            new AlertDialog.Builder(activity)
                                    .setTitle("No se puede instalar")
                                    .setMessage(problem)
                                    .setPositiveButton("Cerrar", null)
                                    .show();
                            return;
                        }
                        if (!AppUpdater.canInstall(activity)) {
                            askPermission(activity);
                            return;
                        }
                        NetworkLog.record(activity,
                                "actualización -> archivo listo y verificado ("
                                        + Math.max(1, file.length() / (1024 * 1024))
                                        + " MB): se abre el instalador");
                        launchInstaller(activity, 0);
                    }
                });
            }
        }, "actualizacion-revision").start();
    }

    private static void askPermission(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Permiso necesario")
                .setMessage("Para instalar la actualización, permite instalar apps desde esta aplicación. Al volver, el instalador se abre solo: no hace falta descargar de nuevo.\n\nEn Fire TV: Ajustes > Mi Fire TV > Opciones para desarrolladores > Instalar apps desconocidas.")
                .setPositiveButton("Abrir ajustes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Raised before starting settings, so the resume that follows the return
                        // triggers resumeAfterPermission's install.
                        waitingForPermission = true;
                        // Tries each candidate intent in order and stops at the first one that
                        // starts; one that throws moves on to the next.
                        for (Intent candidate : AppUpdater.permissionIntents(activity)) {
                            try {
                                activity.startActivity(candidate);
                                return;
                            } catch (Throwable ignored) {
                            }
                        }
                        // No settings screen could be opened, so the flag is dropped and the user
                        // gets manual directions in a toast.
                        waitingForPermission = false;
                        Toast.makeText(activity,
                                "Abre Ajustes de la TV > Seguridad > Fuentes desconocidas y permite " + COMPANION_APP_LABEL + ". Luego vuelve a pulsar «Descargar e instalar»: no se descarga de nuevo.",
                                Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    /** Abre el instalador; si el primer intento falla o no aparece a tiempo,
     *  prueba una vez con otra intencion y luego ofrece reintentar. */
    private static void launchInstaller(final Activity activity, final int attempt) {
        // attempt 0 uses installIntent and attempt 1 uses alternateInstallIntent. A launch that
        // throws, or a launch that shows no pause within INSTALLER_WAIT_MS, moves attempt 0 to 1.
        // After attempt 1, the user gets a dialog instead.
        if (activity.isFinishing()) return;
        final java.io.File file = AppUpdater.apkFile(activity);
        final Intent intent = attempt == 0
                ? installIntent(activity, file)
                : alternateInstallIntent(activity, file);
        // Taken before startActivity, so any pause caused by the installer comes after this time.
        final long requestedAt = android.os.SystemClock.uptimeMillis();
        NetworkLog.record(activity, "actualización -> instalador, intento " + (attempt + 1)
                + " (" + (attempt == 0 ? "ACTION_VIEW" : "ACTION_INSTALL_PACKAGE")
                + ", Android " + android.os.Build.VERSION.RELEASE + ")");
        try {
            activity.startActivity(intent);
        } catch (Throwable error) {
            NetworkLog.record(activity, "actualización -> no se pudo abrir el instalador en el intento "
                    + (attempt + 1) + ": " + error.getClass().getSimpleName());
            if (attempt == 0) {
                // A throw on the first intent goes straight to the second one without waiting.
                launchInstaller(activity, 1);
                return;
            }
            new AlertDialog.Builder(activity)
                    .setTitle("No se pudo abrir el instalador")
                    .setMessage("Tu TV no pudo abrir el instalador de Android. Instala el archivo manualmente.")
                    .setPositiveButton("Cerrar", null)
                    .show();
            return;
        }
        Toast.makeText(activity, "Abriendo el instalador de Android… puede tardar unos segundos",
                Toast.LENGTH_LONG).show();
        // Si la app no paso a segundo plano a tiempo, el instalador no aparecio.
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                // TvMath.installerOpened is given the last pause time and this request's time; if
                // it reports true, or the activity is finishing, the check ends quietly.
                if (activity.isFinishing() || TvMath.installerOpened(lastPausedAt, requestedAt)) return;
                NetworkLog.record(activity, "actualización -> el instalador no apareció en "
                        + (INSTALLER_WAIT_MS / 1000) + " s (intento " + (attempt + 1) + ")");
                if (attempt == 0) {
                    launchInstaller(activity, 1);
                    return;
                }
                new AlertDialog.Builder(activity)
                        .setTitle("El instalador no se abrió")
                        .setMessage("La actualización ya está descargada y verificada. Pulsa «Instalar de nuevo» (no hace falta descargar otra vez).")
                        .setPositiveButton("Instalar de nuevo", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The retry starts again from attempt 0, so each press can run
                                // through both intents once more.
                                launchInstaller(activity, 0);
                            }
                        })
                        .setNegativeButton("Cancelar", null)
                        .show();
            }
        }, INSTALLER_WAIT_MS);
    }

    /** Segunda via al instalador: ACTION_INSTALL_PACKAGE marcando la fuente
     *  como conocida. */
    private static Intent alternateInstallIntent(Activity activity, java.io.File file) {
        Intent intent = new Intent("android.intent.action.INSTALL_PACKAGE");
        if (android.os.Build.VERSION.SDK_INT >= 24) {
            // From API 24 a content URI under the authority "<package>.apk" is used, plus the
            // read-grant flag below, instead of a file path.
            intent.setDataAndType(android.net.Uri.parse(
                    "content://" + activity.getPackageName() + ".apk/update.apk"),
                    "application/vnd.android.package-archive");
        } else {
            // Below API 24 the installer reads the file path directly, so the file is made
            // world-readable first.
            file.setReadable(true, false);
            intent.setDataAndType(android.net.Uri.fromFile(file),
                    "application/vnd.android.package-archive");
        }
        intent.putExtra("android.intent.extra.NOT_UNKNOWN_SOURCE", true);
        intent.putExtra("android.intent.extra.RETURN_RESULT", false);
        intent.putExtra("android.intent.extra.INSTALLER_PACKAGE_NAME", activity.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /** Primera via al instalador: desde API 24 la de AppUpdater; antes,
     *  ACTION_VIEW sobre el archivo hecho legible para todos. */
    private static Intent installIntent(Activity activity, java.io.File file) {
        if (android.os.Build.VERSION.SDK_INT >= 24) {
            return AppUpdater.installIntent(activity);
        }
        // The parent directory is also made readable and executable for all, because another app
        // needs to traverse it to reach the file.
        file.setReadable(true, false);
        java.io.File directory = file.getParentFile();
        if (directory != null) {
            directory.setReadable(true, false);
            directory.setExecutable(true, false);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(android.net.Uri.fromFile(file),
                "application/vnd.android.package-archive");
        // NEW_TASK is added because the installer runs as a separate activity outside this app's
        // task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}

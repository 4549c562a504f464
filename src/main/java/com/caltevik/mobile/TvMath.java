package com.caltevik.mobile;

/** Cálculos puros de la interfaz de TV, sin widgets de Android. */
final class TvMath {
    /**
     * Same values as Android's DPAD key codes.
     */
    static final int KEY_UP = 19;
    static final int KEY_DOWN = 20;
    static final int KEY_LEFT = 21;
    static final int KEY_RIGHT = 22;
    static final int SECTION_TABS = 0;
    static final int SECTION_SIDEBAR = 1;
    static final int SECTION_CONTENT = 2;
    static final int MATCH_CARD_GAP = 18;
    static final int RECOVERY_CACHE_MS = 1500;
    static final int RECOVERY_CACHE_4K_MS = 2500;
    static final long SPLASH_MIN_MS = 800L;
    static final long SPLASH_MAX_MS = 3000L;
    static final long SPLASH_MAX_NO_CATALOG_MS = 7000L;

    /**
     * The first entry is the fallback for unknown options in aspectLabel and aspectIndex.
     */
    static final String[][] ASPECTS = {
            {"SURFACE_BEST_FIT", "Ajustar (sin recortar)"},
            {"SURFACE_FIT_SCREEN", "Llenar la pantalla (recorta los bordes)"},
            {"SURFACE_FILL", "Estirar"},
            {"SURFACE_16_9", "Forzar 16:9"},
            {"SURFACE_4_3", "Forzar 4:3"},
            {"SURFACE_ORIGINAL", "Tamaño original"}
    };

    // Barra superior adaptable por niveles. Nivel 0 = pantalla holgada; cada nivel
    // estrecha tabuladores, reloj y logo.
    static final int[] TOP_TAB_SP = {18, 17, 16, 15, 14, 13};
    /**
     * Indexed by top-bar level, with six entries like TOP_TAB_SP.
     */
    static final int[] TOP_TAB_PAD_DP = {18, 14, 11, 8, 6, 5};
    static final int[] TOP_CLOCK_SP = {22, 20, 18, 16, 15, 14};
    static final int[] TOP_LOGO_DP = {110, 100, 90, 80, 72, 64};

    private TvMath() {
    }

    /** Columnas de la cuadrícula: mínimo 3, sube con el ancho útil. */
    static int columns(int width, int reservedLeft) {
        // 96 px is taken for margins. At width 1920 with 240 reserved: 1584 / 164 = 9.66, rounded
        // to 10 columns. A negative width still gives 3.
        int usable = width - 96 - reservedLeft;
        return Math.max(3, Math.round(usable / 164f));
    }

    static int posterWidth(int width, int reservedLeft) {
        int available = width - 96 - reservedLeft;
        // Same example: 1584 / 10 - 26 = 132, then clamped to 100..190.
        int poster = available / columns(width, reservedLeft) - 26;
        return Math.min(190, Math.max(100, poster));
    }

    // Sobrecargas con el espacio lateral por defecto.
    static int gridAvailable(int width) { return gridAvailable(width, 240); }
    /**
     * Default reserved left space is 240.
     */
    static int columns(int width) { return columns(width, 240); }
    static int posterWidth(int width) { return posterWidth(width, 240); }

    /** Ancho útil de la cuadrícula central, descontando márgenes y el espacio lateral. */
    static int gridAvailable(int width, int reservedLeft) {
        return width - 96 - reservedLeft;
    }

    /** Caché en ms: base de 3 s, 8 s o 4 s según el caso, escalada por refuerzo y con tope de 9 s o 12 s. */
    static int cacheMs(boolean live, boolean ultraHd, int boost) {
        double[] boostScale = {1.0, 1.6, 2.4, 3.2};
        int base = live ? 3000 : ultraHd ? 8000 : 4000;
        int max = live ? 9000 : 12000;
        // The boost level is clamped to 0..3 before scaling. With 4K, boost 2 gives
        // 8000 × 2.4 = 19200, capped to 12000. A plain stream at boost 1 gives 6400.
        int scaled = (int) Math.round(base * boostScale[Math.max(0, Math.min(boostScale.length - 1, boost))]);
        return Math.min(max, scaled);
    }

    /** Sube la caché si hubo suficientes cortes en los últimos dos minutos, hasta 3 niveles y con 45 s entre subidas. */
    static boolean shouldBoostCache(long[] stretches, long now, int boost, long lastBoost) {
        return shouldBoostCache(stretches, now, boost, lastBoost, 2);
    }

    static boolean shouldBoostCache(long[] stretches, long now, int boost, long lastBoost, int minRecent) {
        // There are at most 3 boosts, and at least 45 s must pass between them.
        if (boost >= 3 || now - lastBoost < 45000L) {
            return false;
        }
        int recent = 0;
        for (long stretch : stretches) {
            long age = now - stretch;
            // Stretch timestamps later than now are ignored. The two-minute window includes its
            // edge, 120000 ms.
            if (age >= 0L && age <= 120000L) {
                recent++;
            }
        }
        return recent >= minRecent;
    }

    static String aspectLabel(String option) {
        for (String[] a : ASPECTS) {
            if (a[0].equals(option)) {
                return a[1];
            }
        }
        return ASPECTS[0][1];
    }

    static int aspectIndex(String option) {
        for (int i = 0; i < ASPECTS.length; i++) {
            if (ASPECTS[i][0].equals(option)) {
                return i;
            }
        }
        return 0;
    }

    /** Navegación circular: el último elemento vuelve al primero y viceversa. */
    static int wrap(int index, int size, int direction) {
        if (size <= 0) {
            return 0;
        }
        // Double modulo keeps negative steps in range: index 0, direction -1, size 5 gives 4.
        return ((index + direction) % size + size) % size;
    }

    /** Rampa de seek: 10 s en los dos primeros pasos, luego 20 s, 30 s y 60 s. */
    static long seekStep(int consecutive) {
        long[] steps = {10000L, 10000L, 20000L, 30000L, 60000L};
        // Steps beyond the table stay at 60 s, and negative counts use the first step.
        return steps[Math.max(0, Math.min(steps.length - 1, consecutive))];
    }

    /** Destino del salto: nunca antes de 0 ni a menos de 1,5 s del final si se conoce la duración. */
    static long seekTarget(long position, long delta, long duration) {
        long target = Math.max(0L, position + delta);
        if (duration > 0L) {
            // A duration of 0 or less counts as unknown and only the floor at 0 applies. For
            // position 50000, delta 20000 and duration 60000, the target is 58500.
            target = Math.min(target, Math.max(0L, duration - 1500L));
        }
        return target;
    }

    /** Alto que necesita el bloque de texto del hero: dos líneas de título, filas fijas y la sinopsis. */
    static int heroTextNeeded(int height) {
        int titleSp = heroTitleSp(height);
        // At height 230: 38 × 1.2 × 2 = 91.2, plus 60 of fixed rows, plus 3 × 22.2 = 66.6, which
        // gives 218.
        return (int) Math.ceil(titleSp * 1.2 * 2 + 17 + 12 + 21 + 10 + heroPlotLines(height) * 22.2);
    }

    static int heroPlotLines(int height) {
        // Same 230 and 190 thresholds as heroTitleSp, so the title size and the plot lines change
        // together.
        if (height >= 230) {
            return 3;
        }
        if (height >= 190) {
            return 2;
        }
        return 1;
    }

    static int heroTextAvailable(int height) {
        return height - 58;
    }

    static int heroTitleSp(int height) {
        if (height >= 230) {
            return 38;
        }
        if (height >= 190) {
            return 32;
        }
        return 26;
    }

    /** Lado de la tarjeta de plataforma: un noveno del ancho, entre 96 y 140. */
    static int platformCardSide(int width) {
        return Math.max(96, Math.min(140, width / 9));
    }

    /** Ancho de tarjeta de partido: unas tres tarjetas y cuarto visibles, menos el espacio entre ellas. */
    static int matchCardWidth(int width) {
        // At width 800: (752 / 3.25) rounded is 231, minus 18 gives 213. Widths from 1280 upward
        // hit the 300 cap.
        return Math.max(188, Math.min(300, Math.round((width - 48) / 3.25f) - MATCH_CARD_GAP));
    }

    /** Filas horizontales usan la misma anchura base que los pósters de la cuadrícula. */
    static int rowCardWidth(int width) {
        return Math.min(170, Math.max(118, posterWidth(width) + 8));
    }

    /** Primer nivel cuyo umbral cabe en el ancho dado; si ninguno cabe, el último. */
    static int topBarLevel(int[] thresholds, int width) {
        // Thresholds are expected from widest to narrowest. If none fits, the narrowest level is
        // used. An empty array returns -1.
        for (int level = 0; level < thresholds.length; level++) {
            if (thresholds[level] <= width) {
                return level;
            }
        }
        return thresholds.length - 1;
    }

    /** Formato del reloj superior: con fecha completa, abreviada o solo la hora según el nivel. */
    static String topClockFormat(int level, boolean is24Hour) {
        String time;
        if (is24Hour) {
            time = "HH:mm";
        } else {
            time = "h:mm a";
        }
        // Levels 0 to 3 show the full date, level 4 a short date, and 5 and up only the time.
        if (level <= 3) {
            return "EEE d MMM   ".concat(time);
        }
        if (level == 4) {
            return "d MMM  ".concat(time);
        }
        return time;
    }

    static int tabIndex(String[] tabs, String tab) {
        for (int i = 0; i < tabs.length; i++) {
            if (tabs[i].equals(tab)) {
                return i;
            }
        }
        return -1;
    }

    /** Fila más cercana por encima del foco: índice del elemento con la izquierda más próxima. */
    static int rowAbove(int focusTop, int focusLeft, int[] tops, int[] lefts, int tolerance) {
        int targetTop = Integer.MIN_VALUE;
        for (int top : tops) {
            if (top <= focusTop + 4 && top > targetTop) {
                targetTop = top;
            }
        }
        if (targetTop == Integer.MIN_VALUE) {
            return -1;
        }
        int best = -1;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < tops.length; i++) {
            // First the greatest top at most 4 px below the focus top is chosen. Then, among
            // elements no more than the tolerance above that top, the one with the closest left
            // edge wins. On ties the lower index wins. tops and lefts must have the same length.
            if (tops[i] > focusTop + 4 || tops[i] < targetTop - tolerance) {
                continue;
            }
            int distance = Math.abs(lefts[i] - focusLeft);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }

    /** Rectángulo de la vista previa relativo al origen dado, reducido por el margen interior. */
    static int[] previewRect(int left, int top, int width, int height,
                             int originLeft, int originTop, int insetPx) {
        int[] rect = new int[4];
        rect[0] = left - originLeft + insetPx;
        rect[1] = top - originTop + insetPx;
        // Width and height never drop below 1 px.
        rect[2] = Math.max(1, width - 2 * insetPx);
        rect[3] = Math.max(1, height - 2 * insetPx);
        return rect;
    }

    /** Verdadero si pasaron al menos dos minutos desde la salida. */
    static boolean awayLongEnough(long leftAt, long now) {
        // A leftAt of 0 means there was never an exit.
        return leftAt > 0L && now - leftAt >= 120000L;
    }

    static boolean installerOpened(long pausedAt, long requestedAt) {
        return pausedAt >= requestedAt;
    }

    /** Qué cambios de sección permite cada tecla. */
    static boolean moveAllowed(int from, int to, int key) {
        // From the tabs you can only go down, and into them only up. Sidebar to content needs
        // right, content to sidebar needs left.
        if (from == to) {
            return true;
        }
        if (from == SECTION_TABS) {
            return key == KEY_DOWN;
        }
        if (to == SECTION_TABS) {
            return key == KEY_UP;
        }
        if (from == SECTION_SIDEBAR) {
            return key == KEY_RIGHT;
        }
        return key == KEY_LEFT;
    }

    static int recoveryCacheMs(boolean largeFrame) {
        return largeFrame ? RECOVERY_CACHE_4K_MS : RECOVERY_CACHE_MS;
    }

    static boolean splashDone(long elapsed, boolean hasCatalog, boolean loading) {
        // The splash always lasts 800 ms. With a catalog it ends when loading finishes or at 3 s.
        // Without a catalog it ends at 7 s.
        if (elapsed < SPLASH_MIN_MS) {
            return false;
        }
        if (hasCatalog && !loading) {
            return true;
        }
        if (hasCatalog && elapsed >= SPLASH_MAX_MS) {
            return true;
        }
        return elapsed >= SPLASH_MAX_NO_CATALOG_MS;
    }
}

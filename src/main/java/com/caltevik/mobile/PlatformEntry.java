package com.caltevik.mobile;

/** En que plataformas esta una ficha del catalogo y de cuales es original. */
final class PlatformEntry {
    /** "movie:123" o "series:45". */
    final String key;
    final String[] platforms;
    final String[] originals;

    PlatformEntry(String key, String[] platforms, String[] originals) {
        this.key = key;
        this.platforms = platforms;
        this.originals = originals;
    }

    boolean has(String platform) {
        for (String name : platforms) {
            if (name.equalsIgnoreCase(platform)) return true;
        }
        return false;
    }
}

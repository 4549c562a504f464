package com.caltevik.mobile;

import java.util.ArrayList;
import java.util.List;

/** Mezcla de dos listas ya ordenadas, una y una. Sin Android. */
final class ListMix {
    private ListMix() {}

    /** a0, b0, a1, b1...; lo que sobra de la lista mas larga va al final en su orden. */
    static <T> ArrayList<T> weave(List<T> a, List<T> b) {
        ArrayList<T> out = new ArrayList<>(a.size() + b.size());
        for (int i = 0; i < Math.max(a.size(), b.size()); i++) {
            if (i < a.size()) out.add(a.get(i));
            if (i < b.size()) out.add(b.get(i));
        }
        return out;
    }
}

package unnamed;

/**
 * The program's texts. The strings are hidden from readers of this source: a key stands for its
 * text and is shown as it is.
 */
public final class Lang {
    // one language: no language choice is shown
    public static final String[] languages = {"en"};

    /**
     * Every text is its key, returned unchanged.
     */
    public static String get(String key) {
        return key;
    }

    public static String getVariant(String key, int n) {
        return key;
    }
}

package unnamed;

/** Puts text with line breaks into a TextScreen. */
public final class TextFormatter {
    /** Each line of text (split at \n, \r\n or \r) is added with addText; addBreak goes between them. */
    public static void appendFormatted(TextScreen screen, String text, int style, int color, int x) {
        if (text == null) {
            text = "";
        }

        int start = 0;
        int length = text.length();
        boolean first = true;

        for (int pos = 0; pos <= length; ++pos) {
            // A virtual '\n' past the end flushes the last line, so empty text still adds one
            // empty text.
            char ch = pos < length ? text.charAt(pos) : '\n';
            if (ch != '\n' && ch != '\r') {
                continue;
            }

            if (!first) {
                screen.addBreak(x);
            }

            // Only the first line starts its own line at x; later ones append to the line addBreak
            // has just opened with indent x.
            screen.addText(text.substring(start, pos), color, style, first ? x : -1);
            first = false;
            // "\r\n" counts as one break, not two.
            if (ch == '\r' && pos + 1 < length && text.charAt(pos + 1) == '\n') {
                ++pos;
            }

            start = pos + 1;
        }
    }
}

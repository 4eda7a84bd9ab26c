package com.zalviren.cover.ris.runtime.util;

/**
 * Minimal replacement for String.format: every conversion but %n (a line separator) prints the
 * next argument with append, so width, precision and flags have no effect, e.g. "%5.2f" prints the
 * same as "%s".
 */
public final class StringFormat {
    private static void formatInto(final TextBuilder buffer, final String format, final Object... args) {
        final int length = format.length();
        int ap = 0;
        for (int cp = 0; cp < length; cp++) {
            char c = format.charAt(cp);
            if (c != '%') {
                buffer.append(c);
                continue;
            }
            // A lone '%' at the end of the pattern ends output without consuming an argument.
            if (++cp >= length) {
                return;
            }
            c = format.charAt(cp);
            if (c == '%') {
                buffer.append('%');
                continue;
            }
            if (c == 'n') {
                buffer.append(System.lineSeparator());
                continue;
            }
            // Skip flags and width up to the conversion character; the argument is printed as-is
            while (cp < length) {
                switch (c) {
                    case 'A':
                    case 'B':
                    case 'C':
                    case 'E':
                    case 'G':
                    case 'H':
                    case 'S':
                    case 'T':
                    case 'X':
                    case 'a':
                    case 'b':
                    case 'c':
                    case 'd':
                    case 'e':
                    case 'f':
                    case 'g':
                    case 'h':
                    case 'n':
                    case 'o':
                    case 's':
                    case 't':
                    case 'x':
                    case '%': {
                        c = 0;
                        break;
                    }
                    default: {
                        c = format.charAt(++cp);
                        continue;
                    }
                }
                break;
            }
            // Arguments are consumed strictly in order; there must be at least as many arguments
            // as conversions.
            buffer.append(args[ap++]);
        }
    }

    public static String format(final String format, final Object... args) {
        final TextBuilder buffer = new TextBuilder();
        formatInto(buffer, format, args);
        return buffer.toString();
    }
}

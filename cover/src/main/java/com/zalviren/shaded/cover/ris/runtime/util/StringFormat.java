package com.zalviren.shaded.cover.ris.runtime.util;

import com.zalviren.cover.ris.runtime.util.TextBuilder;

/**
 * Minimal replacement for String format built on TextBuilder.
 * Each conversion except %n appends the next argument as is; %n appends
 * a line separator; flags, width and
 * precision are skipped.
 */
public final class StringFormat {

    private static void appendFormatted(
            TextBuilder builder,
            String s,
            Object ...args
    ) {
        int iArg = 0;
        final int l = s.length();
        for (int n = 0; n < l; ++n) {
            char c = s.charAt(n);
            if (c != '%') {
                builder.append(c);
                continue;
            }
            ++n;
            // A lone % at the end of the string is dropped and formatting stops.
            if (n >= l) {
                return;
            }
            c = s.charAt(n);
            if (c == '%') {
                builder.append('%');
                continue;
            }
            char conv = c;

            // Flag, width and precision characters are skipped up to the conversion letter: "%08x"
            // skips '0' and '8' and stops at 'x'.
            while (n < l) {
                switch (conv) {
                    case 'h': case 'n': case 'b': case 's': case 'S':
                    case 'c': case 'C': case 'd': case 'o': case 'x':
                    case 'X': case 'e': case 'E': case 'f': case 'g':
                    case 'G': case 'a': case 'A': case 't': case 'T':
                    case 'H': case '%':
                        break;
                    default:
                        ++n;
                        conv = s.charAt(n);
                        continue;
                }
                break;
            }
            if (conv == 'n') {
                builder.append(System.lineSeparator());
                continue;
            }
            // ignore flags, just append an argument
            builder.append(args[iArg++]);
        }
    }


    /**
     * Formats a parameterized string using a TextBuilder to collect the result.
     *
     * <p>
     * Example usage:
     * <pre>
     * <code>
     * String formatted = StringFormat.format("Hello %s!", "World");
     * </code>
     * </pre>
     *
     * @param s format string
     * @param args arguments to insert
     * @return formatted string
     */
    public static String format(String s, Object ...args){
        TextBuilder builder = new TextBuilder();
        appendFormatted(builder, s, args);
        return builder.toString();
    }
}

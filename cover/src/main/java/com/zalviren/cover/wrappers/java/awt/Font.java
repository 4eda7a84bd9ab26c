package com.zalviren.cover.wrappers.java.awt;

/**
 * Wrapper for Font.
 *
 * <br>This wrapper wraps the following methods:
 * <li><pre>
 * public static Font createFont(final int fontFormat, final InputStream fontStream)
 * public static Font[] createFonts(final InputStream fontStream)
 * </pre></li>
 *
 */
public class Font {
    /**
     * {@see java.awt.Font#createFont(int, java.io.InputStream)}.
     * <br/><code>(ILjava/io/InputStream;)Ljava/awt/Font;</code>
     */
    public static java.awt.Font createFont(int fontFormat, java.io.InputStream fontStream) throws java.awt.FontFormatException, java.io.IOException {
        // A static factory has no receiver, so a null typed as java.awt.Font fills the receiver
        // slot. The stream is the one listed argument.
        com.zalviren.cover.agent.defender.Runtime.checkFileDelete("java.awt.Font.createFont:(ILjava/io/InputStream;)Ljava/awt/Font;", (java.awt.Font)null, new Object[] {
            fontStream,
        });
        return java.awt.Font.createFont(fontFormat, fontStream);
    }

    /**
     * {@see java.awt.Font#createFonts(java.io.InputStream)}.
     * <br/><code>(Ljava/io/InputStream;)[Ljava/awt/Font;</code>
     */
    public static java.awt.Font[] createFonts(java.io.InputStream fontStream) throws java.awt.FontFormatException, java.io.IOException {
        // The argument array here is empty, so the stream reaches only the real call below.
        com.zalviren.cover.agent.defender.Runtime.checkFileDelete("java.awt.Font.createFonts:(Ljava/io/InputStream;)[Ljava/awt/Font;", (java.awt.Font)null, new Object[] {
        });
        return java.awt.Font.createFonts(fontStream);
    }
}

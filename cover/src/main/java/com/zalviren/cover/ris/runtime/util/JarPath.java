/*
 * Parses the path of a jar: URL into a decoded string and the offsets of its '!' separators. Part
 * 0 is the outer file path, and each later part is an entry inside the archive named by the parts
 * before it.
 */
package com.zalviren.cover.ris.runtime.util;

import com.zalviren.shaded.cover.ris.runtime.util.RuntimeUtil;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;

public final class JarPath {
    private final String path;
    private final int[] separators;

    public static JarPath parse(final URL url) {
        final String path = url.getPath();
        assert "jar".equals(url.getProtocol()) : String.format("Expected jar protocol but got %s", url.getProtocol());
        assert path.startsWith("file:") : String.format("Expected path that starts with \"file:\" but got %s", path);
        // Drops the leading "file:" so part 0 is a file system path.
        final String substring = path.substring(5);
        String decoded;
        try {
            // URLDecoder also turns '+' into a space, so a literal '+' is escaped first. Every Java
            // platform supports UTF-8, so the catch below cannot run.
            decoded = URLDecoder.decode(substring.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError("Unreachable");
        }
        // Only the first "BOOT-INF/classes!" loses its '!', so classes under that directory stay
        // entries of the outer jar; e.g. /app.jar!/BOOT-INF/classes!/a/B.class becomes two parts,
        // /app.jar and BOOT-INF/classes/a/B.class.
        final String sane = RuntimeUtil.replaceFirst(decoded, "BOOT-INF/classes!", "BOOT-INF/classes");
        // Counts separators first to size the array exactly, then records their offsets in a
        // second pass.
        int count = 0;
        for (int i = 0; i < sane.length(); ++i) {
            if (sane.charAt(i) == '!') {
                ++count;
            }
        }
        final int[] separators = new int[count];
        int index = 0;
        for (int j = 0; j < sane.length(); ++j) {
            if (sane.charAt(j) == '!') {
                separators[index++] = j;
            }
        }
        return new JarPath(sane, separators);
    }

    private JarPath(String path, int[] separators) {
        assert separators.length > 0 : "Jar URLs should have at least one '!' separator";
        this.path = path;
        this.separators = separators;
    }

    public final String getPart(final int index) {
        assert index >= 0 : String.format("Expected index >= 0 but got %d", index);
        assert index <= separators.length : String.format(
                "Expected index <= separators.length but index = %d and  separators.length = %d", index, separators.length);
        // Part i runs from just after separator i-1 to separator i; after the first part a leading
        // '/' is skipped, so "!/lib/x.jar!" yields "lib/x.jar".
        final int startOffset = (index == 0) ? 0 : (separators[index - 1] + 1);
        final int endOffset = (index == separators.length) ? path.length() : separators[index];
        int start = startOffset;
        if (index > 0 && path.charAt(start) == '/') {
            ++start;
        }
        return path.substring(start, endOffset);
    }

    public final String getPrefix(final int count) {
        assert count > 0 : String.format("Expected count >= 1 but got %d", count);
        assert count <= separators.length + 1 : String.format(
                "Expected count <= separators.length + 1 but count = %d and separators.length = %d", count,
                separators.length);
        // The prefix ends just before separator count-1, or at the end of the path when count
        // covers every part.
        final int index = (count == separators.length + 1) ? path.length() : separators[count - 1];
        return path.substring(0, index);
    }

    public final int getPartCount() {
        return separators.length + 1;
    }

    @Override
    public final String toString() {
        return path;
    }
}

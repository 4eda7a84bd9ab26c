/*
 * Reads a class's .class resource through a class loader and wraps it in an ASM ClassReader. A
 * null loader is served by a parentless loader that sees only bootstrap resources. Non-jar URLs
 * are streamed through the loader. Jar URLs are split by JarPath and opened part by part, and each
 * nested archive is extracted to a temporary file. Opened archives are cached by path prefix and
 * stay open until close.
 */
package com.zalviren.cover.ris.runtime.util;

import com.zalviren.cover.ris.runtime.exceptions.ClassNotFoundInLoaderException;
import com.zalviren.cover.ris.runtime.exceptions.ClassReadException;
import com.zalviren.shaded.cover.ris.runtime.util.RuntimeUtil;
import com.zalviren.shaded.org.objectweb.asm.ClassReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.annotation.Nullable;

public final class ClassResourceReader implements AutoCloseable {
    private static final ClassLoader bootLoader;
    /**
     * Keyed by JarPath prefix, e.g. the outer jar path, or that path plus '!' and an inner jar
     * entry.
     */
    private final ObjectMap<String, ZipFile> zipCache = new ObjectMap<String, ZipFile>();
    private final ObjectList<ZipFile> openZips = new ObjectList<ZipFile>();

    static {
        bootLoader = new ClassLoader(null) {
        };
    }

    @Nullable
    private static URL findResource(@Nullable final ClassLoader loader, final String resource) {
        return (loader == null) ? bootLoader.getResource(resource) : loader.getResource(resource);
    }

    public static boolean hasResource(@Nullable final ClassLoader loader, final String resource) {
        final URL url = findResource(loader, resource);
        return url != null;
    }

    public final ClassReader readClass(@Nullable final ClassLoader loader, final String name) {
        try {
            final String resource = name + ".class";
            final URL url = findResource(loader, resource);
            if (url == null) {
                throw new ClassNotFoundInLoaderException(loader, name);
            }
            InputStream stream;
            if (!"jar".equals(url.getProtocol())) {
                stream = (loader == null) ? bootLoader.getResourceAsStream(resource) : loader.getResourceAsStream(resource);
                if (stream == null) {
                    throw new ClassNotFoundInLoaderException(loader, name);
                }
            } else {
                // For jar:file:/a/app.jar!/lib/dep.jar!/x/Y.class there are three parts: the
                // archive is opened from the first two, with lib/dep.jar extracted from
                // /a/app.jar, and the entry read is the last part, x/Y.class.
                final JarPath path = JarPath.parse(url);
                final int parts = path.getPartCount();
                assert parts >= 2 : String.format("Expected parts >= 2 but got %d", parts);
                final ZipFile zip = this.openZip(path, parts - 1);
                final ZipEntry entry = ClassResourceReader.findEntry(path, zip, parts - 1);
                stream = zip.getInputStream(entry);
            }
            // Closing the entry stream leaves its ZipFile open in the cache for later classes.
            try {
                return new ClassReader(stream);
            } finally {
                stream.close();
            }
        } catch (IOException e) {
            throw new ClassReadException(loader, name, e);
        }
    }

    private ZipFile openZip(final JarPath path, final int count) throws IOException {
        // count is how many leading parts name the archive, leaving at least one part for the
        // entry inside it.
        assert count > 0 : String.format("Expected count >= 1 but got %d", count);
        assert count < path.getPartCount() : String.format(
                "Expected count < path.getPartCount() but count = %d and path.getPartCount() = %d", count,
                path.getPartCount());
        final String prefix = path.getPrefix(count);
        ZipFile result = zipCache.get(prefix);
        if (result != null) {
            return result;
        }
        // One part is a plain file path; deeper levels recurse to open the cached parent archive
        // and extract the entry from it.
        if (count == 1) {
            result = new ZipFile(new File(prefix));
        } else {
            // Nested archives are extracted to a temporary file first
            final ZipFile outer = this.openZip(path, count - 1);
            final ZipEntry entry = findEntry(path, outer, count - 1);
            result = openZip(outer.getInputStream(entry));
        }
        zipCache.put(prefix, result);
        openZips.add(result);
        return result;
    }

    private static ZipFile openZip(final InputStream stream) throws IOException {
        final File file = RuntimeUtil.createTempFile("cra-", ".zip");
        // try-with-resources closes the output before the file is opened as a zip, so every copied
        // byte is on disk first.
        try (final FileOutputStream output = new FileOutputStream(file)) {
            RuntimeUtil.copyStream(stream, output);
        }
        // Open for reading and delete the file once closed
        return new ZipFile(file, 5);
    }

    private static ZipEntry findEntry(final JarPath path, final ZipFile zip, final int index) {
        // A missing entry throws AssertionError rather than IOException, naming the entry, the
        // archive prefix and the whole path.
        final String name = path.getPart(index);
        final ZipEntry entry = zip.getEntry(name);
        if (entry != null) {
            return entry;
        }
        final TextBuilder builder = new TextBuilder();
        builder.append("Entry '");
        builder.append(name);
        builder.append("' not found in '");
        builder.append(path.getPrefix(index));
        builder.append("' when trying to read '");
        builder.append(path);
        builder.append("'");
        throw new AssertionError(builder.toString());
    }

    @Override
    public final void close() throws IOException {
        // A later readClass then reopens archives instead of reusing closed ones.
        zipCache.clear();
        for (final ZipFile zip : openZips) {
            zip.close();
        }
    }
}

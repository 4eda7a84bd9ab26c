package com.zalviren.cover.commons.files;

import com.zalviren.cover.logging.LoggerFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.slf4j.Logger;

/**
 * This utility class contains helper functions for File management and inspection.
 */
public class FileUtils {

    private static final Logger logger = LoggerFactory.getLogger(FileUtils.class);

    /**
     * Helper function to output the contents of a file.
     *
     * @param path the path for the file you want to convert to a string
     * @return a string representation of the file(and its contents)
     */
    public static String describeContents(Path path) {
        // MessageFormat formats numeric arguments with locale grouping, so 1234 lines print as
        // "1,234".
        String contents = MessageFormat.format("File {0}", path);

        try {
            // Reads as UTF-8. Undecodable bytes raise an IOException, which is reported in the
            // text rather than thrown.
            List<String> fileLines = Files.readAllLines(path);
            contents += MessageFormat.format(", {0} lines:", fileLines.size());
            for (int i = 0; i < fileLines.size(); i++) {
                // Line numbers start at 1 and are right-aligned to four columns, for example "
                // 7: text". String.format avoids the grouping MessageFormat would add.
                contents +=  MessageFormat.format("\n{0}: {1}",
                                                  String.format("%4d", 1 + i),
                                                  fileLines.get(i));
            }
        } catch (IOException e) {
            contents += MessageFormat.format("\nCouldn''t read contents due to IOException: {0}", e);
        }

        return contents;
    }

    public static Path resolvePath(final Path base, final Path other) {
        final Path basePath = base.toAbsolutePath();
        final Path path;
        // An absolute argument is returned unnormalized. A relative one is resolved against the
        // absolute base and normalized: base /a/b with ../c gives /a/c.
        if (other.isAbsolute()) {
            path = other;
        } else {
            path = basePath.resolve(other).normalize();
        }
        return path;
    }

    /**
     * Helper function to output the description/attributes of a file.
     *
     * @param path the path for the file you want to describe
     * @return a textual representation of the file attributes
     */
    public static List<String> describeAttributes(Path path) {
        List<String> desc = new ArrayList<>();
        try {
            // Symbolic links are followed here, so the attributes are those of the link target.
            BasicFileAttributes attr = Files.readAttributes(path, BasicFileAttributes.class);
            if (attr.isDirectory()) {
                desc.add("- directory");
            }
            if (attr.isRegularFile()) {
                desc.add("- regular file");
            }
            if (attr.isSymbolicLink()) {
                desc.add("- symbolic link");
            }
            desc.add("- created: " + attr.creationTime());
            desc.add("- last modified: " + attr.lastModifiedTime());
            desc.add("- last accessed: " + attr.lastAccessTime());
            desc.add("- size: " + attr.size());
        } catch (IOException e) {
            // Errors are added to the list instead of thrown, so the result always has at least
            // one line.
            desc.add("- attributes could not be read: " + e.getMessage());
        }
        return desc;
    }

    private static Stream resolveAll(List<String> strings, Path parent) {
        return strings.stream().map(m -> parent.resolve(m));
    }

    private static Path toPath(String name) {
        return Paths.get(name);
    }
}

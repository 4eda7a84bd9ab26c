package com.zalviren.cover.commons.files;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class PatternFileFinder {
    private final Pattern pattern;

    /**
     * Creates a finder for regular files whose name matches a given pattern.
     *
     * @param pattern a regular expression pattern the files' name must match
     */
    public PatternFileFinder(Pattern pattern) {
        // Only checked when assertions are enabled.
        assert pattern != null : "null pattern not allowed";
        this.pattern = pattern;
    }

    /**
     * Find the files that match the pattern
     *
     * @param start where to start looking (recursively) for matching files.
     * @return The matching files
     */
    public final List<Path> findMatching(Path start) {
        if (start == null) {
            return Collections.emptyList();
        }

        // try-with-resources closes the directory handles held by the walk. The walk includes
        // start itself, so a regular file passed as start is tested too.
        try (Stream<Path> walk = Files.walk(start)){
            // matches() requires the whole file name to match, not a substring. Sorting gives a
            // stable path order.
            return walk.filter(Files::isRegularFile)
                    .filter(p -> pattern.matcher(p.getFileName().toString()).matches())
                    .sorted()
                    .collect(Collectors.toList());
        } catch (IOException e) {
            // An unreadable or missing start directory gives an empty list, not an exception.
            return Collections.emptyList();
        }
    }
}

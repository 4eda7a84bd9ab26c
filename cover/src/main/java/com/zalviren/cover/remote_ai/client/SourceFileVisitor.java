/*
 * Walks a file tree until it finds the first file whose absolute path ends with the target path.
 * It passes that file's lines to the consumer, sets the shared found flag and stops the walk.
 */
package com.zalviren.cover.remote_ai.client;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

final class SourceFileVisitor extends SimpleFileVisitor<Path> {
    private Path targetPath;
    private Consumer<List<String>> lineConsumer;
    private AtomicBoolean found;
    private SourceCodeIndex owner;

    SourceFileVisitor(SourceCodeIndex owner, Path targetPath, Consumer<List<String>> lineConsumer, AtomicBoolean found) {
        this.owner = owner;
        this.targetPath = targetPath;
        this.lineConsumer = lineConsumer;
        this.found = found;
    }

    @Override
    public final FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        Objects.requireNonNull(file);
        Objects.requireNonNull(attrs);

        // Path.endsWith compares whole name elements, so b/Foo.java matches /a/b/Foo.java but not
        // /a/xb/Foo.java.
        if (file.toAbsolutePath().endsWith(this.targetPath)) {
            // Files.readAllLines decodes the file as UTF-8.
            List<String> lines = Files.readAllLines(file);
            this.lineConsumer.accept(lines);

            this.found.set(true);
            return FileVisitResult.TERMINATE;
        }

        return FileVisitResult.CONTINUE;
    }
}

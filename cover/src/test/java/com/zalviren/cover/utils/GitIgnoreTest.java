package com.zalviren.cover.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GitIgnoreTest {

  @TempDir Path dir;

  @Test
  void leavesAnIgnoreFileThatIsNotUtf8Untouched() throws Exception {
    byte[] latin1 = "/caf\u00e9\n/build\n".getBytes(StandardCharsets.ISO_8859_1);
    Files.write(dir.resolve(".gitignore"), latin1);

    GitIgnore.ignore(dir, dir.resolve("out/x.txt"), "generated");

    assertArrayEquals(latin1, Files.readAllBytes(dir.resolve(".gitignore")));
  }
}

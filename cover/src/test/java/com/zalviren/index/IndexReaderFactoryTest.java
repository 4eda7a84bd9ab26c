package com.zalviren.index;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.reflect.MethodSpecification;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The index lists the classes of the code under test that the class path's entries hold. */
class IndexReaderFactoryTest {

  /** A class of the code under test, copied to a folder of its own with the class it is in. */
  public static class Sample implements Runnable {
    @Override
    public void run() {}
  }

  @Test
  void indexListsTheClassesOfAFolderEntry(@TempDir Path classes) throws Exception {
    for (Class<?> type : List.of(Sample.class, IndexReaderFactoryTest.class)) {
      String file = type.getName().replace('.', '/') + ".class";
      Path copy = classes.resolve(file);
      Files.createDirectories(copy.getParent());
      try (InputStream in = type.getClassLoader().getResourceAsStream(file)) {
        Files.copy(in, copy);
      }
    }
    MethodIndex index = IndexReaderFactory.create()
        .readIndex("tests", Classpath.buildClasspath().withEntries(classes), new MethodSpecification())
        .get();
    List<String> subtypes = index.subtypesOf(Runnable.class.getName(), "com.zalviren.index").stream()
        .map(candidate -> candidate.methodId.getClassName())
        .collect(Collectors.toList());
    assertEquals(List.of(Sample.class.getName()), subtypes);
  }
}

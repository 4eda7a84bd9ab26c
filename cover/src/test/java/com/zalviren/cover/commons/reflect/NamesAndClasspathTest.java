package com.zalviren.cover.commons.reflect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.reflect.typename.TypeName;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The name and class-path forms that the services and checks pass between each other. */
class NamesAndClasspathTest {

  @Test
  void classAndMethodNamesConvertBetweenTheirForms() {
    ClassName entry = ClassName.ofString("java.util.Map$Entry");
    assertEquals("Ljava/util/Map$Entry;", entry.getTypeDescriptor());
    assertEquals("java.util.Map.Entry", entry.getQualifiedClassName());
    assertEquals(entry, ClassName.ofDescriptor("Ljava/util/Map$Entry;"));
    assertEquals(ClassName.ofClass(java.util.Map.Entry.class), entry);
    assertEquals("", ClassName.ofDescriptor("LFoo;").getPackageName());
    assertThrows(IllegalArgumentException.class, () -> ClassName.ofDescriptor("I"));

    assertEquals("String[][]", TypeName.ofDescriptor("[[Ljava/lang/String;").toString());
    assertEquals("[I", TypeName.ofDescriptor("[I").getTypeDescriptor());

    MethodIdentifier get = MethodIdentifier.parse("java.util.List.get:(I)Ljava/lang/Object;");
    assertEquals("get", get.getMethodName());
    assertEquals("java.util.List.get:(I)Ljava/lang/Object;", get.toJbmcSignature());
  }

  @Test
  void classpathExpandsWildcardsAndSurvivesSerialization(@TempDir Path dir) throws Exception {
    Files.createFile(dir.resolve("a.jar"));
    Files.createFile(dir.resolve("notes.txt"));
    Path classes = Files.createDirectory(dir.resolve("classes"));

    Classpath classpath =
        Classpath.parseClasspath(
            classes + File.pathSeparator + dir + File.separator + "*");

    assertEquals(2, classpath.size());
    assertEquals(classpath, Classpath.deserialize(classpath.serialize()));
  }
}

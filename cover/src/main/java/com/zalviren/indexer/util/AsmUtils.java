package com.zalviren.indexer.util;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.MethodNode;

/** Helpers of the indexer over class files and their methods. */
public final class AsmUtils {

  private AsmUtils() {}

  /** A method that is neither static nor a constructor or static initialiser. */
  public static boolean isInstanceMethod(MethodNode method) {
    return (method.access & Opcodes.ACC_STATIC) == 0 && !method.name.startsWith("<");
  }

  /**
   * Whether the identifier's first word is one of the prefixes: "getName" and "get" start with
   * "get", "getaway" does not.
   */
  public static boolean identifierStartsWithAnyOf(String identifier, String... prefixes) {
    for (String prefix : prefixes) {
      if (identifier.startsWith(prefix)
          && (identifier.length() == prefix.length()
              || !Character.isLowerCase(identifier.charAt(prefix.length())))) {
        return true;
      }
    }
    return false;
  }

  /** Archive entries that are no classes to index: other files, module and package infos. */
  public static boolean shouldNotBeIndexed(String entryName) {
    return !entryName.endsWith(".class")
        || entryName.endsWith("module-info.class")
        || entryName.endsWith("package-info.class");
  }

  /** The number of entries of an archive; 1 for any other file. */
  public static int numberOfFiles(File file) {
    String name = file.getName().toLowerCase();
    if ((name.endsWith(".jar") || name.endsWith(".jmod")) && file.isFile()) {
      try (ZipFile zip = new ZipFile(file)) {
        return zip.size();
      } catch (IOException e) {
        return 1;
      }
    }
    return 1;
  }
}

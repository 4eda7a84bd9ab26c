package com.zalviren.indexer.util;

import com.zalviren.cover.commons.adt.Pair;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.zip.CRC32;

import org.objectweb.asm.ClassReader;

/** Reading and checksumming the files the indexer scans. */
public final class ClassFiles {

  private ClassFiles() {}

  /**
   * Reads one class from the stream (to its end, or to the end of the current archive entry) and
   * returns it with the checksum of its bytes.
   */
  public static Pair<ClassReader, Long> readClass(InputStream stream) {
    byte[] bytes;
    try {
      bytes = stream.readAllBytes();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    CRC32 crc = new CRC32();
    crc.update(bytes);
    return Pair.of(new ClassReader(bytes), crc.getValue());
  }

  /** The checksum of the file's contents. */
  public static long checksum(File file) throws IOException {
    CRC32 crc = new CRC32();
    crc.update(Files.readAllBytes(file.toPath()));
    return crc.getValue();
  }
}

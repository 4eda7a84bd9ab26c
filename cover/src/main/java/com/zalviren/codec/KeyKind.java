package com.zalviren.codec;

/** The five different kinds of keys used in the index */
public enum KeyKind {
  KEY_LOCAL_DATA,

  KEY_CHILD_DATA,

  /**
   * Values under this kind are FuzzState. visitFileContents scans them as one key range.
   */
  KEY_FILE_CONTENTS,

  /** Entries such as the format version that are not tied to one name. */
  KEY_ADMINISTRATIVE,

  KEY_FACTORY_DATA;
}

/*
 * Stands in for java.io.File calls: each static method takes the File as its first parameter (none
 * for the static createTempFile overloads), reports the call to the defender Runtime, then makes
 * the real call and returns its result unchanged. delete and deleteOnExit report to
 * checkFileDelete alone; every other method reports to checkFileCreate and then checkFileWrite
 * with the same key, receiver and argument array. The key joins class, method name and JVM
 * descriptor, and the array holds some or all of the call's arguments, with primitives boxed. A
 * check that throws stops the sequence before the File is touched.
 */
package com.zalviren.cover.wrappers.java.io;

/**
 * Wrapper for File.
 *
 * <br>This wrapper wraps the following methods:
 * <li><pre>
 * public static File createTempFile(final String prefix, final String suffix)
 * public static File createTempFile(final String prefix, final String suffix, final File directory)
 * public boolean delete()
 * public void deleteOnExit()
 * public boolean mkdir()
 * public boolean mkdirs()
 * public boolean renameTo(final File dest)
 * public boolean setExecutable(boolean executable)
 * public boolean setExecutable(boolean executable, final boolean ownerOnly)
 * public boolean setLastModified(final long time)
 * public boolean setReadOnly()
 * public boolean setReadable(boolean readable)
 * public boolean setReadable(boolean readable, final boolean ownerOnly)
 * public boolean setWritable(boolean writable)
 * public boolean setWritable(boolean writable, final boolean ownerOnly)
 * public boolean canWrite()
 * public boolean createNewFile()
 * </pre></li>
 *
 */
public class File {
    /**
     * {@see java.io.File#canWrite()}.
     * <br/><code>(Ljava/io/File;)Z</code>
     */
    public static boolean canWrite(java.io.File _self) {
        // A read-only query, yet it goes through the same create-then-write pair as the mutating
        // methods; the empty array leaves the File receiver as the only subject of the check.
        com.zalviren.cover.agent.defender.Runtime.checkFileCreate("java.io.File.canWrite:()Z", _self, new Object[] {
        });
        com.zalviren.cover.agent.defender.Runtime.checkFileWrite("java.io.File.canWrite:()Z", _self, new Object[] {
        });
        return _self.canWrite();
    }

    /**
     * {@see java.io.File#createNewFile()}.
     * <br/><code>(Ljava/io/File;)Z</code>
     */
    public static boolean createNewFile(java.io.File _self) throws java.io.IOException {
        // createNewFile has no arguments, so both checks see only the key and the File;
        // IOException from the real call is not caught here.
        com.zalviren.cover.agent.defender.Runtime.checkFileCreate("java.io.File.createNewFile:()Z", _self, new Object[] {
        });
        com.zalviren.cover.agent.defender.Runtime.checkFileWrite("java.io.File.createNewFile:()Z", _self, new Object[] {
        });
        return _self.createNewFile();
    }

    /**
     * {@see java.io.File#createTempFile(java.lang.String, java.lang.String)}.
     * <br/><code>(Ljava/lang/String;Ljava/lang/String;)Ljava/io/File;</code>
     */
    public static java.io.File createTempFile(String prefix, String suffix) throws java.io.IOException {
        // Static call with no File yet, so the receiver is a null cast to java.io.File; the array
        // carries suffix only, while prefix reaches just the real createTempFile.
        com.zalviren.cover.agent.defender.Runtime.checkFileCreate("java.io.File.createTempFile:(Ljava/lang/String;Ljava/lang/String;)Ljava/io/File;", (java.io.File)null, new Object[] {
            suffix,
        });
        com.zalviren.cover.agent.defender.Runtime.checkFileWrite("java.io.File.createTempFile:(Ljava/lang/String;Ljava/lang/String;)Ljava/io/File;", (java.io.File)null, new Object[] {
            suffix,
        });
        return java.io.File.createTempFile(prefix, suffix);
    }

    /**
     * {@see java.io.File#createTempFile(java.lang.String, java.lang.String, java.io.File)}.
     * <br/><code>(Ljava/lang/String;Ljava/lang/String;Ljava/io/File;)Ljava/io/File;</code>
     */
    public static java.io.File createTempFile(String prefix, String suffix, java.io.File directory) throws java.io.IOException {
        // The array holds suffix then directory; directory may be null, which
        // java.io.File.createTempFile takes as the default temporary-file directory, so the check
        // can receive a null element.
        com.zalviren.cover.agent.defender.Runtime.checkFileCreate("java.io.File.createTempFile:(Ljava/lang/String;Ljava/lang/String;Ljava/io/File;)Ljava/io/File;", (java.io.File)null, new Object[] {
            suffix,
            directory,
        });
        com.zalviren.cover.agent.defender.Runtime.checkFileWrite("java.io.File.createTempFile:(Ljava/lang/String;Ljava/lang/String;Ljava/io/File;)Ljava/io/File;", (java.io.File)null, new Object[] {
            suffix,
            directory,
        });
        return java.io.File.createTempFile(prefix, suffix, directory);
    }

    /**
     * {@see java.io.File#delete()}.
     * <br/><code>(Ljava/io/File;)Z</code>
     */
    public static boolean delete(java.io.File _self) {
        // Deletion is reported to checkFileDelete only, not to the create and write checks.
        com.zalviren.cover.agent.defender.Runtime.checkFileDelete("java.io.File.delete:()Z", _self, new Object[] {
        });
        return _self.delete();
    }

    /**
     * {@see java.io.File#deleteOnExit()}.
     * <br/><code>(Ljava/io/File;)V</code>
     */
    public static void deleteOnExit(java.io.File _self) {
        // The check runs when the deletion is registered; the deletion itself happens later at
        // virtual machine exit, outside this method.
        com.zalviren.cover.agent.defender.Runtime.checkFileDelete("java.io.File.deleteOnExit:()V", _self, new Object[] {
        });
        _self.deleteOnExit();
    }

    /**
     * {@see java.io.File#mkdir()}.
     * <br/><code>(Ljava/io/File;)Z</code>
     */
    public static boolean mkdir(java.io.File _self) {
        // mkdir creates one directory; both checks see only the File receiver.
        com.zalviren.cover.agent.defender.Runtime.checkFileCreate("java.io.File.mkdir:()Z", _self, new Object[] {
        });
        com.zalviren.cover.agent.defender.Runtime.checkFileWrite("java.io.File.mkdir:()Z", _self, new Object[] {
        });
        return _self.mkdir();
    }

    /**
     * {@see java.io.File#mkdirs()}.
     * <br/><code>(Ljava/io/File;)Z</code>
     */
    public static boolean mkdirs(java.io.File _self) {
        // mkdirs may also create missing parent directories, but the checks are told only about
        // the final path held by the receiver.
        com.zalviren.cover.agent.defender.Runtime.checkFileCreate("java.io.File.mkdirs:()Z", _self, new Object[] {
        });
        com.zalviren.cover.agent.defender.Runtime.checkFileWrite("java.io.File.mkdirs:()Z", _self, new Object[] {
        });
        return _self.mkdirs();
    }

    /**
     * {@see java.io.File#renameTo(java.io.File)}.
     * <br/><code>(Ljava/io/File;Ljava/io/File;)Z</code>
     */
    public static boolean renameTo(java.io.File _self, java.io.File dest) {
        // The receiver is the source and dest is the only array element, so each check sees both
        // ends of the rename.
        com.zalviren.cover.agent.defender.Runtime.checkFileCreate("java.io.File.renameTo:(Ljava/io/File;)Z", _self, new Object[] {
            dest,
        });
        com.zalviren.cover.agent.defender.Runtime.checkFileWrite("java.io.File.renameTo:(Ljava/io/File;)Z", _self, new Object[] {
            dest,
        });
        return _self.renameTo(dest);
    }

    /**
     * {@see java.io.File#setExecutable(boolean)}.
     * <br/><code>(Ljava/io/File;Z)Z</code>
     */
    public static boolean setExecutable(java.io.File _self, boolean executable) {
        // executable is autoboxed to Boolean to fit the Object array.
        com.zalviren.cover.agent.defender.Runtime.checkFileCreate("java.io.File.setExecutable:(Z)Z", _self, new Object[] {
            executable,
        });
        com.zalviren.cover.agent.defender.Runtime.checkFileWrite("java.io.File.setExecutable:(Z)Z", _self, new Object[] {
            executable,
        });
        return _self.setExecutable(executable);
    }

    /**
     * {@see java.io.File#setExecutable(boolean, boolean)}.
     * <br/><code>(Ljava/io/File;ZZ)Z</code>
     */
    public static boolean setExecutable(java.io.File _self, boolean executable, boolean ownerOnly) {
        // The two flags are boxed into the array in parameter order, executable first, ownerOnly
        // second.
        com.zalviren.cover.agent.defender.Runtime.checkFileCreate("java.io.File.setExecutable:(ZZ)Z", _self, new Object[] {
            executable,
            ownerOnly,
        });
        com.zalviren.cover.agent.defender.Runtime.checkFileWrite("java.io.File.setExecutable:(ZZ)Z", _self, new Object[] {
            executable,
            ownerOnly,
        });
        return _self.setExecutable(executable, ownerOnly);
    }

    /**
     * {@see java.io.File#setLastModified(long)}.
     * <br/><code>(Ljava/io/File;J)Z</code>
     */
    public static boolean setLastModified(java.io.File _self, long time) {
        // time, in milliseconds since the epoch, is autoboxed to Long; for example 0L reaches the
        // check as Long 0 and the real call unchanged.
        com.zalviren.cover.agent.defender.Runtime.checkFileCreate("java.io.File.setLastModified:(J)Z", _self, new Object[] {
            time,
        });
        com.zalviren.cover.agent.defender.Runtime.checkFileWrite("java.io.File.setLastModified:(J)Z", _self, new Object[] {
            time,
        });
        return _self.setLastModified(time);
    }

    /**
     * {@see java.io.File#setReadOnly()}.
     * <br/><code>(Ljava/io/File;)Z</code>
     */
    public static boolean setReadOnly(java.io.File _self) {
        // setReadOnly changes permissions rather than contents, and it is still checked as a
        // create and a write on the receiver.
        com.zalviren.cover.agent.defender.Runtime.checkFileCreate("java.io.File.setReadOnly:()Z", _self, new Object[] {
        });
        com.zalviren.cover.agent.defender.Runtime.checkFileWrite("java.io.File.setReadOnly:()Z", _self, new Object[] {
        });
        return _self.setReadOnly();
    }

    /**
     * {@see java.io.File#setReadable(boolean)}.
     * <br/><code>(Ljava/io/File;Z)Z</code>
     */
    public static boolean setReadable(java.io.File _self, boolean readable) {
        // readable is boxed to Boolean; true and false both go through the same checks, so
        // revoking read access is checked like granting it.
        com.zalviren.cover.agent.defender.Runtime.checkFileCreate("java.io.File.setReadable:(Z)Z", _self, new Object[] {
            readable,
        });
        com.zalviren.cover.agent.defender.Runtime.checkFileWrite("java.io.File.setReadable:(Z)Z", _self, new Object[] {
            readable,
        });
        return _self.setReadable(readable);
    }

    /**
     * {@see java.io.File#setReadable(boolean, boolean)}.
     * <br/><code>(Ljava/io/File;ZZ)Z</code>
     */
    public static boolean setReadable(java.io.File _self, boolean readable, boolean ownerOnly) {
        // Same two checks as the one-flag form, with readable and ownerOnly boxed in that order.
        com.zalviren.cover.agent.defender.Runtime.checkFileCreate("java.io.File.setReadable:(ZZ)Z", _self, new Object[] {
            readable,
            ownerOnly,
        });
        com.zalviren.cover.agent.defender.Runtime.checkFileWrite("java.io.File.setReadable:(ZZ)Z", _self, new Object[] {
            readable,
            ownerOnly,
        });
        return _self.setReadable(readable, ownerOnly);
    }

    /**
     * {@see java.io.File#setWritable(boolean)}.
     * <br/><code>(Ljava/io/File;Z)Z</code>
     */
    public static boolean setWritable(java.io.File _self, boolean writable) {
        // writable is boxed; the checks run whether the call grants or removes write permission.
        com.zalviren.cover.agent.defender.Runtime.checkFileCreate("java.io.File.setWritable:(Z)Z", _self, new Object[] {
            writable,
        });
        com.zalviren.cover.agent.defender.Runtime.checkFileWrite("java.io.File.setWritable:(Z)Z", _self, new Object[] {
            writable,
        });
        return _self.setWritable(writable);
    }

    /**
     * {@see java.io.File#setWritable(boolean, boolean)}.
     * <br/><code>(Ljava/io/File;ZZ)Z</code>
     */
    public static boolean setWritable(java.io.File _self, boolean writable, boolean ownerOnly) {
        // writable then ownerOnly fill the array, matching the order of the real call's
        // parameters.
        com.zalviren.cover.agent.defender.Runtime.checkFileCreate("java.io.File.setWritable:(ZZ)Z", _self, new Object[] {
            writable,
            ownerOnly,
        });
        com.zalviren.cover.agent.defender.Runtime.checkFileWrite("java.io.File.setWritable:(ZZ)Z", _self, new Object[] {
            writable,
            ownerOnly,
        });
        // Returns the boolean from java.io.File.setWritable as is; false from the real call is not
        // turned into an exception.
        return _self.setWritable(writable, ownerOnly);
    }
}

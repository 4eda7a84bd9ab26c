/*
 * Replaces construction of a remote recording stream with static factory methods that run the
 * file-creation and file-write checks before calling the real constructor. Each check receives the
 * constructor's descriptor, a null instance because no object exists yet, and an argument array.
 */
package com.zalviren.cover.wrappers.jdk.management.jfr;

import java.io.IOException;
import java.nio.file.Path;

import javax.management.MBeanServerConnection;

/**
 * A wrapper class for `RemoteRecordingStream`
 */


public class RemoteRecordingStream {

    public static jdk.management.jfr.RemoteRecordingStream constructor(MBeanServerConnection connection) throws IOException {
        // The connection is not placed in the argument array, so both checks receive an empty
        // array for this overload.
        com.zalviren.cover.agent.defender.Runtime.checkFileCreate("jdk.management.jfr.RemoteRecordingStream.<init>:(Ljavax/management/MBeanServerConnection;)V", (jdk.management.jfr.RemoteRecordingStream) null, new Object[]{});
        com.zalviren.cover.agent.defender.Runtime.checkFileWrite("jdk.management.jfr.RemoteRecordingStream.<init>:(Ljavax/management/MBeanServerConnection;)V", (jdk.management.jfr.RemoteRecordingStream) null, new Object[]{});
        return new jdk.management.jfr.RemoteRecordingStream(connection);
    }

    public static jdk.management.jfr.RemoteRecordingStream constructor(MBeanServerConnection connection, Path path) throws IOException {
        // Only the path goes to the checks, and the connection is left out.
        com.zalviren.cover.agent.defender.Runtime.checkFileCreate("jdk.management.jfr.RemoteRecordingStream.<init>:(Ljavax/management/MBeanServerConnection;Ljava/nio/file/Path;)V", (jdk.management.jfr.RemoteRecordingStream) null, new Object[]{path});
        com.zalviren.cover.agent.defender.Runtime.checkFileWrite("jdk.management.jfr.RemoteRecordingStream.<init>:(Ljavax/management/MBeanServerConnection;Ljava/nio/file/Path;)V", (jdk.management.jfr.RemoteRecordingStream) null, new Object[]{path});
        return new jdk.management.jfr.RemoteRecordingStream(connection, path);
    }
}

/*
 * Wraps the static readWriteSelectableChannel factory so that the file-creation and file-write
 * checks run, with a null instance, before a channel is built for the given descriptor.
 */
package com.zalviren.cover.wrappers.jdk.nio;

import java.io.FileDescriptor;
import java.nio.channels.SelectableChannel;

/**
 * A wrapper class for `Channels`
 */


public class Channels {

    public static SelectableChannel readWriteSelectableChannel(FileDescriptor fd, jdk.nio.Channels.SelectableChannelCloser sc) {
        // The argument array holds only the closer, so the file descriptor itself is not passed to
        // either check.
        com.zalviren.cover.agent.defender.Runtime.checkFileCreate("jdk.nio.Channels.readWriteSelectableChannel:(Ljava/io/FileDescriptor;Ljdk/nio/Channels$SelectableChannelCloser;)Ljava/nio/channels/SelectableChannel;", (jdk.nio.Channels) null, new Object[]{sc});
        com.zalviren.cover.agent.defender.Runtime.checkFileWrite("jdk.nio.Channels.readWriteSelectableChannel:(Ljava/io/FileDescriptor;Ljdk/nio/Channels$SelectableChannelCloser;)Ljava/nio/channels/SelectableChannel;", (jdk.nio.Channels) null, new Object[]{sc});
        return jdk.nio.Channels.readWriteSelectableChannel(fd, sc);
    }
}

package com.zalviren.cover.service.analyzer.messages;

import com.google.protobuf.MessageOrBuilder;

/**
 * Read view shared by MethodListMessage and its builder; adds nothing.
 */
public interface MethodIdentifiersOrBuilder extends MessageOrBuilder {
}

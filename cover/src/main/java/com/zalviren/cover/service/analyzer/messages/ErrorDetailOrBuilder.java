/*
 * Marker interface extending MessageOrBuilder that declares no members of its own.
 */
package com.zalviren.cover.service.analyzer.messages;

import com.google.protobuf.MessageOrBuilder;

public interface ErrorDetailOrBuilder extends MessageOrBuilder {

}

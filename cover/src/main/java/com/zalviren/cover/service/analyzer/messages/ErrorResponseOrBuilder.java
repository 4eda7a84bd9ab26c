/*
 * Empty interface implemented by AnalysisRequestHandle and its builder; it adds no accessors.
 */
package com.zalviren.cover.service.analyzer.messages;

import com.google.protobuf.MessageOrBuilder;

public interface ErrorResponseOrBuilder extends MessageOrBuilder {

}

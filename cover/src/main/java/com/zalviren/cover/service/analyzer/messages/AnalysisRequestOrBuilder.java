/*
 * Read-only view shared by the request message and its builder.
 */
package com.zalviren.cover.service.analyzer.messages;

import com.google.protobuf.MessageOrBuilder;

public interface AnalysisRequestOrBuilder extends MessageOrBuilder {
}

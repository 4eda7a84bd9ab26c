/*
 * Common read-side type for AnalysisStatus and its Builder; declares no methods.
 */
package com.zalviren.cover.service.analyzer.messages;

import com.google.protobuf.MessageOrBuilder;

public interface ErrorJsonMessageOrBuilder extends
        MessageOrBuilder {
}

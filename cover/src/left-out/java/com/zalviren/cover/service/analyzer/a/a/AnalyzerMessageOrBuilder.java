/*
 * Marker over protobuf MessageOrBuilder, giving messages and their builders one shared type.
 */
package com.zalviren.cover.service.analyzer.a.a;

import com.google.protobuf.MessageOrBuilder;

public interface AnalyzerMessageOrBuilder extends MessageOrBuilder {}

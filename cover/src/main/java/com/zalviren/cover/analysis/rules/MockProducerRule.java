package com.zalviren.cover.analysis.rules;

/**
 * The rule of the Kafka producer scenario: a {@code Producer} is given as Kafka's
 * {@code MockProducer}. Plain stand-in (see {@link AnalysisRule}); the engine's
 * {@code ProducerMockStrategy} is what offers the MockProducer values.
 */
public final class MockProducerRule implements AnalysisRule {}

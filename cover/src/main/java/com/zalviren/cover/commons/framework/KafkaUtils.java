/*
 * Holds the fully qualified names of Kafka client, serializer, record and partition types, and of
 * Jackson's ObjectMapper, as plain String constants. It also holds one MethodIdentifier for
 * ObjectMapper.writeValueAsString. Nothing here loads the named classes.
 */
package com.zalviren.cover.commons.framework;

import com.zalviren.cover.commons.reflect.MethodIdentifier;

public final class KafkaUtils {
  /**
   * Private, so the class cannot be instantiated; every member is a static constant.
   */
  private KafkaUtils() {
    // Not called
  }

  public static final String PRODUCER_INTERFACE =
      "org.apache.kafka.clients.producer.Producer";
  public static final String CONSUMER_INTERFACE =
      "org.apache.kafka.clients.consumer.Consumer";
  public static final String KAFKA_PRODUCER_CLASS =
      "org.apache.kafka.clients.producer.KafkaProducer";
  public static final String MOCK_PRODUCER_CLASS =
      "org.apache.kafka.clients.producer.MockProducer";
  public static final String MOCK_CONSUMER_CLASS =
      "org.apache.kafka.clients.consumer.MockConsumer";
  public static final String SERIALIZER_INTERFACE =
      "org.apache.kafka.common.serialization.Serializer";
  public static final String OBJECT_MAPPER_CLASS =
      "com.fasterxml.jackson.databind.ObjectMapper";
  /**
   * Built from the class name, the method name and the JVM descriptor, which reads as one Object
   * parameter returning a String.
   */
  public static final MethodIdentifier OBJECT_MAPPER_WRITE_VALUE_AS_STRING_IDENTIFIER =
      MethodIdentifier.of(OBJECT_MAPPER_CLASS, "writeValueAsString", "(Ljava/lang/Object;)Ljava/lang/String;");
  /**
   * The same name and descriptor are repeated below as bare Strings; keep them in step with the
   * identifier above.
   */
  public static final String OBJECT_MAPPER_WRITE_VALUE_AS_STRING = "writeValueAsString";
  public static final String OBJECT_MAPPER_WRITE_VALUE_AS_STRING_DESCRIPTOR = "(Ljava/lang/Object;)Ljava/lang/String;";
  public static final String OFFSET_RESET_STRATEGY_ENUM =
      "org.apache.kafka.clients.consumer.OffsetResetStrategy";
  public static final String TOPIC_PARTITION_CLASS =
      "org.apache.kafka.common.TopicPartition";
  public static final String CONSUMER_RECORD =
      "org.apache.kafka.clients.consumer.ConsumerRecord";
  public static final String CONSUMER_RECORD_VALUE = "value";
}

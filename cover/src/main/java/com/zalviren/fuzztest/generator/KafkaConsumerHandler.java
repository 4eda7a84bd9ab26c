/*
 * Generates at most one test per method under test. The test takes the shortest provider path that
 * references a Kafka MockConsumer, schedules two poll tasks on that consumer, and then calls the
 * method on the path's result. The first task reads a subscribed topic, assigns partition 0 of it,
 * sets its end offset and adds a record built from provider-supplied String key and value; the
 * second task calls wakeup. The constructor loads the Kafka classes into static fields that
 * generateTests reads, so an instance must be constructed first, and each construction overwrites
 * them for all instances. If any step finds nothing, the result is an empty list.
 */
package com.zalviren.fuzztest.generator;

import com.zalviren.cover.agent.coverage.EdgeCoverageRuntime;
import com.zalviren.cover.commons.configuration.Feature;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.commons.timing.ResumeScope;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.provider.ObjectProviderResult;
import com.zalviren.cover.provider.ProviderContext;
import com.zalviren.cover.provider.ResultMatcherSettings;
import com.zalviren.fuzztest.engine.FuzzTestComponents;
import com.zalviren.fuzztest.engine.RunResult;
import com.zalviren.fuzztest.coverage.criteria.Coverage;
import com.zalviren.fuzztest.session.FuzzTestSession;
import com.zalviren.tir.LambdaWriter;
import com.zalviren.tir.Solution;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TestCaseWriter;
import com.zalviren.tir.TypeResolver;
import com.zalviren.tir.WriterConfiguration;
import com.zalviren.tir.expr.CookieHandle;
import com.zalviren.tir.expression.LambdaExpression;
import com.zalviren.tir.expression.ObjectReference;
import com.zalviren.tir.expr.value.ValueExpression;
import com.zalviren.tir.statements.values.Variable;
import com.zalviren.tir.model.ModelAttributeNames;
import com.zalviren.tir.model.types.jvm.ClassType;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.model.types.jvm.TirMethod;
import com.zalviren.tir.model.types.jvm.TypeFactory;
import com.zalviren.tir.types.model.core.TypeModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Scenario source for Kafka consumers.<br>
 * Generates tests that schedule poll tasks on a {@code MockConsumer}.
 * See {@link #generateTests(ExecutableInvocation, FuzzTestComponents, TypeResolver)}.
 */
public class KafkaConsumerHandler extends SimpleScenario {
  private static final Logger logger = LoggerFactory.getLogger(KafkaConsumerHandler.class);

  /**
   * Runnable.run with no parameters or type arguments. Each LambdaWriter below is created against
   * it, matching the Runnable parameter of schedulePollTask.
   */
  private static final ExecutableInvocation runMethod =
      ExecutableInvocation.of(
          TirMethod.of(Runnable.class, new TypeFactory[0]), "run", new Class<?>[0],
          Collections.emptyList());

  /**
   * Static type descriptors shared by every instance. They are written in the constructor and read
   * by generateTests, so calling it before any construction would find them unset.
   */
  private static TirMethod mockConsumerControlType;
  private static TirMethod topicPartitionType;
  private static Class<?> mockConsumerClass;
  private static TirMethod consumerRecordType;
  private static Class<?> consumerRecordClass;
  private static Class<?> topicPartitionClass;
  private static Class<?> collectionsClass;
  private static TirMethod collectionsType;
  private static TirMethod mockConsumerType;

  public KafkaConsumerHandler(
      MethodIdentifier method, Class<?> testedClass, FuzzTestSession session) {
    super(method, testedClass, session);
    TirMethod stringType = ModelAttributeNames.STRING_TYPE;

    // Kafka classes are looked up by name through typeFactory rather than referenced directly in
    // this code.
    topicPartitionClass = typeFactory.loadClass("org.apache.kafka.common.TopicPartition");
    topicPartitionType = TirMethod.of(topicPartitionClass, new TypeFactory[0]);

    mockConsumerClass = typeFactory.loadClass("org.apache.kafka.clients.consumer.MockConsumer");
    // MockConsumer and ConsumerRecord take String key and value type arguments, matching the
    // String key and value that are requested from the provider later.
    mockConsumerType = TirMethod.of(mockConsumerClass, new TypeFactory[]{stringType, stringType});

    consumerRecordClass = typeFactory.loadClass("org.apache.kafka.clients.consumer.ConsumerRecord");
    consumerRecordType = TirMethod.of(consumerRecordClass, new TypeFactory[]{stringType, stringType});

    // Built the same way as mockConsumerType; schedulePollTask, updateEndOffsets and wakeup are
    // resolved against this one.
    mockConsumerControlType = TirMethod.of(mockConsumerClass, new TypeFactory[]{stringType, stringType});

    collectionsClass = Collections.class;
    collectionsType = TirMethod.of(collectionsClass, new TypeFactory[0]);
  }

  @Override
  public String describe() {
    // Fixed label, independent of the method or session.
    return "KC";
  }

  /**
   * Tries to find a path that involves a MockConsumer and builds, on top of that path, two poll
   * tasks scheduled on the MockConsumer: the first one feeds a record into the consumer, the second
   * one wakes the consumer up. Afterwards the method under test is invoked. A simple example might
   * be:
   *
   * <pre>
   *    org.apache.kafka.clients.consumer.MockConsumer fun2;
   *    ...
   *    fun2.schedulePollTask(() -> {
   *      String fun1 = fun2.subscription().iterator().next();
   *      TopicPartition topicPartition = new TopicPartition(fun1, 0);
   *      fun2.rebalance(Collections.singletonList(topicPartition));
   *      HashMap<TopicPartition, Long> map = new HashMap<TopicPartition, Long>();
   *      map.put(topicPartition, 0L);
   *      fun2.updateEndOffsets(map);
   *      ConsumerRecord<String, String> rec = new ConsumerRecord<String, String>(fun1, 0, 0L, "com.example.FuzzedKeyClass3", "com.example.FuzzedKeyClass3");
   *      fun2.addRecord(rec);
   *    });
   *    fun2.schedulePollTask(() -> fun2.wakeup());
   * </pre>
   *
   * @param methodUnderTest the method under test
   * @param components query components
   * @param typeResolver type resolver
   * @return list of tests
   */
  @Override
  final List<TestCase> generateTests(
      ExecutableInvocation methodUnderTest,
      FuzzTestComponents components,
      TypeResolver typeResolver) {

    // The path-query timer is suspended on every return path, including the early empty returns.
    try (ResumeScope withScope = new ResumeScope(caches.pathQueries)) {
      List<TestCase> result = new ArrayList<>();
      // Coverage tracking for the method under test, created with the COVER_ALL_ENUMS setting; it
      // is recorded only once a test has been built.
      Coverage trackCoverage = Coverage.create(
          configuration.isEnabled(Feature.COVER_ALL_ENUMS), methodUnderTest);
      ResultMatcherSettings resolver = components.getResultMatcherSettings();
      // The components' depth caps the length of paths the provider may return.
      int maxPathLength = components.getDepth();

      // The writer collects, in this order, the chosen path, each lambda declaration with its
      // schedulePollTask call, and finally the call to the method under test.
      TestCaseWriter writer = TestCaseWriter.create(WriterConfiguration.create(typeFactory));
      // Find paths that involve a MockConsumer
      // The engine's MockConsumer strategy offers the mock-backed paths.
      ProviderContext.Builder<ProviderContext> queryProvider =
          ProviderContext.builder(maxPathLength, methodUnderTest);
      // The builder is kept as well as the built query, because findMessageField reuses it with a
      // field-name filter.
      ProviderContext query = queryProvider.build();
      // Provider candidates are turned into Solutions and kept only if some expression references
      // a MockConsumer. They are sorted by statement count, so paths of 7, 4 and 9 statements come
      // out as 4, 7, 9.
      List<Solution> correctMockConsumerPaths =
          resolver.provide(methodUnderTest.getTarget(), query).stream()
              .map(KafkaConsumerHandler::toSolution)
              .filter(path ->
                  // Find MockConsumers
                  path.<ValueExpression>getExpressions().stream()
                      .anyMatch(
                          e -> hasClassNamed(e, "org.apache.kafka.clients.consumer.MockConsumer"))
              )
              .sorted(Comparator.comparingInt(path -> path.statements().size()))
              .collect(Collectors.toList());


      // Without a mock-backed path no test can be built.
      if (correctMockConsumerPaths.isEmpty()) {
        return Collections.emptyList();
      }

      // Only the shortest path is used; its statements open the test.
      Solution solution = correctMockConsumerPaths.get(0);
      writer.addSolution(solution);

      // If the path references several MockConsumers, the first one found receives the poll tasks.
      Optional<ValueExpression> mockConsumerIDOpt =
          solution.<ValueExpression>getExpressions().stream()
              .filter(e -> hasClassNamed(e, "org.apache.kafka.clients.consumer.MockConsumer"))
              .findFirst();

      if (!mockConsumerIDOpt.isPresent()) {
        // This should not happen as we have been looking for this.
        return Collections.emptyList();
      }
      ValueExpression mockConsumerID = mockConsumerIDOpt.get();
      // The path's result is the receiver on which the method under test is finally invoked.
      ValueExpression consumerID = solution.getResult();

      // Build the Runnable callbacks that are scheduled as poll tasks on the MockConsumer

      // mockConsumer.schedulePollTask(fun1)
      ExecutableInvocation schedulePollTask =
          ExecutableInvocation.of(mockConsumerControlType, "schedulePollTask",
              new Class<?>[]{Runnable.class}, Collections.emptyList());

      ValueExpression mockConsumer = mockConsumerID;

      // --------- First subscribed topic
      LambdaWriter tirBuilder =
          LambdaWriter.create(typeFactory, runMethod);
      // Statements appended to tirBuilder form the first lambda's body in call order.
      // subscription() is followed by iterator() and next() on the erased Set and Iterator types,
      // yielding the first topic the iterator returns.
      Variable subscription =
          tirBuilder.invoke(
              ExecutableInvocation.of(
                  ReflectionUtils.getDeclaredMethod(mockConsumerClass, "subscription", new Class<?>[0]),
                  mockConsumerType,
                  new TypeFactory[0]),
              mockConsumer,
              new ValueExpression[0]);
      Variable iterator =
          tirBuilder.invoke(
              ExecutableInvocation.of(
                  ReflectionUtils.getDeclaredMethod(Set.class, "iterator", new Class<?>[0]),
                  TypeFactory.erasedType(Set.class),
                  new TypeFactory[0]),
              subscription,
              new ValueExpression[0]);
      Variable topic =
          tirBuilder.invoke(
              ExecutableInvocation.of(
                  ReflectionUtils.getDeclaredMethod(Iterator.class, "next", new Class<?>[0]),
                  TypeFactory.erasedType(Iterator.class),
                  new TypeFactory[0]),
              iterator,
              new ValueExpression[0]);

      // fun2.rebalance(Collections.<TopicPartition>singletonList(new TopicPartition(fun1, 0)));
      CookieHandle partition = tirBuilder.intLiteral(0);

      // TopicPartition(topic, 0). The same int literal is reused as the record's partition below,
      // so the record targets the partition that rebalance assigns.
      ValueExpression topicPartition =
          tirBuilder.construct(
              ExecutableInvocation.of(
                  ReflectionUtils.getDeclaredConstructor(topicPartitionClass, new Class<?>[]{String.class, int.class}),
                  topicPartitionType,
                  new TypeFactory[0]),
              new ValueExpression[] {topic, partition});

      // singletonList gets the TopicPartition's type as its type argument, and the list is then
      // passed to rebalance as its Collection parameter.
      Variable singletonList =
          tirBuilder.invokeStatic(
              ExecutableInvocation.of(
                  ReflectionUtils.getDeclaredMethod(collectionsClass, "singletonList", new Class<?>[]{Object.class}),
                  collectionsType,
                  new TypeFactory[]{topicPartition.getType()}),
              new ValueExpression[] {topicPartition});

      // --------- Now, invoke the MockConsumer initialization methods
      tirBuilder.invoke(
          ExecutableInvocation.of(
              ReflectionUtils.getDeclaredMethod(mockConsumerClass, "rebalance", new Class<?>[]{Collection.class}),
              mockConsumerType,
              new TypeFactory[0]),
          mockConsumer,
          new ValueExpression[] {singletonList});


      // fun2.updateEndOffsets(map2)
      CookieHandle endOffset = tirBuilder.longLiteral(0L);

      // HashMap<TopicPartition, Long> that maps the partition to the 0L literal; the same literal
      // later serves as the record's offset.
      TirMethod hashMapType = TirMethod.of(HashMap.class,
          new TypeFactory[]{topicPartitionType, ModelAttributeNames.BOXED_LONG_TYPE});
      Variable hashMap = tirBuilder.construct(
          ExecutableInvocation.of(ReflectionUtils.getDeclaredConstructor(HashMap.class, new Class<?>[0]), hashMapType,
              Collections.emptyList()),
          new ValueExpression[0]);

      // put is resolved on the map type by two Object parameters, the erased form of Map.put.
      tirBuilder.invoke(
          ExecutableInvocation
              .of(hashMapType, "put",
              Arrays.asList(ModelAttributeNames.OBJECT_TYPE, ModelAttributeNames.OBJECT_TYPE),
              Collections.emptyList()),
          hashMap, new ValueExpression[]{topicPartition, endOffset});

      // updateEndOffsets is declared with a Map<Object, Object> parameter type, and the HashMap
      // built above is passed to it.
      TirMethod mapType = TirMethod.of(Map.class,
          new TypeFactory[]{ModelAttributeNames.OBJECT_TYPE, ModelAttributeNames.OBJECT_TYPE});
      tirBuilder.invoke(
          ExecutableInvocation.of(
              mockConsumerControlType, "updateEndOffsets", Collections.singletonList(mapType),
              Collections.emptyList()), mockConsumer, new ValueExpression[]{hashMap});



      // Key and value are each requested as a String under a field-name filter. Their path
      // statements land in the lambda before the record constructor that uses their results.
      ValueExpression key =
          findMessageField(
              TypeFactory.classType(String.class), "key", resolver, queryProvider, tirBuilder);

      ValueExpression value =
          findMessageField(
              TypeFactory.classType(String.class), "value", resolver, queryProvider, tirBuilder);

      // Stays null when either the key or the value could not be provided.
      Variable record;
      // ConsumerRecord(String, int, long, Object, Object) gets topic, partition 0, offset 0L, key
      // and value, and addRecord then queues it on the mock.
      if (key != null && value != null) {
        // ConsumerRecord enqueuedData =
        // new ConsumerRecord<String,String>(fun1, 0, 0L, key, value);
        record =
            tirBuilder.construct(
                ExecutableInvocation.of(
                    ReflectionUtils.getDeclaredConstructor(
                        consumerRecordClass,
                        new Class<?>[]{
                            ((ClassType) ModelAttributeNames.STRING_TYPE).getRawClass(),
                            ((ClassType) ModelAttributeNames.INT_TYPE).getRawClass(),
                            ((ClassType) ModelAttributeNames.LONG_TYPE).getRawClass(),
                            ((ClassType) ModelAttributeNames.OBJECT_TYPE).getRawClass(),
                            ((ClassType) ModelAttributeNames.OBJECT_TYPE).getRawClass()
                        }),
                    consumerRecordType,
                    Collections.emptyList()),
                new ValueExpression[] {topic, partition, endOffset, key, value});

        tirBuilder.invoke(
            ExecutableInvocation.of(
                ReflectionUtils.getDeclaredMethod(
                    mockConsumerClass, "addRecord", new Class<?>[]{consumerRecordClass}),
                mockConsumerType,
                new TypeFactory[0]),
            mockConsumer,
            new ValueExpression[] {record});
      } else {
        record = null;
      }
      // Without a record the whole attempt is abandoned: the chosen path and the lambda statements
      // built so far are dropped with the empty result.
      LambdaExpression addRecord = record != null ? tirBuilder.toLambda() : null;

      if (addRecord == null) {
        return Collections.emptyList();
      }
      // The lambda is declared in the writer before it is used as the schedulePollTask argument.
      writer.declare(addRecord);

      // mockConsumer.schedulePollTask(fun1)
      writer.invoke(schedulePollTask, mockConsumer, new ValueExpression[]{addRecord});

      // fun2.wakeup()
      ExecutableInvocation wakeUp =
          ExecutableInvocation.of(ReflectionUtils.getDeclaredMethod(mockConsumerClass, "wakeup", new Class<?>[0]),
              mockConsumerControlType,
              new TypeFactory[0]);

      // A fresh writer gives the second task a body containing only wakeup, with none of the first
      // task's statements.
      tirBuilder =
          LambdaWriter.create(typeFactory, runMethod);
      tirBuilder.invoke(wakeUp, mockConsumer, new ValueExpression[0]);
      LambdaExpression wakeUpSequence = tirBuilder.toLambda();

      // Scheduled after the record task, so it is the second poll task on the mock.
      writer.declare(wakeUpSequence);
      // mockConsumer.schedulePollTask(fun1)
      writer.invoke(schedulePollTask, mockConsumer, new ValueExpression[]{wakeUpSequence});

      // ------------ END of mock sequence ------------

      //  Creates a test from the writer
      TestCase withConsume =
          writer.buildTest(
              methodUnderTest,
              Collections.singletonList(
                  writer.invoke(methodUnderTest, consumerID, new ValueExpression[0])));

      // buildTest may yield null, in which case no test is returned.
      if (withConsume == null) {
        return Collections.emptyList();
      }

      result.add(withConsume);
      // Coverage is recorded from EdgeCoverageRuntime's path counters as they stand once the test
      // is built.
      trackCoverage.record(new RunResult(EdgeCoverageRuntime.getPathCounters(), true, false));
      // The list holds exactly one test on this path.
      return result;
    }
  }

  /**
   * Asks the provider for an object of targetType under a field-name filter. On a match the path's
   * statements are appended to the lambda writer and its result is returned; otherwise the result
   * is null.
   */
  @Nullable
  private static ValueExpression findMessageField(
      TypeModel targetType, String fieldName, ResultMatcherSettings resolver,
      ProviderContext.Builder<ProviderContext> query,
      LambdaWriter writer) {
    Solution messageVariable =
        resolver
            .provideObject(targetType, query.setFieldName(fieldName).build())
            .map(KafkaConsumerHandler::toSolution)
            .orElse(null);
    // Returning here leaves the field name set on the shared builder; the next call replaces it
    // with its own name.
    if (messageVariable == null) {
      return null;
    }
    // Reset the field name filter for the following queries
    query.setFieldName(null);
    // Adding the path first puts the statements that compute the value ahead of any later
    // statement that uses its result.
    writer.addSolution(messageVariable);
    return messageVariable.getResult();
  }

  /**
   * Checks whether the provided expression is a reference whose type matches the class named
   * classThatShouldBeCalled.
   */
  private static boolean hasClassNamed(ValueExpression e, String classThatShouldBeCalled) {
    // Only object references carry a declared type to inspect, so literals and other expressions
    // never match.
    if (!(e instanceof ObjectReference)) {
      return false;
    }
    TypeFactory classType = ((TypeFactory) ((ObjectReference) e).getTarget().getDeclaredType());
    // Names are compared exactly with getName, so the argument must be the fully qualified class
    // name.
    if (classType.anyClassMatches(type -> type.getName().equals(classThatShouldBeCalled))) {
      return true;
    }
    return false;
  }

  /** The steps of a candidate the engine offers, with the value they compute. */
  private static Solution toSolution(ObjectProviderResult path) {
    return new Solution(path.term().statements(), path.term().result());
  }
}

package com.zalviren.cover.message;

import com.zalviren.cover.commons.reflect.TypeNames;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ClassInfo;
import io.github.classgraph.ScanResult;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Holds named sample instances of a non-abstract implementation of the abstract class {@link
 * BaseMessage}. The samples of all implementations are found by scanning the classpath with
 * ClassGraph.
 */
public class BaseMessageSamples {

  /**
   * A lazily filled cache. It stays null until a scan completes, so a failed scan is retried on
   * the next call.
   */
  @Nullable private static List<BaseMessageSamples> all = null;

  /**
   * Scans the classpath and loads all non-abstract classes extending {@link BaseMessage}. The
   * class must have a static method called {@code samples()} which returns a {@link
   * BaseMessageSamples} containing all the samples for that base message. This method is called on
   * each class, assuming that method name is consistent.
   *
   * @return A list of base message samples for each non-abstract {@link BaseMessage}.
   */
  public static List<BaseMessageSamples> all() {
    if (all == null) {
      // Only classpath elements that contain BaseMessage's own class file are scanned, so
      // subclasses defined in other jars or directories are not found. Abstract subclasses are
      // skipped since they have no instances to sample.
      try (final ScanResult scanResult =
          new ClassGraph()
              // Only look for samples in places where message implementations are defined.
              .acceptClasspathElementsContainingResourcePath(
                  TypeNames.classFileName(BaseMessage.class.getName()))
              // Speed up classgraph by ignoring unnecessary packages.
              .acceptPackages("com.zalviren..")
              .scan()) {
        List<BaseMessageSamples> all = new ArrayList<>();
        for (final String name :
            scanResult.getSubclasses(BaseMessage.class).stream()
                .filter(info -> !info.isAbstract())
                .map(ClassInfo::getName)
                .collect(Collectors.toList())) {
          try {
            final Class<?> clazz = Class.forName(name);
            // getDeclaredMethod finds only a samples() declared on that exact class, not an
            // inherited one. setAccessible allows any visibility.
            final Method samplesMethod = clazz.getDeclaredMethod("samples");
            samplesMethod.setAccessible(true);
            // The null receiver requires samples() to be static.
            final Object samplesObject = samplesMethod.invoke(null);
            // These asserts run only with -ea. Without it, a wrong return type fails as a
            // ClassCastException at the cast below.
            assert samplesObject instanceof BaseMessageSamples
                : "Expected BaseMessageSamples but found: " + samplesObject;
            BaseMessageSamples baseMessageSamples = (BaseMessageSamples) samplesObject;
            assert baseMessageSamples.getSamples().values().stream().allMatch(clazz::isInstance)
                : "Expected all " + clazz.getName() + " but found: " + baseMessageSamples.getSamples();
            all.add(baseMessageSamples);
          } catch (final ClassNotFoundException
              | NoSuchMethodException
              | IllegalAccessException
              | InvocationTargetException e) {
            // A single subclass without a loadable samples() aborts the whole scan.
            throw new AssertionError("Failed to load samples for class: " + name, e);
          }
        }
        BaseMessageSamples.all = Collections.unmodifiableList(all);
      }
    }
    return BaseMessageSamples.all;
  }

  public static class Builder {
    /**
     * Insertion order is kept, so getFirst and type both come from the first sample added.
     */
    private final Map<String, BaseMessage> samples = new LinkedHashMap<>();

    private Builder() {}

    public Builder addSample(String name, BaseMessage sample) {
      // Checked only with assertions on. Otherwise a blank name is accepted and a duplicate name
      // overwrites the earlier sample.
      assert !name.trim().isEmpty() : "Expected non-blank name";
      assert !samples.containsKey(name)
          : "Expected unique name but found: " + name;
      samples.put(name, sample);
      return this;
    }

    public BaseMessageSamples build() {
      return new BaseMessageSamples(this);
    }
  }

  public static Builder builder() {
    return new Builder();
  }

  /** Creates a {@link BaseMessageSamples} with a single sample. */
  public static BaseMessageSamples of(BaseMessage baseMessage) {
    return builder().addSample("Sample instance", baseMessage).build();
  }

  private final Class<? extends BaseMessage> type;
  private final Map<String, BaseMessage> samples;

  @SuppressWarnings("unchecked")
  private BaseMessageSamples(Builder builder) {
    // Without assertions, an empty builder fails with NoSuchElementException on the next line.
    assert !builder.samples.isEmpty() : "Expected at least one sample!";
    // type is the first sample's runtime class; the other samples are not checked here.
    this.type = (Class<? extends BaseMessage>) builder.samples.values().iterator().next().getClass();
    this.samples = Collections.unmodifiableMap(builder.samples);
  }

  /**
   * @see BaseMessage#getClass()
   * @see Class#getSimpleName()
   */
  public String getSimpleName() {
    return type.getSimpleName();
  }

  /**
   * @see BaseMessage#getClass()
   */
  public Class<? extends BaseMessage> getType() {
    return type;
  }

  /** Returns the first sample that was added. */
  public BaseMessage getFirst() {
    return samples.values().iterator().next();
  }

  public Map<String, BaseMessage> getSamples() {
    return samples;
  }
}

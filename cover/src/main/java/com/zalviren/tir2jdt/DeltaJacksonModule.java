/*
 * Lets Jackson write and read difflib deltas and chunks as JSON by attaching mix-in annotations to
 * those library classes instead of changing them. A delta is written with a "type" property
 * holding its class id plus "source" and "target" chunks, and each chunk with "position" and
 * "lines". On reading, Jackson builds each object through the constructor the matching mix-in
 * marks with @JsonCreator. The module must be registered on an ObjectMapper before deltas are
 * serialized or deserialized.
 */
package com.zalviren.tir2jdt;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.github.difflib.patch.AbstractDelta;
import com.github.difflib.patch.ChangeDelta;
import com.github.difflib.patch.Chunk;
import com.github.difflib.patch.DeleteDelta;
import com.github.difflib.patch.DeltaType;
import com.github.difflib.patch.InsertDelta;

import java.util.List;

/** Jackson module with mix-in annotations for the difflib delta and chunk classes. */
public final class DeltaJacksonModule extends SimpleModule {
  /**
   * Each call pairs one library class with its mix-in; if a pairing is dropped, that class loses
   * its "type", property names or creator binding.
   */
  public DeltaJacksonModule() {
    setMixInAnnotation(AbstractDelta.class, AbstractDeltaMixIn.class);
    setMixInAnnotation(InsertDelta.class, InsertDeltaMixIn.class);
    setMixInAnnotation(DeleteDelta.class, DeleteDeltaMixIn.class);
    setMixInAnnotation(ChangeDelta.class, ChangeDeltaMixIn.class);
    setMixInAnnotation(Chunk.class, ChunkMixIn.class);
  }

  /**
   * With MINIMAL_CLASS, the id is the class name relative to the base type's package, so an
   * InsertDelta in AbstractDelta's package is written as ".InsertDelta".
   */
  @SuppressWarnings("unused")
  @JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS, property = "type")
  @JsonSubTypes({
    @JsonSubTypes.Type(value = InsertDelta.class),
    @JsonSubTypes.Type(value = ChangeDelta.class),
    @JsonSubTypes.Type(value = DeleteDelta.class)
  })
  private abstract static class AbstractDeltaMixIn<T> {
    /** The delta's own type follows from its class, and "type" holds the class id. */
    @JsonIgnore
    public abstract DeltaType getType();
  }

  /**
   * Jackson matches a mix-in constructor to the target's constructor by parameter types, so this
   * creator binds InsertDelta's (Chunk, Chunk) constructor to the JSON "source" and "target"
   * values.
   */
  private abstract static class InsertDeltaMixIn<T> {
    @SuppressWarnings("unused")
    @JsonProperty("source")
    public abstract Chunk<T> getSource();

    @SuppressWarnings("unused")
    @JsonProperty("target")
    public abstract Chunk<T> getTarget();

    @JsonCreator
    InsertDeltaMixIn(
        @JsonProperty("source") Chunk<T> source, @JsonProperty("target") Chunk<T> target) {};
  }

  private abstract static class DeleteDeltaMixIn<T> {
    @SuppressWarnings("unused")
    @JsonProperty("source")
    public abstract Chunk<T> getSource();

    @SuppressWarnings("unused")
    @JsonProperty("target")
    public abstract Chunk<T> getTarget();

    @JsonCreator
    DeleteDeltaMixIn(
        @JsonProperty("source") Chunk<T> source, @JsonProperty("target") Chunk<T> target) {};
  }

  private abstract static class ChangeDeltaMixIn<T> {
    @SuppressWarnings("unused")
    @JsonProperty("source")
    public abstract Chunk<T> getSource();

    @SuppressWarnings("unused")
    @JsonProperty("target")
    public abstract Chunk<T> getTarget();

    @JsonCreator
    ChangeDeltaMixIn(
        @JsonProperty("source") Chunk<T> source, @JsonProperty("target") Chunk<T> target) {};
  }

  /**
   * The creator binds Chunk's (int, List) constructor, so a chunk is rebuilt from its "position"
   * and "lines" properties.
   */
  public abstract static class ChunkMixIn<T> {
    @SuppressWarnings("unused")
    @JsonProperty("position")
    public abstract int getPosition();

    @SuppressWarnings("unused")
    @JsonProperty("lines")
    public abstract List<T> getLines();

    @JsonCreator
    ChunkMixIn(@JsonProperty("position") int position, @JsonProperty("lines") List<T> lines) {}
  }
}

package com.zalviren.fuzztest.collections;

import com.zalviren.tir.term.executable.Term;
import com.zalviren.cover.provider.ObjectProviderResult;
import com.zalviren.cover.provider.AbstractValueProvider;
import com.zalviren.cover.provider.ProviderContext;
import com.zalviren.cover.provider.ResultMatcherSettings;
import com.zalviren.tir.terms.CallTerm;
import com.zalviren.tir.expr.CookieHandle;
import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.model.ModelAttributeNames;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.model.types.jvm.TirMethod;
import com.zalviren.tir.model.types.jvm.TypeFactory;
import com.zalviren.tir.types.model.reference.TypeReference;
import com.zalviren.tir.ValueChain;

import java.lang.reflect.Executable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Generate stream/iterators of objects.
 *
 */
public final class IterableCandidateGenerator extends AbstractValueProvider<ProviderContext> {
  private int depth;

  private final ResultMatcherSettings settings;

  public IterableCandidateGenerator(int depth, ResultMatcherSettings settings, final ClassLoaderTypes types) {
    super(types);
    this.depth = depth;
    this.settings = settings;
  }

  /**
   * Resolved once when the class loads. A missing method fails class initialisation with a
   * RuntimeException that wraps the NoSuchMethodException.
   */
  private static final Executable streamMethod;
  private static final Executable iteratorMethod;
  static {
    try {
      streamMethod = Collection.class.getMethod("stream");
      iteratorMethod = Iterable.class.getMethod("iterator");
    } catch (NoSuchMethodException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Only exactly Stream, Iterator or Iterable match, since the check compares Class identity;
   * subtypes such as List get an empty list. Every List candidate found by the settings is turned
   * into one result: Stream gets a stream() call appended, Iterator gets an iterator() call, and
   * Iterable uses the list expression as it is.
   */
  @Override
  protected final List generateValues(Term type, ProviderContext url) {
    final boolean isStream = type.type() == Stream.class;
    final boolean isIterator = type.type() == Iterator.class;
    final boolean isIterable = type.type() == Iterable.class;
    if (isStream || isIterator || isIterable) {
      final TypeFactory elementType;
      // Raw types and types with several arguments fall back to Object as the element type. For
      // example, Stream<String> gives String.
      if (((TypeFactory) type).args().length == 1) {
        elementType = ((TypeFactory) type).args()[0];
      } else {
        elementType = ModelAttributeNames.OBJECT;
      }
      // Find objects matching the collection type, with some element type
      List candidates =
          settings.provide(
              TirMethod.of(
                  List.class,
                    ((TypeFactory) type).args()),
              url);
      List<ObjectProviderResult> result = new ArrayList<>();
      for (Object item : candidates) {
        ObjectProviderResult candidate = (ObjectProviderResult) item;
        // A null CookieHandle is replaced by a new null CookieHandle of the requested type.
        if (candidate.term().result() instanceof CookieHandle
            && ((CookieHandle) candidate.term().result()).value() == null) {
          // A null list is rebuilt as a one-statement chain whose null is typed as the requested
          // Stream, Iterator or Iterable with the
          // requested arguments, so the list candidate's own statements are dropped. It is entered
          // at depth - 1 rather than depth.
          ArrayList chain = new ArrayList<>();
          CookieHandle nullHandle =
              new CookieHandle(
                  TirMethod.of(
                      isStream ? Stream.class : isIterator ? Iterator.class : Iterable.class,
                      ((TypeFactory) type).args()),
                  null);
          chain.add(nullHandle);
          result.add(new ObjectProviderResult(new ValueChain(chain, nullHandle), depth - 1, this));
        } else {
          // Copied so that appending the conversion call leaves the settings' candidate chain
          // unchanged.
          List chain = new ArrayList<>(candidate.term().statements());
          Expression stream = candidate.term().result();
          if (isStream) {
            Expression streamed =
                new CallTerm(
                    ExecutableInvocation.create(
                        streamMethod,
                        TirMethod.of(Collection.class, new TypeFactory[] {elementType}),
                        new TypeFactory[0]),
                    stream,
                    Collections.emptyList());
            chain.add(streamed);
            stream = streamed;
          } else if (isIterator) {
            Expression streamed =
                new CallTerm(
                    ExecutableInvocation.create(
                        iteratorMethod,
                        TirMethod.of(Collection.class, new TypeFactory[] {elementType}),
                        new TypeFactory[0]),
                    stream,
                    Collections.emptyList());
            chain.add(streamed);
            stream = streamed;
          }
          // For Iterable no call was added, so the chain and result are the list candidate's own.
          result.add(new ObjectProviderResult(new ValueChain(chain, stream), depth, this));
        }
      }

      return result;
    } else {
      return Collections.emptyList();
    }
  }
}

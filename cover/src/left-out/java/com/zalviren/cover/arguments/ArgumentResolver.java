package com.zalviren.cover.arguments;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.ExecutableReference;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.limitation.ParameterInstantiateMessage;
import com.zalviren.cover.provider.ExecutionContext;
import com.zalviren.cover.provider.ParameterSpec;
import com.zalviren.cover.provider.ResolvedBlock;
import com.zalviren.cover.provider.TypeResolver;
import com.zalviren.cover.sandbox.execution.AbsorbLinkageErrors;
import com.zalviren.cover.sandbox.execution.SafeExecutor;
import com.zalviren.tir.Block;
import com.zalviren.tir.BlockFactory;
import com.zalviren.tir.BlockList;
import com.zalviren.tir.DefaultBlockBuilder;
import com.zalviren.tir.blocks.keys.BlockKey;
import com.zalviren.tir.classes.lookup.ClassIdentifierFactory;
import com.zalviren.tir.terms.TermUtils;
import com.zalviren.tir.terms.model.nodes.ClassTerm;
import com.zalviren.tir.term.executable.ClassTypeTerm;
import com.zalviren.tir.terms.model.nodes.MethodTerm;
import com.zalviren.tir.types.terms.model.TypeTerm;
import com.zalviren.tir.terms.project.ProjectContext;

import java.lang.reflect.Executable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.eclipse.collections.impl.UnmodifiableMap;

/** Provides the argument blocks for method calls. */
public class ArgumentResolver {

  private ArgumentResolver() {}

  /**
   * Always returns a present Optional: a parameter that cannot be resolved ends in a BaseException
   * from buildArguments, not an empty result.
   */
  public static Optional<ArgumentBlockFunction> resolve(
      TypeResolver resolver, ProjectContext context, MethodTerm method, ExecutionContext ctx) {
    ArgumentBlocks args = buildArguments(resolver, context, method, ctx);
    return Optional.of(new ArgumentBlockFunction(args, method, context));
  }

  /** Holder object for blocks resulting from building arguments. */
  public static final class ArgumentBlocks {

    private final BlockList blocks;
    private final List<BlockKey> keys;
    private final UnmodifiableMap<BlockKey, Block> blockMap;

    public ArgumentBlocks(LinkedHashMap<BlockKey, Block> blockMap) {
      // The map is copied, so later changes to the caller's map have no effect. Insertion order
      // follows parameter order, and two arguments with the same key share one entry.
      this.blockMap = new UnmodifiableMap<>(new LinkedHashMap<>(blockMap));
      // Dependencies are flattened in parameter order; this list must equal the one built by
      // DefaultBlockBuilder in buildArguments, which the assertion there checks.
      List<Block> flattenedBlocks =
          blockMap.values().stream()
              .flatMap(block -> block.getDependencies().stream())
              .collect(Collectors.toList());
      this.blocks = new BlockList(flattenedBlocks);
      this.keys = new ArrayList<>(blockMap.keySet());
    }

    public BlockList getBlocks() {
      return this.blocks;
    }

    public List<BlockKey> getKeys() {
      return this.keys;
    }

    public Map<BlockKey, Block> getBlockMap() {
      return this.blockMap;
    }
  }

  /**
   * Builds a block calling the given method, resolving the arguments of the method.
   *
   * @param target To resolve a method, if an instance method we need a target reference for the
   *     method call.
   * @param resolver TypeResolver, for building resolvable argument blocks for the method.
   * @param context Project context, the resolution context that we are in.
   * @param method The method we are supplying the block for.
   * @return If resolvable a Block for calling the method.
   */
  public static Optional<Block> resolveOrSupply(
      Supplier<Optional<Block>> target,
      TypeResolver resolver,
      ProjectContext context,
      MethodTerm method,
      ExecutionContext ctx) {

    // Methods of excluded owners get no block at all.
    if (ctx.isExcluded(method.getOwnerName())) {
      return Optional.empty();
    }

    // Setters and getters are built without a target block. A setter whose return type is void
    // gives an empty result.
    if (method.isSetter()) {
      TypeTerm returnType = method.getReturnType();
      if (TermUtils.isVoid(returnType)) {
        return Optional.empty();
      } else {
        ArgumentBlocks arguments = buildArguments(resolver, context, method, ctx);
        BlockFactory blockFactory = BlockFactory.create(context);
        blockFactory.addBlocks(arguments.getBlocks());
        BlockKey setterKey = blockFactory.buildSetter(method, arguments.getKeys());
        return Optional.of(blockFactory.build(setterKey));
      }
    } else if (method.isGetter()) {
      ArgumentBlocks arguments = buildArguments(resolver, context, method, ctx);
      BlockFactory blockFactory = BlockFactory.create(context);
      blockFactory.addBlocks(arguments.getBlocks());
      BlockKey getterKey = blockFactory.buildGetter(method, arguments.getKeys());
      return Optional.of(blockFactory.build(getterKey));
    } else {
      // For any other method, an empty target gives an empty result. The target block is added
      // before the call block, so it comes first in the built block.
      return resolve(resolver, context, method, ctx)
          .flatMap(
              argumentBlocks ->
                  target
                      .get()
                      .map(
                          targetBlock -> {
                            BlockFactory blockFactory = BlockFactory.create(context);
                            blockFactory.addBlock(targetBlock);
                            Block callBlock = argumentBlocks.evaluate(targetBlock.getKey());
                            blockFactory.addBlock(callBlock);
                            return blockFactory.build(callBlock.getKey());
                          }));
    }
  }

  /**
   * Builds the argument blocks for each of the method's parameters, throwing a {@link
   * BaseException} when a parameter cannot be resolved.
   */
  @Nullable
  private static ArgumentBlocks buildArguments(
      TypeResolver resolver, ProjectContext context, MethodTerm method, ExecutionContext ctx) {
    TypeTerm[] paramTypes = method.getParameterTypes();
    LinkedHashMap<BlockKey, Block> blocks = new LinkedHashMap<>(paramTypes.length);
    List<String> paramNames = method.getParameterNames();
    // If fewer names than types are known, all names are dropped and every parameter gets a null
    // name, so get(i) cannot go past the end.
    if (paramNames != null && paramNames.size() < paramTypes.length) {
      // It is possible that we will not be able to obtain sufficient number of names of
      // parameters of a method.
      paramNames = null;
    }

    // apply an override to the executable, if relevant
    ExecutableReference executable =
        ctx.getExecutableOverride() == null
            ? method.getExecutableReference()
            : ctx.getExecutableOverride();

    DefaultBlockBuilder blockBuilder = DefaultBlockBuilder.create(context);
    for (int i = 0; i < paramTypes.length; i++) {
      String parameterName = paramNames == null ? null : paramNames.get(i);
      TypeTerm reqTerm = TermUtils.normalize(paramTypes[i]);
      ParameterSpec spec =
          ctx.forIndex(i)
              .ofType(method.getParameterTypes()[i].getTypeClass())
              .inExecutable(executable)
              .named(parameterName)
              .inClass(ClassIdentifierFactory.find(ctx.getRegistry(), context).orElse(null))
              .inLoader(ctx.lookup(method.getOwnerName()).getClassLoader())
              .build();

      // For collections and maps with type arguments, the type arguments are normalized as well.
      TypeTerm lookupTerm = reqTerm;
      // Only Map or Collection types with type arguments get their arguments normalized and type
      // variables resolved; reqTerm itself stays unchanged for the error message.
      if ((reqTerm.matches(type -> Map.class.isAssignableFrom(type))
              || reqTerm.matches(clazz -> Collection.class.isAssignableFrom(clazz)))
          && reqTerm.getTypeArguments().length > 0) {
        assert reqTerm instanceof ClassTypeTerm : "expected ClassTypeTerm, but got " + reqTerm;

        ClassTypeTerm typeTerm = (ClassTypeTerm) reqTerm;
        TypeTerm[] args =
            Arrays.stream(typeTerm.getTypeArgumentTerms())
                .map(TermUtils::normalize)
                .toArray(TypeTerm[]::new);

        Set<String> names = typeTerm.getGenericInfo().getTypeVariables().keySet();
        TypeTerm typeTermWithoutLowerBounds = new ClassTypeTerm(((ClassTerm) typeTerm).getType(), args);
        lookupTerm = TermUtils.resolveTypeVariables(typeTermWithoutLowerBounds, names);
      }

      Optional<ResolvedBlock> optional = resolver.resolveParameter(lookupTerm, spec);
      if (!optional.isPresent()) {
        // The message reports a 1-based parameter position, so the first parameter is 1.
        throw new BaseException(
            new ParameterInstantiateMessage(
                method.getExecutableReference(),
                i + 1,
                ClassName.of(reqTerm.getClass()),
                parameterName));
      }
      ResolvedBlock resolvedBlock = optional.get();
      Block argumentBlock = resolvedBlock.getBlock();
      // The parallel builder exists only so the assertion below can compare its blocks with those
      // from ArgumentBlocks.
      blockBuilder.appendBlock(argumentBlock);
      blocks.put(argumentBlock.getKey(), argumentBlock);
    }

    ArgumentBlocks argumentBlocks = new ArgumentBlocks(blocks);
    BlockList newBlocks = argumentBlocks.getBlocks();
    BlockList oldBlocks = blockBuilder.getBlocks();
    // checking the new method against the prior method.
    assert newBlocks.equals(oldBlocks)
        : "Blocks made via new Arguments and blocks method should be identical to old method";
    return argumentBlocks;
  }

  /**
   * Uses absorption of linkage errors to ensure that no problem occurs when loading the executable.
   *
   * @param executable reference pointing to a method, constructor, etc.
   * @param loader to use to load the class so as to find the executable.
   * @return The executable if it can be found, otherwise an empty optional.
   */
  public static Optional<Executable> loadExecutable(
      ExecutableReference executable, ClassLoader loader) {
    // Linkage errors while loading are absorbed and give an empty Optional.
    return SafeExecutor.run(
        () -> Optional.of(executable.load(loader)), AbsorbLinkageErrors::run, Optional.empty());
  }
}

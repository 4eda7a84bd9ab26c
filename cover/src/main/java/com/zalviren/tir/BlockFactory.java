package com.zalviren.tir;

import com.zalviren.tir.blocks.StepBlock;
import com.zalviren.tir.blocks.keys.BlockKey;
import com.zalviren.tir.steps.ConstructorCall;
import com.zalviren.tir.steps.InstanceMethodCall;
import com.zalviren.tir.steps.StaticMethodCall;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.term.executable.ExecutableTerm;
import com.zalviren.tir.terms.model.nodes.MethodTerm;
import com.zalviren.tir.terms.project.ProjectContext;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Builds blocks of calls from the blocks of their receivers and arguments. The blocks it is given
 * or builds are known by their keys; a call names its receiver and arguments by key.
 */
public class BlockFactory {

  private final ProjectContext context;
  private final Map<BlockKey, Block> blocks = new LinkedHashMap<>();

  protected BlockFactory(final ProjectContext context) {
    this.context = Objects.requireNonNull(context, "context");
  }

  public static BlockFactory create(final ProjectContext context) {
    return new BlockFactory(context);
  }

  public ProjectContext getContext() {
    return context;
  }

  /** Makes the block, and every block it is made of, known by its key. */
  public void addBlock(final Block block) {
    for (final Block dependency : block.getDependencies()) {
      blocks.putIfAbsent(dependency.getKey(), dependency);
    }
  }

  /** Makes each of the blocks known. */
  public void addBlocks(final BlockList list) {
    list.forEach(this::addBlock);
  }

  /**
   * A call of the method with the arguments: on the value of the target for an instance method;
   * a static method or a constructor does not use the target.
   *
   * @return the key of the call's block
   */
  public BlockKey buildCall(final MethodTerm method, final BlockKey target,
      final List<BlockKey> arguments) {
    final ExecutableTerm executable = (ExecutableTerm) method;
    if (!executable.isInstanceMethod()) {
      return add(arguments(arguments), call(executable, null, arguments));
    }
    final List<Block> needed = new ArrayList<>();
    needed.add(build(target));
    needed.addAll(arguments(arguments));
    return add(needed, call(executable, result(target), arguments));
  }

  /**
   * A call of the setter with the arguments on a new object of its class, made by the class's
   * constructor without parameters; the block's value is what the setter returns.
   */
  public BlockKey buildSetter(final MethodTerm method, final List<BlockKey> arguments) {
    return buildOnNewObject(method, arguments);
  }

  /**
   * A call of the getter on a new object of its class, made by the class's constructor without
   * parameters; the block's value is what the getter returns.
   */
  public BlockKey buildGetter(final MethodTerm method, final List<BlockKey> arguments) {
    return buildOnNewObject(method, arguments);
  }

  /** The block of the key, among the blocks given or built. */
  public Block build(final BlockKey key) {
    final Block block = blocks.get(key);
    if (block == null) {
      throw new IllegalArgumentException("No block of key " + key);
    }
    return block;
  }

  private BlockKey buildOnNewObject(final MethodTerm method, final List<BlockKey> arguments) {
    final ExecutableTerm executable = (ExecutableTerm) method;
    if (!executable.isInstanceMethod()) {
      return add(arguments(arguments), call(executable, null, arguments));
    }
    final Constructor<?> constructor;
    try {
      constructor = executable.getDeclaringType().getTypeClass().getDeclaredConstructor();
    } catch (final NoSuchMethodException e) {
      throw new IllegalArgumentException(
          "No constructor without parameters to call " + executable + " on", e);
    }
    final Step receiver = new ConstructorCall(
        executable.getDeclaringType().forExecutable(constructor).withDefaultArgs(),
        Collections.emptyList());
    final Block receiverBlock = StepBlock.of(receiver);
    addBlock(receiverBlock);
    final List<Block> needed = new ArrayList<>();
    needed.add(receiverBlock);
    needed.addAll(arguments(arguments));
    return add(needed, call(executable, receiver, arguments));
  }

  private Step call(final ExecutableTerm method, final Step receiver, final List<BlockKey> arguments) {
    final List<Step> values = new ArrayList<>();
    arguments.forEach(argument -> values.add(result(argument)));
    if (method.isConstructor()) {
      return new ConstructorCall(method, values);
    }
    return receiver == null ? new StaticMethodCall(method, values)
        : new InstanceMethodCall(method, receiver, values);
  }

  private List<Block> arguments(final List<BlockKey> keys) {
    final List<Block> needed = new ArrayList<>();
    keys.forEach(key -> needed.add(build(key)));
    return needed;
  }

  private Step result(final BlockKey key) {
    return (Step) build(key).getResult();
  }

  private BlockKey add(final List<Block> needed, final Step call) {
    final Block block = new StepBlock(needed, Collections.singletonList(call), call);
    addBlock(block);
    return block.getKey();
  }
}

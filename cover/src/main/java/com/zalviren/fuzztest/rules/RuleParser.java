/*
 * Turns a YAML rule document into Rule objects. The top-level mapping is keyed by type names, each
 * optionally suffixed with "[]" once per array level, and each value is a sequence of rule
 * mappings. Each rule mapping is checked for an "immediate", a "factory" or a "properties" key, in
 * that order, and the first one found decides which Rule subclass is built. Any of the keys
 * "class", "method", "parameter", "classOrMethod" or "concatenated" add regex context predicates,
 * which are joined with a logical and. Types that cannot be loaded go to loadErrors and their
 * rules are skipped; a faulty rule goes to parseErrors and only that rule is dropped.
 */
package com.zalviren.fuzztest.rules;

import com.zalviren.cover.provider.context.ContextView;
import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.cover.commons.function.StreamUtils;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.reflect.ReflectionException;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.message.environment.DomainObjectRulesLoadingMessage;
import com.zalviren.cover.message.environment.DomainObjectRulesParsingMessage;
import com.zalviren.shaded.org.yaml.snakeyaml.LoaderOptions;
import com.zalviren.shaded.org.yaml.snakeyaml.Yaml;
import com.zalviren.shaded.org.yaml.snakeyaml.error.Mark;
import com.zalviren.shaded.org.yaml.snakeyaml.nodes.MappingNode;
import com.zalviren.shaded.org.yaml.snakeyaml.nodes.Node;
import com.zalviren.shaded.org.yaml.snakeyaml.nodes.NodeTuple;
import com.zalviren.shaded.org.yaml.snakeyaml.nodes.ScalarNode;
import com.zalviren.shaded.org.yaml.snakeyaml.nodes.SequenceNode;
import com.zalviren.tir.CodeBlock;
import com.zalviren.tir.ModelBuilder;
import com.zalviren.tir.ModelFragment;
import com.zalviren.tir.TestWriter;
import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.code.expressions.MatcherExpression;
import com.zalviren.tir.model.ModelAttributeNames;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.model.types.jvm.ArrayType;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.model.types.jvm.TypeFactory;
import com.zalviren.tir.model.types.jvm.TypeVariableType;

import java.io.Reader;
import java.lang.reflect.Executable;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.jetbrains.annotations.VisibleForTesting;

/** Parser for rules from a yaml document. */
public class RuleParser {
  static {
    LoggerFactory.getLogger(RuleParser.class);
  }

  /** Mapping from primitive type names to {@code TypeFactory}s. */
  private static final Map<String, TypeFactory> primitiveTypes =
      Stream.of(
              boolean.class,
              byte.class,
              char.class,
              float.class,
              double.class,
              int.class,
              long.class,
              short.class)
          .collect(StreamCollectors.toMap(Class::getName, TypeFactory::of));

  /** Class Loader provider to load types by name. */
  private final ClassLoaderTypes loaderProvider;

  /** Project root. */
  private final Path basePath;

  /** Parsing errors log. */
  private final BaseException parseErrors;

  /** Loading errors filled in by {@see lookupType}. */
  private final BaseException loadErrors;

  /** Path to yaml file to log errors. Or null for internal rules. */
  @Nullable private final Path sourcePath;
  /**
   * @param loaderProvider Class Loader provider to load types by name.
   * @param parseErrors Parsing errors log.
   * @param loadErrors Loading errors filled in by {@see lookupType}.
   * @param basePath Project root.
   */
  public RuleParser(
      ClassLoaderTypes loaderProvider,
      Path basePath,
      BaseException parseErrors,
      BaseException loadErrors) {
    // Delegates with a null sourcePath, so errors are reported as "internal-rules" and relative
    // "file" properties rules cannot be resolved.
    this(loaderProvider, basePath, null, parseErrors, loadErrors);
  }

  /**
   * @param loaderProvider Class Loader provider to load types by name.
   * @param basePath Project root.
   * @param sourcePath Path to yaml file to log errors. Or {@code null} for internal rules.
   * @param parseErrors Parsing errors log.
   * @param loadErrors Loading errors filled in by {@see lookupType}.
   */
  public RuleParser(
      ClassLoaderTypes loaderProvider,
      Path basePath,
      @Nullable Path sourcePath,
      BaseException parseErrors,
      BaseException loadErrors) {
    // The two error objects are shared by every parse call on this instance. Their base messages
    // are later cast to DomainObjectRulesParsingMessage and DomainObjectRulesLoadingMessage, so
    // any other message type fails with ClassCastException on the first error.
    this.loaderProvider = loaderProvider;
    this.basePath = basePath;
    this.sourcePath = sourcePath;
    this.parseErrors = parseErrors;
    this.loadErrors = loadErrors;
  }

  /**
   * Parse yaml file set of rules.
   *
   * @param reader reader for yaml file.
   * @return List of rule objects.
   */
  public final List<Rule> parse(Reader reader) {
    // SnakeYAML options used only for composing the node graph; no Java objects are built from the
    // YAML.
    LoaderOptions options = new LoaderOptions();
    // Lifts SnakeYAML's default cap on input size, so large rule files are not rejected on length
    // alone.
    options.setCodePointLimit(Integer.MAX_VALUE);
    Yaml yaml = new Yaml(options);
    // compose returns null for an empty stream, which yields an empty rule list instead of a
    // type-mismatch error.
    Node node = yaml.compose(reader);
    if (node == null) {
      return Collections.emptyList();
    }
    // The root must be a mapping; if it is not, the BaseException from expectNode is not caught
    // here and leaves parse. Rules keep document order: first by type key, then by position in
    // each sequence.
    return expectNode(node, MappingNode.class)
        .getValue()
        .stream()
        .map(this::parseRules)
        .flatMap(List::stream)
        .collect(Collectors.toList());
  }

  /**
   * Handles one "type: [rules...]" entry and returns all rules that parsed for that type.
   */
  private List<Rule> parseRules(NodeTuple nt) {
    // Strips one "[]" per loop pass and counts the levels, e.g. "int[][]" gives typeName "int" and
    // nestLevel 2.
    String typeName = expectNode(nt.getKeyNode(), ScalarNode.class).getValue();
    int nestLevel = 0;
    while (typeName.endsWith("[]")) {
      nestLevel++;
      typeName = typeName.substring(0, typeName.length() - 2);
    }
    // The base name is looked up without its brackets, because neither the primitive table nor
    // loadClass accepts "[]" names.
    Optional<TypeFactory> type = lookupType(typeName);
    if (type.isPresent()) {
      TypeFactory nestedType = type.get();
      // Wraps the base type once per stripped level: int, then int[], then int[][].
      while (nestLevel > 0) {
        nestLevel--;
        nestedType = ArrayType.of(nestedType);
      }
      type = Optional.of(nestedType);
    }
    // An unknown type drops every rule under this key; lookupType has already logged the reason to
    // loadErrors.
    if (!type.isPresent()) {
      return Collections.emptyList();
    }

    // Copied into a new local so the lambda below can capture it.
    Optional<TypeFactory> ruleType = type;
    // The value must be a sequence. This check sits outside parseRule's catch, so a mismatch
    // aborts the whole parse rather than one rule.
    SequenceNode sequence = expectNode(nt.getValueNode(), SequenceNode.class);
    // parseRule returns empty for bad rules, and the flatMap drops those entries.
    return sequence
        .getValue()
        .stream()
        .map(node -> parseRule(node, ruleType.get()))
        .flatMap(rule -> rule.map(Stream::of).orElseGet(Stream::empty))
        .collect(Collectors.toList());
  }

  private Optional<TypeFactory> lookupType(String name) {
    // Primitive names such as "int" cannot be loaded through a ClassLoader, so they are resolved
    // from the static table first; "void" is not in that table.
    TypeFactory type = primitiveTypes.get(name);
    if (type != null) {
      return Optional.of(type);
    }
    final Class<?> clazz;
    try {
      // loadClass expects binary names, so a nested class is written with '$', as in Outer$Inner.
      clazz = loaderProvider.getClassLoader().loadClass(name);
      return Optional.of(TypeFactory.of(clazz));
    } catch (ClassNotFoundException e) {
      ((DomainObjectRulesLoadingMessage) loadErrors.getBaseMessage())
          .addLoadingError(e.getMessage());
      // The missing class is logged to loadErrors rather than parseErrors, and the empty result
      // tells parseRules to skip the key.
      return Optional.empty();
    }
  }

  /**
   * Parse yaml node of a single rule.
   *
   * @param node yaml Node to parse.
   * @param type Type to which the rule should be applied.
   * @return Rule if successful.
   */
  private Optional<? extends Rule> parseRule(Node node, TypeFactory type) {
    // Every failure below (node type mismatch, bad regex, bad value, unknown factory method) is
    // thrown as BaseException after being logged, and is caught at the end so only this rule is
    // lost.
    try {
      // The rule's own position is passed to each built Rule as sourceRef, which it uses for
      // reporting.
      String sourceRef = describeSource(node);
      MappingNode ruleNode = expectNode(node, MappingNode.class);

      // Each matcher key that is present becomes a predicate, and all of them are joined with and.
      // For example, class "Foo" plus method "^get.*$" matches only contexts where both hold; with
      // no matcher keys the rule applies to any context.
      Predicate<ContextView> contextPredicate =
          Stream.of(
                  findMatcher(ruleNode, "class", ContextPredicates::classNameMatching),
                  findMatcher(ruleNode, "method", ContextPredicates::methodNameMatching),
                  findMatcher(ruleNode, "parameter", ContextPredicates::parameterNameMatching),
                  findMatcher(ruleNode, "classOrMethod", ContextPredicates::classOrMethodName),
                  findMatcher(ruleNode, "concatenated", ContextPredicates::concatenatedMatching))
              .filter(Optional::isPresent)
              .map(Optional::get)
              .reduce(ContextPredicates::and)
              .orElseGet(ContextPredicates::anyContext);

      // "immediate" is checked first, so if a mapping also has "factory" or "properties", those
      // keys are ignored.
      Optional<Rule> immediateRule =
          ruleNode
              .getValue()
              .stream()
              .filter(
                  nt ->
                      expectNode(nt.getKeyNode(), ScalarNode.class)
                          .getValue()
                          .equals("immediate"))
              .findAny()
              .map(
                  nt -> {
                    // For arrays the base type is checked, so String[] or int[][] are allowed,
                    // while List or List[] are rejected.
                    TypeFactory t = type.isArray() ? ((ArrayType) type).getBaseType() : type;
                    if (!ModelAttributeNames.STRING.equals(t)
                        && !t.isPrimitive()
                        && !t.isBoxedPrimitive()) {
                      throw new BaseException(
                          ((DomainObjectRulesParsingMessage) parseErrors.getBaseMessage())
                              .addParsingError(
                                  describeSource(nt.getKeyNode()),
                                  "Immediate rule is not a String, primitive or primitive object."));
                    }
                    // The value is parsed against the full rule type, so an array rule must give a
                    // YAML sequence, nested once per array level.
                    CodeBlock template = parseValue(nt.getValueNode(), type);

                    // Unboxing lets an Integer literal pass as the primitive int in the check
                    // below.
                    TypeFactory resolved = template.getExpression().getType().unboxed();
                    if (!ModelAttributeNames.STRING.equals(resolved)
                        && !resolved.isPrimitive()
                        && !resolved.isArray()) {
                      throw new BaseException(
                          ((DomainObjectRulesParsingMessage) parseErrors.getBaseMessage())
                              .addParsingError(
                                  describeSource(nt.getValueNode()),
                                  "Unknown primitive type '" + type + "'."));
                    }
                    // Only the prebuilt template and the matcher are stored; the rule type itself
                    // is not passed in.
                    return new ImmediateTypeFactory(
                        loaderProvider, contextPredicate, sourcePath, sourceRef, template);
                  });
      // Returning here skips the factory and properties lookups entirely.
      if (immediateRule.isPresent()) {
        return immediateRule;
      }

      Optional<Rule> factoryRule =
          ruleNode
              .getValue()
              .stream()
              .filter(
                  nt -> expectNode(nt.getKeyNode(), ScalarNode.class).getValue().equals("factory"))
              .findAny()
              .map(
                  factory -> {
                    // Factory rules are refused for String, primitive, boxed and void types.
                    if (ModelAttributeNames.STRING.equals(type)
                        || type.isPrimitive()
                        || type.isBoxedPrimitive()
                        || type.isVoid()) {
                      throw new BaseException(
                          ((DomainObjectRulesParsingMessage) parseErrors.getBaseMessage())
                              .addParsingError(
                                  describeSource(factory.getKeyNode()),
                                  "Factory rule cannot be of primitive type."));
                    }
                    // Two forms are accepted: a scalar signature, or a mapping with "method" and
                    // optional "params" keys.
                    if (factory.getValueNode() instanceof ScalarNode) {
                      ScalarNode methodNode = expectNode(factory.getValueNode(), ScalarNode.class);
                      String signature = methodNode.getValue();
                      // A signature without a parameter list refers to the no-argument overload.
                      if (signature.indexOf(':') < 0) {
                        signature = signature + ":()";
                      }
                      // Throws, and so drops the rule, if the signature does not resolve or names
                      // an instance method.
                      ExecutableInvocation method = findFactoryMethod(methodNode, signature);
                      // With no parameters, the call expression is built now and stored with the
                      // rule. Otherwise ParameterizedMethodFactory gets only the method, since the
                      // scalar form supplies no argument values.
                      if (method.getParameterTypes().length == 0) {
                        ModelBuilder tw = ModelBuilder.create(loaderProvider);
                        MatcherExpression e =
                            ((TestWriter) tw).invokeMethod(method, Collections.emptyList());
                        // Turns the invocation expression into the CodeBlock that MethodFactory
                        // stores as its value.
                        CodeBlock value = tw.toFragment(e);
                        return new MethodFactory(
                            loaderProvider,
                            type,
                            contextPredicate,
                            sourcePath,
                            sourceRef,
                            method,
                            value);
                      } else {
                        return new ParameterizedMethodFactory(
                            loaderProvider,
                            type,
                            contextPredicate,
                            sourcePath,
                            sourceRef,
                            method);
                      }
                    } else {
                      // A mapping with no "method" key ends in "Cannot find valid factory
                      // method."; a "method" that does not resolve fails earlier, inside
                      // findFactoryMethod, with its own message.
                      ExecutableInvocation method =
                          expectNode(factory.getValueNode(), MappingNode.class)
                              .getValue()
                              .stream()
                              .filter(
                                  nt ->
                                      expectNode(nt.getKeyNode(), ScalarNode.class)
                                          .getValue()
                                          .equals("method"))
                              .map(nt -> expectNode(nt.getValueNode(), ScalarNode.class))
                              .map(v -> findFactoryMethod(v, v.getValue()))
                              .findAny()
                              .orElseThrow(
                                  () ->
                                      new BaseException(
                                          ((DomainObjectRulesParsingMessage)
                                                  parseErrors.getBaseMessage())
                                              .addParsingError(
                                                  describeSource(factory.getValueNode()),
                                                  "Cannot find valid factory method.")));
                      // "params" is optional; if it is absent, the list is empty.
                      List<Node> params =
                          expectNode(factory.getValueNode(), MappingNode.class)
                              .getValue()
                              .stream()
                              .filter(
                                  nt ->
                                      expectNode(nt.getKeyNode(), ScalarNode.class)
                                          .getValue()
                                          .equals("params"))
                              .map(nt -> expectNode(nt.getValueNode(), SequenceNode.class))
                              .findAny()
                              .map(SequenceNode::getValue)
                              .orElseGet(Collections::emptyList);
                      // A single builder for the whole call: each argument fragment is included in
                      // it, so the final fragment carries the setup of every argument.
                      ModelBuilder tw = ModelBuilder.create(loaderProvider);
                      // Pairs the i-th YAML param node with the i-th declared parameter type and
                      // parses it as that type. Nested array or literal errors are thrown from
                      // here.
                      List paramValues =
                          StreamUtils.zip(params.stream(), Stream.of(method.getParameterTypes()))
                              .map(
                                  nt ->
                                      parseValue(nt.first, nt.second))
                              .peek(tw::include)
                              .map(ModelFragment::getExpression)
                              .collect(Collectors.toList());

                      // The count is compared only after the arguments are parsed, so a bad
                      // argument value is reported before a count mismatch. Example: a
                      // two-parameter method given three values reports "takes 2 params but 3 were
                      // provided".
                      if (method.getParameterTypes().length != params.size()) {
                        throw new BaseException(
                            ((DomainObjectRulesParsingMessage) parseErrors.getBaseMessage())
                                .addParsingError(
                                    describeSource(factory.getValueNode()),
                                    MessageFormat.format(
                                        "Factory method takes {0} params but {1}"
                                            + " were provided.",
                                        method.getParameterTypes().length, params.size())));
                      }

                      // Constructors and static methods need different call shapes;
                      // findFactoryMethod has already rejected instance methods.
                      MatcherExpression e =
                          method.isConstructor()
                              ? ((TestWriter) tw).invokeConstructor(method, paramValues)
                              : ((TestWriter) tw).invokeMethod(method, paramValues);

                      CodeBlock value = tw.toFragment(e);

                      // The mapping form always yields a MethodFactory holding fixed arguments,
                      // even for methods that take parameters, unlike the scalar form.
                      return new MethodFactory(
                          loaderProvider, type, contextPredicate, sourcePath, sourceRef, method, value);
                    }
                  });
      if (factoryRule.isPresent()) {
        return factoryRule;
      }

      // Properties rules are tried last and must be declared under the properties type that
      // PropertiesFileProvider exposes.
      Optional<Rule> propertyRule =
          ruleNode
              .getValue()
              .stream()
              .filter(
                  nt ->
                      expectNode(nt.getKeyNode(), ScalarNode.class)
                          .getValue()
                          .equals("properties"))
              .findAny()
              .map(
                  props -> {
                    // A properties rule must be declared under
                    // PropertiesFileProvider.propertiesType.
                    if (!type.equals(PropertiesFileProvider.propertiesType)) {
                      throw new BaseException(
                          ((DomainObjectRulesParsingMessage) parseErrors.getBaseMessage())
                              .addParsingError(
                                  describeSource(props.getKeyNode()),
                                  "Property rule type "
                                      + "must be of type '"
                                      + PropertiesFileProvider.propertiesType
                                      + "'."));
                    }

                    // The nested mapping must have exactly one entry, either "resource" or "file";
                    // zero entries also fail this check.
                    List<NodeTuple> prop =
                        expectNode(props.getValueNode(), MappingNode.class).getValue();
                    if (prop.size() != 1) {
                      throw new BaseException(
                          ((DomainObjectRulesParsingMessage) parseErrors.getBaseMessage())
                              .addParsingError(
                                  describeSource(props.getValueNode()),
                                  "Too many elements in property rule."));
                    }

                    NodeTuple onlyProp = prop.get(0);
                    final String propsKey =
                        expectNode(onlyProp.getKeyNode(), ScalarNode.class).getValue();
                    final String propsRule =
                        expectNode(onlyProp.getValueNode(), ScalarNode.class).getValue();
                    final Rule r;
                    // A resource name is stored as written; it is not resolved against any path
                    // here.
                    if ("resource".equals(propsKey)) {
                      r =
                          new PropertiesResourceRule(
                              loaderProvider, contextPredicate, sourcePath, sourceRef, propsRule);
                    } else if ("file".equals(propsKey)) {
                      // File rules need sourcePath, because relative paths are resolved next to
                      // the YAML file.
                      assert sourcePath != null : "properties file rule is not supported for internal rules";
                      // Absolute paths are kept. A relative path is resolved beside the YAML file
                      // and then made relative to basePath. Example: basePath /proj, sourcePath
                      // /proj/rules/r.yaml and "data.properties" give /proj/rules/data.properties,
                      // then rules/data.properties. relativize needs both paths to be absolute or
                      // both relative.
                      Path p = Paths.get(propsRule);
                      if (p.isAbsolute()) {
                          r = new PropertiesFileProvider(loaderProvider, contextPredicate, sourcePath, sourceRef, p);
                      } else {
                          r = new PropertiesFileProvider(loaderProvider, contextPredicate, sourcePath, sourceRef, basePath.relativize(sourcePath.resolveSibling(p)));
                      }
                    } else {
                      // Any other key rejects the rule.
                      throw new BaseException(
                          ((DomainObjectRulesParsingMessage) parseErrors.getBaseMessage())
                              .addParsingError(
                                  describeSource(props.getKeyNode()),
                                  "Property rules can only "
                                      + "contain a 'file' or 'resources' field."));
                    }
                    return r;
                  });

      if (propertyRule.isPresent()) {
        return propertyRule;
      }

      ((DomainObjectRulesParsingMessage) parseErrors.getBaseMessage())
          .addParsingError(describeSource(node), "Invalid rule.");
      // Reached when none of the three rule keys is present; the error was logged just above and
      // the rule is dropped.
      return Optional.empty();
    } catch (BaseException e) {
      // The error was logged before the throw, so the exception is dropped here and the other
      // rules in the sequence still parse.
      return Optional.empty();
    }
  }

  /**
   * Try getting a context predicate from a yaml key-value pair.
   *
   * @param mapping Mapping yaml node to look for predicate in.
   * @param key Key for the pair in the yaml mapping (for example "class").
   * @param converter Converter from a regex to a context predicate.
   * @return Maybe a ContextPredicate, if there is one.
   */
  private Optional<Predicate<ContextView>> findMatcher(
      MappingNode mapping, String key, Function<Pattern, Predicate<ContextView>> converter) {
    // The first matching key wins. Its value must be a scalar; toPattern throws otherwise, which
    // drops the rule.
    return mapping
        .getValue()
        .stream()
        .filter(nt -> expectNode(nt.getKeyNode(), ScalarNode.class).getValue().equals(key))
        .findAny()
        .map(NodeTuple::getValueNode)
        .map(this::toPattern)
        .map(converter);
  }

  /**
   * Convert a yaml node to a precompiled java regular expression. A regex specified by a full match
   * '^' and '$' and is passed to the java regex engine as is. Otherwise the expression is treated
   * as a case-insensitive literal substring match (looking for {@code .*regex.*}).
   *
   * @param node The yaml node to read a regular expression at.
   * @return The compiled regex.
   */
  private Pattern toPattern(Node node) {
    // The value is the raw regex text from the YAML scalar.
    String req = expectNode(node, ScalarNode.class).getValue();
    final Pattern matcher;
    try {
      // Only text that both starts with '^' and ends with '$' is used as a case-sensitive regex.
      // "^get" alone is quoted and matches the literal characters "^get".
      if (req.startsWith("^") && req.endsWith("$")) {
        matcher = Pattern.compile(req);
      } else {
        // Example: "Foo.Bar" becomes .*\QFoo.Bar\E.*, so the dot is literal and case is ignored.
        matcher = Pattern.compile(".*" + Pattern.quote(req) + ".*", Pattern.CASE_INSENSITIVE);
      }
    } catch (IllegalArgumentException e) {
      // PatternSyntaxException is a subclass of IllegalArgumentException, so invalid regex syntax
      // ends up here.
      throw new BaseException(
          ((DomainObjectRulesParsingMessage) parseErrors.getBaseMessage())
              .addParsingError(
                  describeSource(node),
                  "IllegalArgumentException compiling regular expression: " + e.getMessage()));
    }
    return matcher;
  }

  /**
   * Generate a model fragment for an arbitrary object. Supports strings, primitives, boxed
   * primitives, {@code Class} values and arrays.
   *
   * @param node Node with arbitrary object representation.
   * @param type Type to parse arbitrary object from.
   * @return Model fragment representing the object.
   */
  private CodeBlock parseValue(Node node, TypeFactory type) {
    // A fresh builder per call; array elements are parsed recursively and their fragments included
    // into this builder.
    ModelBuilder tw = ModelBuilder.create(loaderProvider);
    // Arrays recurse on the element type. Example: int[][] with [[1,2],[3]] builds an int[] array
    // of two inner int arrays, one holding 1 and 2 and one holding 3.
    if (type instanceof ArrayType) {
      SequenceNode seq = expectNode(node, SequenceNode.class);
      TypeFactory elementType = ((ArrayType) type).getElementType();
      return tw.toFragment(
          ((TestWriter) tw).newArray(
              elementType,
              seq.getValue()
                  .stream()
                  .map(n -> parseValue(n, elementType))
                  .peek(tw::include)
                  .map(ModelFragment::getExpression)
                  .collect(Collectors.toList())));
    }
    // Everything that is not an array must be a scalar.
    ScalarNode scalar = expectNode(node, ScalarNode.class);
    // String, and any type for which isAssignable(STRING, type) holds, gets the scalar text as a
    // String literal with no conversion.
    if (ModelAttributeNames.STRING.equals(type)) {
      return tw.toFragment(((TestWriter) tw).literal(ModelAttributeNames.STRING, scalar.getValue()));
    } else if (ModelAttributeNames.isAssignable(ModelAttributeNames.STRING, type)) {
      return tw.toFragment(((TestWriter) tw).literal(ModelAttributeNames.STRING, scalar.getValue()));
    }

    try {
      final Object obj;
      if (ModelAttributeNames.BOOLEAN.equals(type)
          || ModelAttributeNames.BOOLEAN_OBJECT.equals(type)) {
        // parseBoolean never throws: only "true", ignoring case, gives true, and any other text
        // gives false.
        obj = Boolean.parseBoolean(scalar.getValue());
      } else if (ModelAttributeNames.BYTE.equals(type)
          || ModelAttributeNames.BYTE_OBJECT.equals(type)) {
        // Values outside -128..127 or non-numeric text throw NumberFormatException, which is
        // caught below.
        obj = Byte.parseByte(scalar.getValue());
      } else if (ModelAttributeNames.CHAR.equals(type)
          || ModelAttributeNames.CHARACTER.equals(type)) {
        String str = scalar.getValue();
        // A char needs exactly one UTF-16 unit, so "" and "ab" are rejected.
        if (str.length() != 1) {
          throw new BaseException(
              ((DomainObjectRulesParsingMessage) parseErrors.getBaseMessage())
                  .addParsingError(
                      describeSource(scalar), "Not a single character: '" + str + "'."));
        }
        obj = str.charAt(0);
      } else if (ModelAttributeNames.FLOAT.equals(type)
          || ModelAttributeNames.FLOAT_OBJECT.equals(type)) {
        // Float and double accept forms such as "1.5" or "1e3"; malformed text is caught below.
        obj = Float.parseFloat(scalar.getValue());
      } else if (ModelAttributeNames.DOUBLE.equals(type)
          || ModelAttributeNames.DOUBLE_OBJECT.equals(type)) {
        obj = Double.parseDouble(scalar.getValue());
      } else if (ModelAttributeNames.INT.equals(type)
          || ModelAttributeNames.INTEGER.equals(type)) {
        // Integer.parseInt rejects values beyond the int range, e.g. "3000000000", with
        // NumberFormatException.
        obj = Integer.parseInt(scalar.getValue());
      } else if (ModelAttributeNames.LONG.equals(type)
          || ModelAttributeNames.LONG_OBJECT.equals(type)) {
        obj = Long.parseLong(scalar.getValue());
      } else if (ModelAttributeNames.SHORT.equals(type)
          || ModelAttributeNames.SHORT_OBJECT.equals(type)) {
        obj = Short.parseShort(scalar.getValue());
      } else {
        // For java.lang.Class the value is not loaded now: the code emits a call to
        // classForNameMethod with the name as a string literal.
        if (type.asClass()
            .map(c -> c.getName().equals(Class.class.getName()))
            .orElse(false)) {
          String value = scalar.getValue();
          return tw.toFragment(
              ((TestWriter) tw).invoke(
                  ModelAttributeNames.classForNameMethod(),
                  new Expression[] {((TestWriter) tw).stringLiteral(value)}));
        }
        // Types other than String, primitives, boxes, Class and arrays cannot be immediate values.
        throw new BaseException(
            ((DomainObjectRulesParsingMessage) parseErrors.getBaseMessage())
                .addParsingError(
                    describeSource(scalar), "Unknown immediate value '" + scalar + "'."));
      }
      // The literal is typed with the requested type and holds the boxed parsed value.
      return tw.toFragment(((TestWriter) tw).literal(type, obj));
    } catch (NumberFormatException e) {
      // Number parse failures are reported with the target type and the raw text, e.g. type int
      // with value "abc".
      throw new BaseException(
          ((DomainObjectRulesParsingMessage) parseErrors.getBaseMessage())
              .addParsingError(
                  describeSource(scalar),
                  "NumberFormatException parsing to type "
                      + "'"
                      + type
                      + "' value: "
                      + "\""
                      + scalar.getValue()
                      + "\""));
    }
  }

  /**
   * Parse yaml scalar and construct {@code ExecutableInvocation} model.
   *
   * @param node Node used to report the location when parsing fails.
   * @param signature Factory method signature.
   * @return The executable invocation generated for the factory method.
   */
  @VisibleForTesting
  private ExecutableInvocation findFactoryMethod(ScalarNode node, String signature) {
    try {
      // The signature text is parsed first; syntax errors surface as ReflectionException or
      // IllegalArgumentException and are caught below.
      MethodIdentifier handle = MethodIdentifier.parse(signature);
      // Resolves the executable through the same class loader used for rule types.
      Executable m = handle.toExecutable(loaderProvider.getClassLoader());
      // The declaring class comes from the parsed handle, and every type variable of the
      // executable is wrapped, so generic factories keep their type parameters.
      ExecutableInvocation method =
          ExecutableInvocation.of(
              m,
              TypeFactory.fromClass(
                  handle.getClass(loaderProvider.getClassLoader()), false),
              Arrays.stream(m.getTypeParameters())
                  .map(TypeVariableType::new)
                  .collect(Collectors.toList()));
      // Rules create values with no receiver object, so only static methods and constructors
      // qualify.
      if (!method.isStatic() && !method.isConstructor()) {
        throw new BaseException(
            ((DomainObjectRulesParsingMessage) parseErrors.getBaseMessage())
                .addParsingError(
                    describeSource(node),
                    "Factory method should be static or a constructor."));
      }
      // The returned invocation carries the parameter types that callers use to parse arguments or
      // pick the factory kind.
      return method;
    } catch (ReflectionException | IllegalArgumentException ex) {
      // Reflection and argument errors are logged with the exception's text plus a period, then
      // rethrown as BaseException.
      throw new BaseException(
          ((DomainObjectRulesParsingMessage) parseErrors.getBaseMessage())
              .addParsingError(describeSource(node), ex.getMessage() + "."));
    }
  }

  /**
   * Helper function to use to assert {@code Node} type.
   *
   * @param node Node of mandatory type.
   * @param type Expected type of {@code Node}.
   * @return {@code Node} as expected type or throws a {@code RuntimeException}.
   */
  private <T extends Node> T expectNode(Node node, Class<T> type) {
    // Returns the node cast to the expected subtype; mismatches are logged with the node's
    // location.
    if (type.isInstance(node)) {
      return type.cast(node);
    }
    // Not caught here: inside parseRule this drops one rule, while in parse or parseRules it
    // leaves the whole parse.
    throw new BaseException(
        ((DomainObjectRulesParsingMessage) parseErrors.getBaseMessage())
            .addParsingError(describeSource(node), "YAML node type mismatch."));
  }

  /**
   * Produce a yaml xpath-like description for a {@code Node}, if present.
   *
   * @param location Node to describe the location of.
   * @return "line:col-line:col" or "line:col" if start and end location are the same.
   */
  private static String describeLocation(Node location) {
    // SnakeYAML marks are zero-based.
    final Mark start = location.getStartMark();
    final Mark end = location.getEndMark();

    // Only the line is shifted to one-based; the column is printed as the mark gives it.
    String startToEnd = start.getLine() + 1 + ":" + start.getColumn();

    if (!start.equals(end)) {
      startToEnd += "-" + (end.getLine() + 1) + ":" + end.getColumn();
    }

    return startToEnd;
  }

  /**
   * Prefixes the location with the YAML path, e.g. "rules/a.yaml:4:2", or "internal-rules" when
   * there is no source file.
   */
  private String describeSource(@Nullable Node node) {
    String source = sourcePath == null ? "internal-rules" : sourcePath.toString();
    // A null node yields the source name alone, with no line or column.
    if (node == null) {
        return source;
    }
    return source + ":" + describeLocation(node);
  }
}

/*
 * Parses Java sources on demand into JDT compilation units and answers lookups of type
 * declarations, method declarations and the types a method refers to. Each lookup goes through
 * getCompilationUnit, which asks ensureSourceLoaded to find the class's source path on the
 * classpath and to search the working directory for that file with SourceFileVisitor. The parsed
 * unit is then cached under every class it declares. Declarations found are copied into the
 * caller's AST before being trimmed, so the cached trees stay unchanged. Methods are matched to a
 * bytecode identifier by name, by parameter count, and by comparing each source parameter type
 * with the ASM argument type from the descriptor.
 */
package com.zalviren.cover.remote_ai.client;

import com.zalviren.analysis.Classpath;
import com.zalviren.combiner.parser.JavaSourceParser;
import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.adt.CollectionUtils;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.remote_ai.client.context.AstUtils;
import com.zalviren.cover.remote_ai.client.context.TypeDeclarationCollector;
import com.zalviren.cover.remote_ai.client.rewrite.SourceRewriter;
import com.zalviren.cover.remote_ai.client.rewrite.TypeCollector;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ArrayType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.BodyDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CompilationUnit;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.EnumConstantDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.FieldDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ParameterizedType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.PrimitiveType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SimpleType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Type;
import com.zalviren.shaded.org.objectweb.asm.commons.Method;

import java.lang.reflect.Modifier;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;

public class SourceCodeIndex {
  private static final Logger logger = LoggerFactory.getLogger(SourceCodeIndex.class);

  /**
   * Maps each declared class to the parsed unit of its file, so one unit is shared by every type
   * the file declares; entries are only added, and classes whose source was not found get no
   * entry.
   */
  private final Map<ClassName, CompilationUnit> compilationUnits = new LinkedHashMap<>();
  private final Classpath sourceLocator;
  private final Configuration configuration;

  public SourceCodeIndex(Classpath sourceLocator, Configuration configuration) {
    this.sourceLocator = sourceLocator;
    this.configuration = configuration;
  }

  /**
   * Returns true if the class is already cached or its source was found and parsed; returns false
   * when no file matches or any step throws.
   */
  private boolean ensureSourceLoaded(ClassName cls) {
    if (this.compilationUnits.containsKey(cls)) {
      return true;
    }

    try {
      Path sourceFile = this.sourceLocator.getSourcePath(cls.getBinaryClassName());

      StringBuilder source = new StringBuilder();
      Path workingDir = configuration.getWorkingDirectory();

      // The visitor stops at its first match, so at most one file's lines are appended, joined
      // with newlines.
      Consumer<List<String>> lineConsumer =
          (lines) -> {
            source.append(lines.stream().collect(Collectors.joining("\n")));
          };
      // The visitor sets this flag on a match; it stays false if the walk ends without finding the
      // file.
      AtomicBoolean found = new AtomicBoolean(false);

      FileVisitor<Path> visitor =
          new SourceFileVisitor(this, sourceFile, lineConsumer, found);
      // The walk starts at the configured working directory and ends at the first matching file.
      Files.walkFileTree(workingDir, visitor);
      if (!found.get()) {
        logger.debug("Failed to find source code for " + cls);
        return false;
      }
      CompilationUnit unit = new JavaSourceParser().parse(8, source.toString(), CompilationUnit.class);
      // Caching the unit under every class name the collector reports lets later lookups for other
      // types in the same file skip the file walk.
      Set<ClassName> declaredClasses =
          new TypeDeclarationCollector(unit).collect();
      declaredClasses.forEach(
          (d) -> {
            this.compilationUnits.put(d, unit);
          });
      return true;
    } catch (Exception exception) {
      logger.debug("Failed to find source code for " + cls, exception);
      return false;
    }
  }

  /**
   * Find the type declaration of a class, keeping only its public fields and enum constants.
   *
   * @param ast abstract syntax tree used by the caller
   * @param classId class identifier
   * @param javadoc whether to preserve javadoc
   * @return AST node if found
   */
  public final Optional<AbstractTypeDeclaration> findTypeDeclaration(
      AST ast, ClassName classId, boolean javadoc) {
    // Loads and caches the source file if needed; empty if no source was found.
    Optional<CompilationUnit> cu = getCompilationUnit(classId);
    if (!cu.isPresent()) {
      return Optional.empty();
    }

    Optional<AbstractTypeDeclaration> typeDecl =
        AstUtils.findTypeDeclaration(cu.get(), classId);
    if (!typeDecl.isPresent()) {
      return Optional.empty();
    }

    // The copy belongs to the caller's AST so it can be placed in the caller's tree, and trimming
    // it leaves the cached declaration unchanged.
    AbstractTypeDeclaration target =
        (AbstractTypeDeclaration) ASTNode.copySubtree(ast, typeDecl.get());

    // Removes every member that is not a public field or enum constant, so methods, nested types
    // and initializers are always dropped.
    target
        .bodyDeclarations()
        .removeIf(
            (o) -> {
              if (!(o instanceof FieldDeclaration || o instanceof EnumConstantDeclaration)) {
                return true;
              }

              BodyDeclaration decl = (BodyDeclaration) o;
              return !Modifier.isPublic(decl.getModifiers());
            });

    if (!javadoc) {
      target.setJavadoc(null);
      // Javadoc is removed from the type itself and from each remaining member.
      target.bodyDeclarations().forEach((o) -> ((BodyDeclaration) o).setJavadoc(null));
    }

    return Optional.of(target);
  }

  /**
   * Find method declaration AST node.
   *
   * @param ast abstract syntax tree used by the caller
   * @param methodId identifier of the method to extract
   * @param body whether to preserve method body
   * @param javadoc whether to preserve javadoc
   * @return method declaration
   */
  public final Optional<MethodDeclaration> findMethodDeclaration(
      AST ast, MethodIdentifier methodId, boolean body, boolean javadoc) {
    // The owner class is taken from the identifier, so the method is searched only in that class's
    // own declaration.
    ClassName owner = ClassName.ofString(methodId.getClassName());

    // Each step yields empty on failure: no unit, no type in the unit, or no method matching the
    // identifier.
    Optional<MethodDeclaration> source =
        getCompilationUnit(owner)
            .flatMap(
                (cu) -> {
                  return AstUtils.findTypeDeclaration(cu, owner)
                      .flatMap(
                          (t) -> {
                            return findMethodNode(t, methodId);
                          });
                });

    if (!source.isPresent()) {
      return Optional.empty();
    }

    // The method is copied into the caller's AST, so clearing its body or javadoc does not affect
    // the cache.
    MethodDeclaration target =
        (MethodDeclaration) ASTNode.copySubtree(ast, source.get());

    if (!body) {
      // Without a body only the signature is kept.
      target.setBody(null);
    }

    if (!javadoc) {
      target.setJavadoc(null);
    }

    return Optional.of(target);
  }

  /**
   * Returns the set of referenced types in a method.
   *
   * @param methodId the method to be examined
   * @return the set of types referenced in the method
   */
  public final Set<ClassName> findReferencedTypes(MethodIdentifier methodId) {
    ClassName owner = ClassName.ofString(methodId.getClassName());

    Optional<CompilationUnit> cu = getCompilationUnit(owner);
    if (!cu.isPresent()) {
      return Collections.emptySet();
    }

    Optional<AbstractTypeDeclaration> typeDecl =
        AstUtils.findTypeDeclaration(cu.get(), owner);
    if (!typeDecl.isPresent()) {
      return Collections.emptySet();
    }

    Optional<MethodDeclaration> method = findMethodNode(typeDecl.get(), methodId);
    if (!method.isPresent()) {
      return Collections.emptySet();
    }

    // Only simple types are resolved; each is looked up against the owning unit and the classpath,
    // and names that cannot be resolved are dropped.
    return new TypeCollector().collectMethodTypes(method.get()).stream()
        .filter(Type::isSimpleType)
        .map((type) -> SourceRewriter.resolveType((SimpleType) type, cu.get(), sourceLocator))
        .filter(Optional::isPresent)
        .map(Optional::get)
        .collect(StreamCollectors.toSet());
  }

  private Optional<CompilationUnit> getCompilationUnit(ClassName classId) {
    if (!ensureSourceLoaded(classId)) {
      return Optional.empty();
    }
    // The file may be loaded but not declare this class, in which case the lookup in the map
    // returns null and this gives empty.
    return Optional.ofNullable(compilationUnits.get(classId));
  }

  /**
   * Returns the first method of the type, in declaration order, whose name, parameter count and
   * parameter types all match the identifier.
   */
  private static Optional<MethodDeclaration> findMethodNode(
      AbstractTypeDeclaration type, MethodIdentifier methodId) {
    return type
        .bodyDeclarations()
        .stream()
        .filter(
            (node) -> {
              if (!(node instanceof MethodDeclaration)) {
                return false;
              }

              MethodDeclaration m = (MethodDeclaration) node;

              // Bytecode names constructors <init>, which never equals a source name, so
              // constructors are matched by kind instead.
              if (!(m.getName().getIdentifier().equals(methodId.getMethodName())
                  || (m.isConstructor() && methodId.isConstructor()))) {
                return false;
              }

              // The parameter count is read from the descriptor through ASM; a method with a
              // different count is rejected before any type is compared.
              if (m.parameters().size()
                  != new Method(methodId.getMethodName(), methodId.getDescriptor()).getArgumentTypes().length) {
                return false;
              }

              // Pairs each source parameter with the descriptor argument at the same position.
              List<Pair<ASTNode, com.zalviren.shaded.org.objectweb.asm.Type>> args =
                  CollectionUtils.zip(
                      m.parameters(),
                      Arrays.asList(
                          new Method(methodId.getMethodName(), methodId.getDescriptor())
                              .getArgumentTypes()));

              return args.stream()
                  .allMatch(
                      (pair) -> {
                        ASTNode decl = pair.first;
                        com.zalviren.shaded.org.objectweb.asm.Type argType = pair.second;

                        if (!(decl instanceof SingleVariableDeclaration)) {
                          return false;
                        }

                        Type astType = ((SingleVariableDeclaration) decl).getType();
                        boolean isVarArgs = ((SingleVariableDeclaration) decl).isVarargs();
                        // A varargs parameter such as String... args has the source type String
                        // but the bytecode type String[], so its element type is compared instead.
                        if (isVarArgs) {
                          if (argType.getSort() != com.zalviren.shaded.org.objectweb.asm.Type.ARRAY) {
                            return false;
                          }

                          return matchesType(astType, argType.getElementType());
                        }

                        return matchesType(astType, argType);
                      });
            })
        .map((o) -> (MethodDeclaration) o)
        .findFirst();
  }

  private static boolean matchesType(Type ast, com.zalviren.shaded.org.objectweb.asm.Type bytecode) {
    // A simple name matches when the fully qualified bytecode name ends with it, for example
    // java.util.List ends with List.
    if (ast.isSimpleType()
        && bytecode.getSort() == com.zalviren.shaded.org.objectweb.asm.Type.OBJECT
        && bytecode.getClassName().endsWith(ast.toString())) {
      return true;
    }

    // Type arguments are ignored: List<String> is matched only by its raw type List against the
    // erased bytecode type.
    if (ast.isParameterizedType()
        && bytecode.getSort() == com.zalviren.shaded.org.objectweb.asm.Type.OBJECT
        && matchesType(((ParameterizedType) ast).getType(), bytecode)) {
      return true;
    }

    if (ast.isArrayType()
        && bytecode.getSort() == com.zalviren.shaded.org.objectweb.asm.Type.ARRAY
        && ((ArrayType) ast).getDimensions() == bytecode.getDimensions()
        && matchesType(((ArrayType) ast).getElementType(), bytecode.getElementType())) {
      return true;
    }

    // Each primitive keyword matches only the ASM sort of the same primitive.
    if (ast.isPrimitiveType()
        && ((PrimitiveType) ast).getPrimitiveTypeCode() == PrimitiveType.BOOLEAN
        && bytecode.getSort() == com.zalviren.shaded.org.objectweb.asm.Type.BOOLEAN) {
      return true;
    }

    if (ast.isPrimitiveType()
        && ((PrimitiveType) ast).getPrimitiveTypeCode() == PrimitiveType.BYTE
        && bytecode.getSort() == com.zalviren.shaded.org.objectweb.asm.Type.BYTE) {
      return true;
    }

    if (ast.isPrimitiveType()
        && ((PrimitiveType) ast).getPrimitiveTypeCode() == PrimitiveType.DOUBLE
        && bytecode.getSort() == com.zalviren.shaded.org.objectweb.asm.Type.DOUBLE) {
      return true;
    }

    if (ast.isPrimitiveType()
        && ((PrimitiveType) ast).getPrimitiveTypeCode() == PrimitiveType.FLOAT
        && bytecode.getSort() == com.zalviren.shaded.org.objectweb.asm.Type.FLOAT) {
      return true;
    }

    if (ast.isPrimitiveType()
        && ((PrimitiveType) ast).getPrimitiveTypeCode() == PrimitiveType.CHAR
        && bytecode.getSort() == com.zalviren.shaded.org.objectweb.asm.Type.CHAR) {
      return true;
    }

    if (ast.isPrimitiveType()
        && ((PrimitiveType) ast).getPrimitiveTypeCode() == PrimitiveType.INT
        && bytecode.getSort() == com.zalviren.shaded.org.objectweb.asm.Type.INT) {
      return true;
    }

    if (ast.isPrimitiveType()
        && ((PrimitiveType) ast).getPrimitiveTypeCode() == PrimitiveType.LONG
        && bytecode.getSort() == com.zalviren.shaded.org.objectweb.asm.Type.LONG) {
      return true;
    }

    if (ast.isPrimitiveType()
        && ((PrimitiveType) ast).getPrimitiveTypeCode() == PrimitiveType.SHORT
        && bytecode.getSort() == com.zalviren.shaded.org.objectweb.asm.Type.SHORT) {
      return true;
    }

    if (ast.isPrimitiveType()
        && ((PrimitiveType) ast).getPrimitiveTypeCode() == PrimitiveType.VOID
        && bytecode.getSort() == com.zalviren.shaded.org.objectweb.asm.Type.VOID) {
      return true;
    }

    // Any pairing not covered above, such as a primitive against an object type, does not match.
    return false;
  }
}

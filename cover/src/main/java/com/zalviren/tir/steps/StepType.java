/*
 * Turns one JSON step record into a Step object, choosing the parser by the enum constant whose
 * name matches the record's "type". Each constant overrides loadStep, which reads its own keys
 * from the JSON object and resolves types through the LoadContext or TirLoader. Operand steps are
 * found with TirLoader.lookupStep or parseSteps against the tempVars map, which every constant
 * receives and none writes to. Two paths return null instead of a Step: an unsupported immediate
 * literal and assertEqualsFloat. isAssert sorts constants by their name prefix.
 */
package com.zalviren.tir.steps;

import com.zalviren.tir.steps.array.ArrayConstructor;
import com.zalviren.tir.steps.array.ArrayLength;
import com.zalviren.tir.steps.array.ArrayLiteral;
import com.zalviren.tir.steps.array.ArrayLoad;
import com.zalviren.tir.steps.array.ArrayStore;
import com.zalviren.tir.steps.assertion.AssertArrayEquals;
import com.zalviren.tir.steps.assertion.AssertEquals;
import com.zalviren.tir.steps.assertion.AssertException;
import com.zalviren.tir.steps.assertion.AssertInstanceOf;
import com.zalviren.tir.steps.assertion.AssertInvoke;
import com.zalviren.tir.steps.assertion.AssertSame;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.steps.core.mocking.JobQueue;
import com.zalviren.tir.steps.core.mocking.MockWhen;
import com.zalviren.tir.steps.field.FieldGet;
import com.zalviren.tir.steps.field.FieldPut;
import com.zalviren.tir.steps.field.StaticFieldGet;
import com.zalviren.tir.steps.field.StaticFieldPut;
import com.zalviren.tir.steps.mock.MockClass;
import com.zalviren.tir.steps.mock.MockDeferToSystemLoader;
import com.zalviren.tir.steps.mock.MockInstance;
import com.zalviren.tir.steps.mock.MockInstanceMethod;
import com.zalviren.tir.steps.mock.MockStaticMethod;
import com.zalviren.tir.steps.mock.SpyInstance;
import com.zalviren.tir.steps.reflection.ReflectiveConstructor;
import com.zalviren.tir.steps.reflection.ReflectiveFieldGet;
import com.zalviren.tir.steps.reflection.ReflectiveFieldPut;
import com.zalviren.tir.steps.reflection.ReflectiveMock;
import com.zalviren.tir.types.TypeInfo;
import com.zalviren.tir.types.loading.LoadContext;
import com.zalviren.tir.ConstantValue;
import com.zalviren.tir.TirLoader;
import com.zalviren.tir.utils.TestClassForwardDeclaration;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Each generator step has a "type" that identifies what it does.
 */
public enum StepType {

  /* Expressions */

  immediate {
    // Builds a Literal from a type name and a JSON "value". The value is converted to the Java
    // type that the name selects, so the Literal holds, for example, a Byte rather than the
    // parser's raw Number.
    @Override
    public final Step loadStep(JSONObject json, HashMap<String, Step> tempVars,
                           LoadContext ctx) {
      // Enum literals carry their type under "class", and all others under "type". For example,
      // {"type":"int","value":3} gives clsName "int", while an enum record reads "class" because
      // its "type" is "enum".
      String clsName = ((String) json.get(
          json.get("type").equals("enum") ? "class" :
              "type"));
      // The name "string" is looked up as java.lang.String through ctx. Every other name,
      // primitives included, goes through resolveClassType together with the parsed
      // "typeArguments".
      com.zalviren.tir.types.TypeInfo cls =
          (clsName.equals("string") ? ctx.getType(String.class.getName()) :
              TirLoader.resolveClassType(clsName,
                  TirLoader.parseArgumentLists((JSONArray) json.get("typeArguments"),
                      ctx), ctx));
      cls.getName();
      Object value = json.get("value");
      Object arg = null;
      // For enum types the value is the constant's name, wrapped with the enum type. A null value
      // leaves arg null, which gives a null literal of that enum type.
      if (cls.isEnum()) {
        if (value != null) {
          arg = new ConstantValue((String) value, cls.getEnumType());
        }
      } else {
        // The switch tests the raw clsName rather than cls, so only these exact spellings get
        // numeric conversion. The casts to Number narrow whatever the JSON parser produced; for
        // example, 300 under "byte" becomes 44 because the value wraps past 127.
        switch(clsName) {
          case "boolean":
            // The value is stored as the parser delivered it, with no conversion.
            arg = value;
            break;
          case "byte":
            arg = ((Number) value).byteValue();
            break;
          case "char":
            // Only the first character of the string is kept, so "ab" gives 'a'. An empty string
            // throws StringIndexOutOfBoundsException.
            arg = ((String) value).charAt(0);
            break;
          case "short":
            arg = ((Number) value).shortValue();
            break;
          case "int":
            arg = ((((Number) value))).intValue();
            break;
          case "long":
            arg = (((Number) value)).longValue();
            break;
          case "float":
            // A string value is also accepted here, so forms that Float.parseFloat reads, such as
            // "NaN" or "Infinity", can be given even though JSON numbers cannot express them.
            if (value instanceof String) {
              arg = Float.parseFloat((String) value);
            } else {
              arg = (((Number) value)).floatValue();
            }
            break;
          case "double":
            // Same string-or-number handling as float, using Double.parseDouble.
            if (value instanceof String) {
              arg = Double.parseDouble((String) value);
            } else {
              arg = (((Number) value)).doubleValue();
            }
            break;
          case "string":
            // A value that is not a String leaves arg null, giving a null String literal.
            if (value instanceof String) {
              arg = (String) value;
            }
            break;
          default:
            // For any other type name, only a null literal is supported. A non-null value makes
            // loadStep return null instead of a Step.
            if (value != null) {
              return null;  // unsupported literal type
            } else {
              arg = value;
            }
            break;
        }
      }
      return new Literal(cls, arg);
    }
  },

  constructor {
    @Override
    public final Step loadStep(JSONObject json, HashMap<String, Step> tempVars,
                           LoadContext ctx) {
      // The constructor is resolved from "class", "descriptor" and the parsed "typeArguments".
      // Argument steps come from the "arguments" array, resolved against tempVars.
      return new ConstructorCall(TirLoader.resolveMethodRef(
          (String) json.get("class"),
          (String) json.get("descriptor"),
          TirLoader.parseArgumentLists((JSONArray) json.get("typeArguments"),
          ctx), ctx),
          TirLoader.parseSteps((JSONArray) json.get("arguments"), tempVars));
    }
  },

  reflectiveConstructor {
    @Override
    public final Step loadStep(JSONObject json, HashMap<String, Step> tempVars,
                           LoadContext ctx) {
      // Reads the same JSON keys as constructor, but wraps the result in a ReflectiveConstructor.
      return new ReflectiveConstructor(TirLoader.resolveMethodRef(
          (String) json.get("class"),
          (String) json.get("descriptor"),
          TirLoader.parseArgumentLists((JSONArray) json.get("typeArguments"),
          ctx), ctx),
          TirLoader.parseSteps((JSONArray) json.get("arguments"), tempVars));
    }
  },

  reflectiveMock {
    @Override
    public final Step loadStep(JSONObject json, HashMap<String, Step> tempVars,
                           LoadContext ctx) {
      // Only "class" is read, and it is resolved with a null second argument to resolveType.
      return new ReflectiveMock(ctx.resolveType(
          (String) json.get("class"), null));
    }
  },

  instanceMethod {
    @Override
    public final Step loadStep(JSONObject json, HashMap<String, Step> tempVars,
                           LoadContext ctx) {
      // The receiver is looked up first because its type is passed to buildMethodRef as the last
      // argument. That lets the method reference be resolved against the receiver's actual type.
      Step callTarget = TirLoader.lookupStep(
          json.get("this"), tempVars);
      return new InstanceMethodCall(TirLoader.buildMethodRef(
          (String) json.get("class"),
          (String) json.get("name"),
          (String) json.get("descriptor"),
          TirLoader.parseTypeArgs((JSONArray) json.get("typeArguments"), ctx), ctx,
              callTarget.getType()),
          callTarget,
          TirLoader.parseSteps((JSONArray) json.get("arguments"), tempVars));
    }
  },

  staticMethod {
    @Override
    public final Step loadStep(JSONObject json, HashMap<String, Step> tempVars,
                           LoadContext ctx) {
      // A static call has no receiver, so null takes the place of the receiver type.
      return new StaticMethodCall(TirLoader.buildMethodRef(
          (String) json.get("class"),
          (String) json.get("name"),
          (String) json.get("descriptor"),
          TirLoader.parseTypeArgs((JSONArray) json.get("typeArguments"), ctx), ctx,
              null),
          TirLoader.parseSteps((JSONArray) json.get("arguments"), tempVars));
    }
  },

  arrayLiteral {
    @Override
    public final Step loadStep(JSONObject json, HashMap<String, Step> tempVars,
                           LoadContext ctx) {
      // The array type is built by wrapping the parsed "componentType". The element steps are
      // listed under "fields", not "arguments".
      return new ArrayLiteral(
              LoadContext.arrayOf(
                      ctx.parseType((String) json.get("componentType"))),
              TirLoader.parseSteps((JSONArray) json.get("fields"), tempVars)
      );
    }
  },

  arrayConstructor {
    @Override
    public final Step loadStep(JSONObject json, HashMap<String, Step> tempVars,
                           LoadContext ctx) {
      // "size" names a step that is looked up in tempVars; it is not a numeric constant.
      return new ArrayConstructor(
              LoadContext.arrayOf(
                      ctx.parseType((String) json.get("componentType"))),
              TirLoader.lookupStep(json.get("size"), tempVars));
    }
  },

  arrayLoad {
    @Override
    public final Step loadStep(JSONObject json, HashMap<String, Step> tempVars,
                           LoadContext ctx) {
      // Both the array and the index are step references looked up in tempVars.
      return new ArrayLoad(TirLoader.lookupStep(
              json.get("array"), tempVars),
              TirLoader.lookupStep(json.get("index"), tempVars));
    }
  },

  arrayStore {
    @Override
    public final Step loadStep(JSONObject json, HashMap<String, Step> tempVars,
                           LoadContext ctx) {
      // Array, index and value are each looked up as steps, in that order.
      return new ArrayStore(
          TirLoader.lookupStep(json.get("array"), tempVars),
          TirLoader.lookupStep(json.get("index"), tempVars),
          TirLoader.lookupStep(json.get("value"), tempVars));
    }
  },

  arrayGetLength {
    @Override
    public final Step loadStep(JSONObject json, HashMap<String, Step> tempVars,
                           LoadContext ctx) {
      // The result type is resolved as int from ctx, whatever the array's element type is.
      return new ArrayLength(TirLoader.lookupStep(
              json.get("array"), tempVars), ctx.resolveType("int", null));
    }
  },

  fieldGet {
    @Override
    public final Step loadStep(JSONObject json, HashMap<String, Step> tempVars,
                           LoadContext ctx) {
      String typeName = (String) json.get("class");
      // The test class itself resolves to its forward declaration
      TypeInfo cls = TestClassForwardDeclaration.isTestClass(typeName)
              ? TestClassForwardDeclaration.TYPE : ctx.resolveType(typeName, null);
      String name = (String) json.get("name");
      JSONObject fieldType = (JSONObject) json.get("fieldType");
      // Without "fieldType", the FieldGet is built from the owner class, the receiver and the name
      // alone. With it, the field's type is resolved from its own "class" and "typeArguments" and
      // passed along explicitly.
      if (fieldType == null) {
        return new FieldGet(cls, TirLoader.lookupStep(json.get("this"),
            tempVars), name);
      } else {
        com.zalviren.tir.types.TypeInfo type =
            TirLoader.resolveClassType((String) fieldType.get("class"),
            TirLoader.parseArgumentLists((JSONArray) fieldType.get("typeArguments"),
            ctx), ctx);
        return new FieldGet(cls, type,
                TirLoader.lookupStep(json.get("this"), tempVars), name);
      }
    }
  },

  fieldPut {
    @Override
    public final Step loadStep(JSONObject json, HashMap<String, Step> tempVars,
                           LoadContext ctx) {
      // Unlike fieldGet, this does not map the test class to its forward declaration; the owner is
      // always resolved through ctx.
      TypeInfo cls = ctx.resolveType((String) json.get("class"),
              null);
      String name = (String) json.get("name");
      return new FieldPut(cls,
          TirLoader.lookupStep(json.get("this"), tempVars),
              name, TirLoader.lookupStep(json.get("value"), tempVars));
    }
  },

  staticFieldGet {
    @Override
    public final Step loadStep(JSONObject json, HashMap<String, Step> tempVars,
                           LoadContext ctx) {
      TypeInfo cls = ctx.resolveType((String) json.get("class"),
              null);
      String name = (String) json.get("name");
      // A static read has no receiver, so "this" is not read.
      return new StaticFieldGet(cls, name);
    }
  },

  staticFieldPut {
    @Override
    public final Step loadStep(JSONObject json, HashMap<String, Step> tempVars,
                           LoadContext ctx) {
      TypeInfo cls = ctx.resolveType((String) json.get("class"),
              null);
      String name = (String) json.get("name");
      // The new value is a step reference; no receiver is read.
      return new StaticFieldPut(
          cls, name, TirLoader.lookupStep(json.get("value"), tempVars));
    }
  },

  reflectiveFieldPut {
    @Override
    public final Step loadStep(JSONObject json, HashMap<String, Step> tempVars,
                           LoadContext ctx) {
      TypeInfo cls = ctx.resolveType((String) json.get("class"),
              null);
      String name = (String) json.get("name");
      // Reads the same JSON keys as fieldPut but builds a ReflectiveFieldPut.
      return new ReflectiveFieldPut(cls,
          TirLoader.lookupStep(json.get("this"), tempVars), name,
              TirLoader.lookupStep(json.get("value"), tempVars));
    }
  },

  reflectiveFieldGet {
    @Override
    public final Step loadStep(JSONObject json, HashMap<String, Step> tempVars,
                           LoadContext ctx) {
      TypeInfo cls = ctx.resolveType((String) json.get("class"),
              null);
      String name = (String) json.get("name");
      // Reads the same keys as fieldGet without "fieldType", so no explicit field type is
      // resolved.
      return new ReflectiveFieldGet(cls,
          TirLoader.lookupStep(json.get("this"), tempVars), name);
    }
  },

  /* Mock */

  mockClass {
    @Override
    public final Step loadStep(JSONObject json, HashMap<String, Step> tempVars,
                           LoadContext ctx) {
      // The class is looked up with ctx.getType instead of resolveType.
      return new MockClass(ctx.getType((String) json.get("class")));
    }
  },

  mockDeferToSystemLoader {
    @Override
    public final Step loadStep(JSONObject json, HashMap<String, Step> tempVars,
                           LoadContext ctx) {
      ArrayList<String> classNames = new ArrayList<>();
      // "classes" must be a JSON array of strings. A non-string element fails with
      // ClassCastException when assigned to className.
      for (String className : (Iterable<String>) (JSONArray) json.get("classes")){
        classNames.add(className);
      }
      // The step's type is void; the class names are passed through as plain strings.
      return new MockDeferToSystemLoader(ctx.getType(void.class.getName()),
              classNames);
    }
  },

  mockInstance {
    @Override
    public final Step loadStep(JSONObject json, HashMap<String, Step> tempVars,
                           LoadContext ctx) {
      // The mocked type may be generic, so "typeArguments" is parsed with the class name.
      return new MockInstance(TirLoader.resolveClassType(
          (String) json.get("class"),
          TirLoader.parseArgumentLists(((JSONArray) json.get("typeArguments")),
          ctx), ctx));
    }
  },

  mockInstanceMethod {
    @Override
    public final Step loadStep(JSONObject json, HashMap<String, Step> tempVars,
                           LoadContext ctx) {
      // The receiver is resolved first, because its type is passed to buildMethodRef in the same
      // way as for instanceMethod.
      Step callTarget = TirLoader.lookupStep(json.get("this"), tempVars);
      // The stub conditions come from "when" through MockWhen.parse, and the actions from
      // "actions" through JobQueue.parse. Both resolve against tempVars.
      return new MockInstanceMethod(
          TirLoader.buildMethodRef(
              (String) json.get("class"),
              (String) json.get("name"),
              (String) json.get("descriptor"),
              TirLoader.parseTypeArgs((JSONArray) json.get("typeArguments"), ctx), ctx,
                  callTarget.getType()),
          callTarget, MockWhen.parse((JSONArray) json.get("when"), tempVars, ctx),
          JobQueue.parse((JSONArray) json.get("actions"), tempVars));
    }
  },

  mockStaticMethod {
    @Override
    public final Step loadStep(JSONObject json, HashMap<String, Step> tempVars,
                           LoadContext ctx) {
      // Same shape as mockInstanceMethod, but with no receiver: null replaces the receiver type.
      return new MockStaticMethod(
          TirLoader.buildMethodRef(
              (String) json.get("class"),
              (String) json.get("name"),
              (String) json.get("descriptor"),
              TirLoader.parseTypeArgs((JSONArray) json.get("typeArguments"), ctx), ctx,
                  null),
          MockWhen.parse((JSONArray) json.get("when"), tempVars, ctx),
          JobQueue.parse((JSONArray) json.get("actions"), tempVars));
    }
  },

  spyInstance {
    @Override
    public final Step loadStep(JSONObject json, HashMap<String, Step> tempVars,
                           LoadContext ctx) {
      // Wraps an existing step, named by "this", rather than a class name.
      return new SpyInstance(TirLoader.lookupStep(json.get("this"), tempVars));
    }
  },

  /* Assertions */

  assertEquals {
    @Override
    public final Step loadStep(JSONObject json, HashMap<String, Step> tempVars,
                           LoadContext ctx) {
      // The assertion's type is void. "message" and "negate" are cast straight from the JSON, so
      // when either key is missing the AssertEquals receives null.
      return new AssertEquals(
          ctx.resolveType("void", null),
          TirLoader.lookupStep(json.get("expected"), tempVars),
          TirLoader.lookupStep(json.get("actual"), tempVars),
          (String) json.get("message"),
          (Boolean) json.get("negate"));
    }
  },

  /**
   * Callers get null here, as they do for an unsupported immediate literal. isAssert still returns
   * true for this constant.
   */
  assertEqualsFloat {
    @Override
    public final Step loadStep(JSONObject json, HashMap<String, Step> tempVars,
                           LoadContext ctx) {
      // Produces no step
      return null;
    }
  },

  assertSame {
    @Override
    public final Step loadStep(JSONObject json, HashMap<String, Step> tempVars,
                           LoadContext ctx) {
      return new AssertSame(ctx.resolveType("void", null),
          TirLoader.lookupStep(json.get("expected"), tempVars),
          TirLoader.lookupStep(json.get("actual"), tempVars),
                (String) json.get("message"),
                (Boolean) json.get("negate"));
    }
  },

  assertException {
    @Override
    public final Step loadStep(JSONObject json, HashMap<String, Step> tempVars,
                           LoadContext ctx) {
      // Here "type" names the expected exception class, not a step kind. "cause" is the step
      // expected to throw it.
      return new AssertException(ctx.resolveType((String) json.get(
          "type"), null), TirLoader.lookupStep(json.get("cause"), tempVars));
    }
  },

  assertArrayEquals {
    @Override
    public final Step loadStep(JSONObject json, HashMap<String, Step> tempVars,
                           LoadContext ctx) {
      return new AssertArrayEquals(
          ctx.resolveType("void", null),
          TirLoader.lookupStep(json.get("expected"), tempVars),
          TirLoader.lookupStep(json.get("actual"), tempVars),
                (String) json.get("message"),
                (Boolean) json.get("negate"));
    }
  },

  assertInstanceOf {
    @Override
    public final Step loadStep(JSONObject json, HashMap<String, Step> tempVars,
                           LoadContext ctx) {
      // Unlike the other assertions, the step's type is the class being checked rather than void.
      return new AssertInstanceOf(
          ctx.getType((String) json.get("class")),
          TirLoader.lookupStep(json.get("value"), tempVars),
                (String) json.get("message"),
                (Boolean) json.get("negate"));
    }
  },

  assertInvoke {
    @Override
    public final Step loadStep(JSONObject json, HashMap<String, Step> tempVars,
                           LoadContext ctx) {
      Step callTarget =
          TirLoader.lookupStep(json.get("this"), tempVars);
      // The arguments precede the receiver in this constructor, which is the reverse of
      // InstanceMethodCall's order.
      return new AssertInvoke(TirLoader.buildMethodRef(
          (String) json.get("class"),
          (String) json.get("name"),
          (String) json.get("descriptor"),
          TirLoader.parseTypeArgs((JSONArray) json.get("typeArguments"), ctx), ctx,
              callTarget.getType()),
          TirLoader.parseSteps((JSONArray) json.get("arguments"), tempVars),
              callTarget);
    }
  },

  cast {
    @Override
    public final Step loadStep(JSONObject json, HashMap<String, Step> tempVars,
                           LoadContext ctx) {
      // The target type may be generic; "value" is the step whose result is cast.
      return new Cast(TirLoader.resolveClassType(
          (String) json.get("class"),
          TirLoader.parseArgumentLists(((JSONArray) json.get("typeArguments")),
          ctx), ctx),
              TirLoader.lookupStep(json.get("value"), tempVars));
    }
  },

  thisExpr {
    @Override
    public final Step loadStep(JSONObject json, HashMap<String, Step> tempVars,
                           LoadContext ctx) {
      // The check runs only when Java assertions are enabled. Otherwise "class" is ignored and
      // every thisExpr record yields a ThisReference.
      assert ((String) json.get("class"))
              .equals(TestClassForwardDeclaration.TYPE.getName());
      return new ThisReference();
    }
  };

  public boolean isAssert() {
    // The test uses the constant's name, since toString is not overridden here. For example,
    // assertEqualsFloat gives true and cast gives false.
    return this.toString().startsWith("assert");
  }

  /**
   * Every constant must supply a parser. The third parameter is named TestClassPlaceholderType
   * here, but the overrides treat it as the LoadContext ctx.
   */
  public abstract Step loadStep(JSONObject json,
                                  HashMap<String, Step> tempVars,
                                  LoadContext TestClassPlaceholderType);
}

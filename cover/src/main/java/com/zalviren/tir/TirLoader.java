/*
 * Reads a JSON file and builds a validated TirSpec from it. Steps are parsed in array order and
 * each is registered under its "id" in a map shared with the step loaders, so a step can refer to
 * steps parsed before it, and the "act" entry names one of them. Fields, class annotations and the
 * method under test are optional sections with defaults when absent. Types are resolved through
 * LoadContext from lists of type-argument lists, where index 0 belongs to the innermost type or
 * method and later lists go to enclosing owners.
 */
package com.zalviren.tir;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.tir.steps.StepType;
import com.zalviren.tir.steps.statements.ActStep;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.types.MethodRef;
import com.zalviren.tir.types.TypeInfo;
import com.zalviren.tir.types.loading.LoadContext;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import lombok.SneakyThrows;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;

/** Loads {@link TirSpec} from json file. */
public class TirLoader {

  private static final Logger log = LoggerFactory.getLogger(TirLoader.class);

  /**
   * SneakyThrows lets file and JSON parse exceptions escape unchecked, and try-with-resources
   * closes the reader whether parsing succeeds or fails.
   */
  @SneakyThrows
  public static TirSpec load(String inputPath, LoadContext lookup) {
    try (BufferedReader reader = new BufferedReader(new FileReader(inputPath))) {
      JSONObject content = (JSONObject) new JSONParser().parse(reader);
      return parseTir(content, lookup);
    }
  }

  private static TirSpec parseTir(JSONObject content, LoadContext lookup) {
    // Filled as parseStep goes through the array, so an id lookup succeeds only for steps that
    // appear earlier in "steps".
    HashMap<String, Step> stepLookup = new HashMap<>();
    List<Step> steps = new ArrayList<>();
    for (Object stepJson : (JSONArray) content.get("steps")) {
      Step nextStep = parseStep((JSONObject) stepJson, stepLookup, lookup);
      if (nextStep == null) {
        throw new TirException("Could not parse step " + stepJson);
      }
      steps.add(nextStep);
    }

    // "act" holds a step id rather than a step body. The cast fails if that step is not an
    // ActStep. An unknown id yields null when assertions are off, and validate then rejects the
    // spec.
    ActStep act = (ActStep) lookupStep(content.get("act"), stepLookup);
    assert act != null;

    SortedSet<FieldSpec> fields =
        content.get("fields") == null
            ? Collections.emptySortedSet()
            : parseFields((JSONArray) content.get("fields"), lookup);
    List<AnnotationSpec> classAnnotations =
        content.get("classAnnotations") == null
            ? Collections.emptyList()
            : parseClassAnnotations((JSONArray) content.get("classAnnotations"));
    // Without a "mutType" section, the method under test defaults to the act step's method
    // reference.
    MethodRef mutType =
        content.get("mutType") == null
            ? act.getMethodRef()
            : parseMutType((JSONObject) content.get("mutType"), lookup);

    TirSpec spec = new TirSpec(steps, act, fields, classAnnotations, mutType, lookup);
    // Throws TirException for a spec that breaks its rules, so load returns only specs that passed
    // validate.
    spec.validate();
    return spec;
  }

  private static SortedSet<FieldSpec> parseFields(JSONArray content, LoadContext lookup) {
    // The TreeSet keeps fields in FieldSpec's natural order and keeps just one of any fields that
    // compare equal.
    TreeSet<FieldSpec> fields = new TreeSet<>();
    for (JSONObject fieldJson : (Iterable<JSONObject>) content) {
      JSONObject fieldType = (JSONObject) fieldJson.get("fieldType");
      // "fieldType" with "class" and "typeArguments", and "fieldName" and "fieldAnnotations", are
      // read without null checks, so each must be present.
      fields.add(
          new FieldSpec(
              resolveClassType(
                  (String) fieldType.get("class"),
                  parseArgumentLists((JSONArray) fieldType.get("typeArguments"), lookup),
                  lookup),
              (String) fieldJson.get("fieldName"),
              parseClassAnnotations((JSONArray) fieldJson.get("fieldAnnotations"))));
    }
    return fields;
  }

  private static List<AnnotationSpec> parseClassAnnotations(JSONArray content) {
    List<AnnotationSpec> annotations = new ArrayList<>();
    for (JSONObject annotationJson : (Iterable<JSONObject>) content) {
      annotations.add(parseAnnotation(annotationJson));
    }
    return annotations;
  }

  private static AnnotationSpec parseAnnotation(JSONObject annotationJson) {
    try {
      // valueOf throws IllegalArgumentException for an unknown tag name, which the catch below
      // rewraps as TirException naming the tag.
      TestAttribute tag = AnnotationKind.valueOf((String) annotationJson.get("tag"));
      Map<String, Object> params = new HashMap<>();
      // "params" is optional, and without it the annotation gets an empty map. Keys keep their
      // JSON names.
      if (annotationJson.containsKey("params")) {
        JSONObject jsonParams = (JSONObject) annotationJson.get("params");
        for (String key : (Set<String>) jsonParams.keySet()) {
          params.put(key, parseAnnotationValue(jsonParams.get(key)));
        }
      }
      return new AnnotationSpec(tag, params);
    } catch (IllegalArgumentException ex) {
      throw new TirException(
          "Can't find annotation with tag " + annotationJson.get("tag"), ex);
    }
  }

  /**
   * Converts recursively. Arrays become Object[] of converted elements, and objects become
   * ClassName. Other values pass through as json-simple parsed them, with integers as Long.
   */
  private static Object parseAnnotationValue(Object param) {
    // For example, [1, {"packageName":"p","className":"C"}] becomes an Object[] holding Long 1 and
    // ClassName(p, C).
    if (param instanceof JSONArray) {
      JSONArray jsonArray = (JSONArray) param;
      return jsonArray.stream()
          .map(TirLoader::parseAnnotationValue)
          .toArray();
    } else if (param instanceof JSONObject) {
      JSONObject jsonObject = (JSONObject) param;
      // These key checks run only with assertions enabled.
      assert jsonObject.containsKey("packageName");
      assert jsonObject.containsKey("className");
      return new ClassName(
          (String) jsonObject.get("packageName"), (String) jsonObject.get("className"));
    } else {
      return param;
    }
  }

  private static MethodRef parseMutType(JSONObject mutTypeJson, LoadContext lookup) {
    String className = (String) mutTypeJson.get("class");
    String methodName = (String) mutTypeJson.get("name");
    String methodDescriptor = (String) mutTypeJson.get("descriptor");
    List<List<TypeInfo>> typeArguments =
        parseArgumentLists((JSONArray) mutTypeJson.get("typeArguments"), lookup);
    if (methodName.equals("<init>")) {
      return resolveMethodRef(className, methodDescriptor, typeArguments, lookup);
    }
    return resolveMethodRefWithDescriptor(
        (String) mutTypeJson.get("class"),
        (String) mutTypeJson.get("name"),
        (String) mutTypeJson.get("descriptor"),
        parseArgumentLists((JSONArray) mutTypeJson.get("typeArguments"), lookup),
        lookup);
  }

  private static Step parseStep(
      JSONObject content, HashMap<String, Step> stepLookup, LoadContext lookup) {
    String id = (String) content.get("id");
    // Duplicate ids are caught here only under assertions. The step is put in the map after
    // loadStep returns, so the loader cannot resolve the step's own id.
    assert !stepLookup.containsKey(id);
    Step step = StepType.valueOf((String) content.get("kind")).loadStep(content, stepLookup, lookup);
    stepLookup.put(id, step);
    return step;
  }

  /**
   * Each element is a step id resolved through lookupStep, keeping order. An unknown id is logged
   * and leaves null in the list when assertions are off.
   */
  public static List<Step> parseSteps(JSONArray steps, HashMap<String, Step> stepLookup) {
    List<Step> stepList = new ArrayList<>();
    for (Object step : steps) {
      stepList.add(lookupStep(step, stepLookup));
    }
    return stepList;
  }

  public static TypeInfo resolveClassType(
      String className, List<List<TypeInfo>> typeArguments, LoadContext lookup) {
    TypeInfo type = lookup.loadClass(className);
    return resolveOwnerType(type, typeArguments, lookup);
  }

  public static MethodRef resolveMethodRef(
      String owner, String method, List<List<TypeInfo>> typeArguments, LoadContext lookup) {
    // Index 0 holds the method's own type arguments, and the rest go to the owner chain. For
    // example, [[T1],[T2]] gives the method [T1] and resolves the owner with [[T2]].
    TypeInfo ownerType =
        resolveClassType(
            owner,
            typeArguments.isEmpty() ? Collections.emptyList() : typeArguments.subList(1, typeArguments.size()),
            lookup);
    return lookup.loadMethod(
        ownerType, method, typeArguments.isEmpty() ? Collections.emptyList() : typeArguments.get(0));
  }

  private static MethodRef resolveMethodRefWithDescriptor(String owner, String methodName, String descriptor, List<List<TypeInfo>> typeArguments, LoadContext lookup) {
    TypeInfo ownerType =
        resolveClassType(
            owner,
            typeArguments.isEmpty() ? Collections.emptyList() : typeArguments.subList(1, typeArguments.size()),
            lookup);
    return lookup.loadMethod(ownerType,
        methodName,
        descriptor,
        typeArguments.isEmpty() ? Collections.emptyList() : typeArguments.get(0));
  }

  public static MethodRef buildMethodRef(String owner, String method, String methodDescriptor, List<TypeInfo> typeArguments, LoadContext lookup, TypeInfo ownerType) {
    // A supplied ownerType is used as is. Otherwise the owner is loaded by name with no type
    // arguments, and typeArguments applies only to the method.
    TypeInfo resolvedOwnerType = ownerType != null ? ownerType : resolveClassType(owner, Collections.emptyList(), lookup);
    return lookup.loadMethod(resolvedOwnerType, method, methodDescriptor, typeArguments);
  }

  /**
   * Recurses outward through enclosing types and uses one list per nesting level. For Outer.Inner
   * with [[A],[B]], Inner gets [A] and Outer gets [B]. When the lists run out, the remaining
   * levels get no arguments.
   */
  private static TypeInfo resolveOwnerType(
      TypeInfo ownerType, List<List<TypeInfo>> typeArguments, LoadContext lookup) {
    if (ownerType.getOuterType() == null) {
      return lookup.loadClass(ownerType.getName(), typeArguments.isEmpty() ? Collections.emptyList() : typeArguments.get(0));
    } else {
      TypeInfo parentType =
          resolveOwnerType(
              ownerType.getOuterType(), typeArguments.isEmpty() ? Collections.emptyList() : typeArguments.subList(1, typeArguments.size()), lookup);
      return lookup.loadNestedClass(ownerType.getName(), parentType, typeArguments.isEmpty() ? Collections.emptyList() : typeArguments.get(0));
    }
  }

  private static List<TypeInfo> parseTypeList(JSONArray typeArgumentsJson, LoadContext lookup) {
    // Each element is a type string passed to loadTypeArgument. An empty array gives an immutable
    // empty list.
    if (typeArgumentsJson.isEmpty()) {
      return Collections.emptyList();
    }

    List<TypeInfo> typeList = new ArrayList<>();
    for (String typeJson : (Iterable<String>) typeArgumentsJson) {
      typeList.add(lookup.loadTypeArgument(typeJson));
    }
    return typeList;
  }

  public static List<List<TypeInfo>> parseArgumentLists(
      JSONArray argumentListsJson, LoadContext lookup) {
    List<List<TypeInfo>> typeLists = new ArrayList<>();
    // Each element's "arguments" array becomes one inner list, in JSON order. resolveOwnerType and
    // resolveMethodRef depend on that order.
    for (JSONObject typeArgs : (Iterable<JSONObject>) argumentListsJson) {
      JSONArray arguments = (JSONArray) typeArgs.get("arguments");
      typeLists.add(parseTypeList(arguments, lookup));
    }
    return typeLists;
  }

  public static List<TypeInfo> parseTypeArgs(
      JSONArray typeArgumentsJson, LoadContext lookup) {
    return parseTypeList(typeArgumentsJson, lookup);
  }

  /**
   * Returns null for an unknown id after logging it, or fails the assertion when assertions are
   * enabled.
   */
  public static Step lookupStep(Object current, HashMap<String, Step> stepLookup) {
    Step result = stepLookup.get(current);
    if (result == null) {
      log.error("Failed to find step for id '" + current + "'.");
      assert false;
    }
    return result;
  }
}

package com.zalviren.tir.steps.core.mocking;

import com.zalviren.tir.TirLoader;
import com.zalviren.tir.code.mocks.TypedValue;
import com.zalviren.tir.steps.base.mocking.MatcherSpec;
import com.zalviren.tir.steps.base.mocking.ReferenceMatcherSpec;
import com.zalviren.tir.steps.base.mocking.ValueMatcherSpec;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.types.loading.LoadContext;
import com.zalviren.tir.types.model.core.TypeModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Reads the argument matchers of a stubbed method from a test file, one per argument: objects
 * with a "kind" of "value", a "class" and the constant "value", or a "kind" of "reference" and
 * the id of the step whose value is matched as "value".
 */
public final class MockWhen {

  private MockWhen() {
  }

  public static List<MatcherSpec> parse(final JSONArray matchers, final HashMap<String, Step> steps,
      final LoadContext context) {
    final List<MatcherSpec> result = new ArrayList<>();
    for (final Object entry : matchers) {
      final JSONObject matcher = (JSONObject) entry;
      final String kind = (String) matcher.get("kind");
      switch (kind) {
        case "value":
          result.add(new ValueMatcherSpec(new TypedValue(
              (TypeModel) context.getType((String) matcher.get("class")), matcher.get("value"))));
          break;
        case "reference":
          result.add(new ReferenceMatcherSpec(TirLoader.lookupStep(matcher.get("value"), steps)));
          break;
        default:
          throw new IllegalArgumentException("Unknown argument matcher " + kind);
      }
    }
    return result;
  }
}

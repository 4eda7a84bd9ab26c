package com.zalviren.tir.steps.core.mocking;

import com.zalviren.tir.TirLoader;
import com.zalviren.tir.code.mocks.parts.DoNothingAction;
import com.zalviren.tir.code.mocks.parts.ReturnAction;
import com.zalviren.tir.code.mocks.parts.ThrowAction;
import com.zalviren.tir.steps.base.mocking.ActionSpec;
import com.zalviren.tir.steps.core.actions.CallRealMethodAction;
import com.zalviren.tir.steps.model.Step;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Reads the actions of a stubbed method from a test file, in order: objects with a "kind" of
 * "return" or "throw" and the id of the step whose value is returned or thrown as "value", or a
 * "kind" of "doNothing" or "callRealMethod".
 */
public final class JobQueue {

  private JobQueue() {
  }

  public static List<ActionSpec> parse(final JSONArray actions, final HashMap<String, Step> steps) {
    final List<ActionSpec> result = new ArrayList<>();
    for (final Object entry : actions) {
      final JSONObject action = (JSONObject) entry;
      final String kind = (String) action.get("kind");
      switch (kind) {
        case "return":
          result.add(new ReturnAction(TirLoader.lookupStep(action.get("value"), steps)));
          break;
        case "throw":
          result.add(new ThrowAction(TirLoader.lookupStep(action.get("value"), steps)));
          break;
        case "doNothing":
          result.add(new DoNothingAction());
          break;
        case "callRealMethod":
          result.add(new CallRealMethodAction());
          break;
        default:
          throw new IllegalArgumentException("Unknown mock action " + kind);
      }
    }
    return result;
  }
}

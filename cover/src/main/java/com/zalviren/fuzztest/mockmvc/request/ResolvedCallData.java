/*
 * A mutable holder whose maps and lists start empty and are filled by
 * ControllerParamBinder.bindParameters; CallContextBuilder reads bindingsByName and
 * expressionParameters from it and keeps the whole object in CallContext.expression.
 */
package com.zalviren.fuzztest.mockmvc.request;

import com.zalviren.fuzztest.binding.params.CookieParam;
import com.zalviren.fuzztest.binding.params.ModelAttributeParam;
import com.zalviren.fuzztest.binding.params.ObjectParam;
import com.zalviren.fuzztest.binding.params.PlainParam;
import com.zalviren.fuzztest.binding.params.ScalarParam;
import com.zalviren.fuzztest.binding.params.WildcardParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Output of ControllerParamBinder.bindParameters. bindingsByName is a TreeMap, so it is read in
 * name order; expressionParameters is matched against session attributes.
 */
public final class ResolvedCallData {
  
  /**
   * Because arguments are resolved in this key order into one shared writer, the sorted names also
   * fix the order of the collected statements.
   */
  public Map<String, ScalarParam> bindingsByName = new TreeMap<>();
  public List<ObjectParam> parameters = new ArrayList<>();
  public List<WildcardParam> annotations = new ArrayList<>();
  public List<CookieParam> pathVariables = new ArrayList<>();
  public List<PlainParam> sessionAttributes = new ArrayList<>();
  /**
   * A parameter counts as a session attribute when its name is in the annotation's names or its
   * raw class is in its types.
   */
  public List<ModelAttributeParam> expressionParameters = new ArrayList<>();
}

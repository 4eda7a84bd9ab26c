/*
 * Describes the ways a value can be injected into an existing object, and turns each into a list
 * of steps for a test model. resolve receives the target lvalue, the type of the value and a
 * call-site helper. The field and setter variants start a StepChain with a freshly created
 * variable of that type and feed it into a field assignment or a setter call; the value-field
 * variant does the same only for strings, and the constructor variant yields nothing. toJson
 * writes a map keyed by "kind", and equals, hashCode and compareTo let the variants be
 * deduplicated and sorted.
 */
package com.zalviren.cover.spring;

import com.zalviren.inject.FieldSteps;
import com.zalviren.tir.StepChain;
import com.zalviren.tir.types.JavaType;
import com.zalviren.tir.model.MethodRefs;
import com.zalviren.tir.model.call.CallSiteHelper;
import com.zalviren.tir.type.Invocation;
import com.zalviren.tir.model.code.ops.Variables;
import com.zalviren.tir.steps.InvokeStep;
import com.zalviren.tir.steps.ValueStep;
import com.zalviren.tir.steps.create.CreateStep;
import com.zalviren.tir.steps.values.LValue;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Across variants, compareTo puts ConstructorInjection first, then FieldInjection, then
 * SetterInjection, with ValueFieldInjection last. Within one variant the field or method name
 * decides, so field "a" sorts before field "b". Each class mirrors the pairwise result the other
 * class gives, so a change to one compareTo needs the matching change in the others.
 */
public interface InjectionSource extends Comparable<InjectionSource> {

    List<LValue> resolve(LValue existingLValue, JavaType type, CallSiteHelper callSiteHelper);

    JSONObject toJson();

    final class FieldInjection implements InjectionSource {

        private String fieldName;

        public FieldInjection(String fieldName) {
            this.fieldName = fieldName;
        }

        @Override
        public String toString() {
            return "by field " + fieldName;
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) return true;
            if (object == null || getClass() != object.getClass()) return false;
            FieldInjection that = (FieldInjection) object;
            return Objects.equals(fieldName, that.fieldName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(fieldName);
        }

        @Override
        public List<LValue> resolve(LValue existingLValue, JavaType type, CallSiteHelper callSiteHelper) {
            // The chain starts from a CreateStep for a new variable of the requested type. flatMap
            // then expands each value into the steps that FieldSteps.setField builds to store it
            // in fieldName on existingLValue.
            return StepChain.start(new CreateStep(Variables.of(type)))
                    .flatMap(value -> FieldSteps.setField(callSiteHelper, existingLValue, fieldName, value))
                    .toList();
        }

        @Override
        public JSONObject toJson() {
            JSONObject result = new JSONObject();
            result.put("kind", "field");
            result.put("fieldName", fieldName);
            return result;
        }

        /**
         * Within this variant the field names decide. A ConstructorInjection sorts before this one
         * (result 1), and every other variant sorts after it (result -1).
         */
        public int compareTo(InjectionSource other) {
            if (other instanceof FieldInjection) {
                return this.fieldName.compareTo(((FieldInjection) other).fieldName);
            } else if (other instanceof ConstructorInjection) {
                return 1;
            }
            return -1;
        }
    }

    final class ValueFieldInjection implements InjectionSource {

        private String valueName;

        public ValueFieldInjection(String valueName) {
            this.valueName = valueName;
        }

        @Override
        public List<LValue> resolve(LValue existingLValue, JavaType type, CallSiteHelper callSiteHelper) {
            // Only String targets are handled: a ValueStep labelled "value for" plus the name
            // supplies the value, which is stored in the field named valueName. Any other type
            // yields an empty list.
            return type.equals(JavaType.STRING)
                    ? StepChain.start(
                            new ValueStep(
                                    Variables.of(type),
                                    "value for " + valueName))
                            .flatMap(value -> FieldSteps.setField(callSiteHelper, existingLValue, valueName, value))
                            .toList()
                    : Collections.emptyList();
        }

        @Override
        public JSONObject toJson() {
            JSONObject result = new JSONObject();
            result.put("kind", "valueField");
            result.put("fieldName", valueName);
            return result;
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) return true;
            if (object == null || getClass() != object.getClass()) return false;
            ValueFieldInjection that = (ValueFieldInjection) object;
            return Objects.equals(valueName, that.valueName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(valueName);
        }

        @Override
        public int compareTo(InjectionSource other) {
            if (other instanceof ValueFieldInjection) {
                return this.valueName.compareTo(((ValueFieldInjection) other).valueName);
            }
            // Every other variant compares lower, so value-field injections always sort last.
            return 1;
        }
    }

    final class SetterInjection implements InjectionSource {

        private Method method;

        public SetterInjection(Method method) {
            this.method = method;
        }

        @Override
        public String toString() {
            return "by setter " + method.getName();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            SetterInjection that = (SetterInjection) obj;
            // Method.equals matches on declaring class, name, parameter types and return type, so
            // two overloads of one setter stay distinct.
            return method.equals(that.method);
        }

        @Override
        public int hashCode() {
            return Objects.hash(method);
        }

        @Override
        public List<LValue> resolve(LValue existingLValue, JavaType type, CallSiteHelper callSiteHelper) {
            // The method reference is built with an empty JavaType array, and the same invocation
            // is reused for every value in the chain.
            final Invocation invocation =
                    Invocation.of(
                        MethodRefs.of(
                            method,
                            new JavaType[0]));
            // map, not flatMap: each created value becomes exactly one InvokeStep, which calls the
            // setter on existingLValue with that value as its only argument.
            return StepChain.start(new CreateStep(Variables.of(type)))
                    .map(value -> new InvokeStep(invocation, existingLValue, Collections.singletonList(value)))
                    .toList();
        }

        @Override
        public JSONObject toJson() {
            JSONObject result = new JSONObject();
            result.put("kind", "setter");
            result.put("class", method.getDeclaringClass().getName());
            result.put("name", method.getName());
            // Parameter type names are recorded alongside the class and method name, so the JSON
            // pins down one overload; for example, a setter taking a long is written with that
            // single type name.
            JSONArray parameters = new JSONArray();
            for (Class<?> parameterType : method.getParameterTypes()) {
                parameters.add(JavaType.of(parameterType).getTypeName());
            }
            result.put("parameters", parameters);
            return result;
        }

        @Override
        public int compareTo(InjectionSource other) {
            if (other instanceof SetterInjection) {
                return this.method.getName().compareTo(((SetterInjection) other).method.getName());
            } else if (other instanceof ConstructorInjection || other instanceof FieldInjection) {
                return 1;
            } else {
                return -1;
            }
        }
    }

    class ConstructorInjection implements InjectionSource {

        @Override
        public String toString() {
            return "by constructor";
        }

        @Override
        public final List<LValue> resolve(LValue existingLValue, JavaType type, CallSiteHelper callSiteHelper) {
            // This variant contributes no steps, so callers get an empty list for constructor
            // injection.
            return Collections.emptyList();
        }

        @Override
        public final JSONObject toJson() {
            JSONObject result = new JSONObject();
            result.put("kind", "constructor");
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            // all ConstructorInjections are identical
            return obj != null && getClass().equals(obj.getClass());
        }

        @Override
        public int hashCode() {
            // The hash is a constant, so every instance that equals accepts falls in the same
            // bucket.
            return ConstructorInjection.class.hashCode();
        }

        @Override
        public int compareTo(InjectionSource other) {
            // Constructor injections all compare equal to each other and before any other variant.
            if (other instanceof ConstructorInjection) {
                return 0;
            } else {
                return -1;
            }
        }
    }
}

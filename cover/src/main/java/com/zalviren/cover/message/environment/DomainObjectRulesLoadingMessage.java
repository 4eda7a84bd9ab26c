/*
 * Gathers the names of classes that could not be loaded while reading domain object rules into one
 * set, so several loading failures can be merged into a single message. Names are added, or other
 * messages merged in, through chaining add methods that change this instance in place.
 * containsErrors tells whether anything was collected.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashSet;
import java.util.Set;

public class DomainObjectRulesLoadingMessage extends EnvironmentMessage implements NotRefactorable {

    public final Set<String> classesNotLoaded;

    static BaseMessageSamples samples() {
      Set<String> classesNotLoaded = new LinkedHashSet<String>();
      classesNotLoaded.add("com.zalviren.cover.MadeUpClass");
      return BaseMessageSamples.builder()
          .addSample("Sample with single class", new DomainObjectRulesLoadingMessage(classesNotLoaded))
          .addSample("Sample with empty set", new DomainObjectRulesLoadingMessage(new LinkedHashSet<>()))
          .build();
    }

    /**
     * Keeps the given set itself, so it must be mutable for the add methods to work. JSON supplies
     * it under the key "classesNotFound".
     */
    public DomainObjectRulesLoadingMessage(@JsonProperty("classesNotFound") Set<String> classesNotLoaded) {
        this.classesNotLoaded = classesNotLoaded;
    }

    @JsonIgnore
    @Override
    public String getFallbackMessage() {
        final StringBuilder s = new StringBuilder();
        // Appends names in set iteration order with no separator; an empty set yields an empty
        // string.
        classesNotLoaded.forEach(v -> s.append(v));
        return s.toString();
    }

    @JsonIgnore
    public DomainObjectRulesLoadingMessage addLoadingError(DomainObjectRulesLoadingMessage e) {
      // Merges in place and returns this for chaining. A name already present is not added twice,
      // because the target is a set.
      this.classesNotLoaded.addAll(e.classesNotLoaded);
      return this;
    }

    @JsonIgnore
    public DomainObjectRulesLoadingMessage addLoadingError(String e) {
      this.classesNotLoaded.add(e);
      return this;
    }

    @JsonIgnore
    public boolean containsErrors() {
      return !this.classesNotLoaded.isEmpty();
    }

    @JsonIgnore
    public Set<String> getLoadingErrors() {
      // Returns the live set, not a copy, so changes made through it alter this message.
      return this.classesNotLoaded;
    }
}

package com.zalviren.cover.refactoring.recipe;

import com.zalviren.strings.refactoring.RefactoringStrings;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Used to add a particular getter method for a given class and field to
 * a target java file.
 */
public final class AddGetterRecipe extends Recipe {
  private final String className;
  private final String fieldName;

  /**
   * Add getter-method recipe constructor.
   *
   * @param fullyQualifiedClassName full name of the target class
   * @param field                   name of the field to use for the added getter
   */
  public AddGetterRecipe(final String fullyQualifiedClassName, final String field) {
    // Neither value is checked; nulls reach the options map and the description as given.
    className = fullyQualifiedClassName;
    fieldName = field;
  }

  /**
   * @return the add-getter recipe name
   */
  public String getRecipeName() {
    // This name is also the key under which toOptions places the options.
    return "com.zalviren.cover.refactoring.recipes.AddGetter";
  }

  /**
   * Add getter-method options.
   *
   * @return a map containing <code>className</code> and
   *     field entries.
   */
  public Optional<Map<String, Map<String, String>>> toOptions() {
    // Insertion order keeps className ahead of fieldName in the written configuration.
    final Map<String, String> optionsTemplate = new LinkedHashMap<>();
    optionsTemplate.put("className", className);
    optionsTemplate.put("fieldName", fieldName);
    // Always present: one recipe name mapped to its options.
    return Optional.of(Collections.singletonMap(getRecipeName(), optionsTemplate));
  }

  public String describe() {
    // The format string receives the class name as {0} and the field name as {1}.
    return MessageFormat.format(RefactoringStrings.ADD_GETTER_DESCRIPTION, className, fieldName);
  }
}

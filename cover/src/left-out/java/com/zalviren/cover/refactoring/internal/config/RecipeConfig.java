/*
 * Holds a recipe definition with a type, a name and an ordered list of entries, each entry mapping
 * one recipe name to its option map. Callers build it through addRecipe, which appends entries in
 * call order, and read it back through the getters. Equality compares all three fields, while the
 * hash covers only the list.
 */
package com.zalviren.cover.refactoring.internal.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RecipeConfig {
    private String type = "specs.openrewrite.org/v1beta/recipe";
    private String name = "com.zalviren.cover.refactoring.Recipe";
    private List<Map<String, Map<String, String>>> recipeList = new ArrayList<>();

    /**
     * The returned LinkedHashMap is the same object stored in the new entry, so options put into
     * it afterwards appear in the list in insertion order. The wrapping singleton map holds
     * exactly one key.
     */
    public Map<String, String> addRecipe(String recipeName) {
        LinkedHashMap<String, String> value = new LinkedHashMap<>();
        Map<String, Map<String, String>> recipe = Collections.singletonMap(recipeName, value);
        recipeList.add(recipe);
        return value;
    }

    public void addRecipe(Map<String, Map<String, String>> recipe) {
        recipeList.add(recipe);
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public List<Map<String, Map<String, String>>> getRecipeList() {
        return recipeList;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRecipeList(List<Map<String, Map<String, String>>> recipeList) {
        this.recipeList = recipeList;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RecipeConfig)) {
            return false;
        }
        RecipeConfig other = (RecipeConfig) o;
        return type.equals(other.type) && name.equals(other.name) && recipeList.equals(other.recipeList);
    }

    @Override
    public int hashCode() {
        // Hashing only the list stays consistent with equals, because equal configs always have
        // equal lists.
        return recipeList.hashCode();
    }
}

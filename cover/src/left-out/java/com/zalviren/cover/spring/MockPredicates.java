package com.zalviren.cover.spring;

import com.zalviren.cover.mocking.config.ClassListMockingRule;
import com.zalviren.cover.mocking.config.MockingConfig;
import com.zalviren.cover.mocking.config.MockingRule;
import com.zalviren.tir.mocking.MockRules;
import com.zalviren.tir.model.code.ops.CodeElement;
import com.zalviren.tir.model.code.ops.MemberElement;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Predicate;

/** Static helpers for creating mock predicates. */
public final class MockPredicates {

    /**
     * Create a mock predicate out of a set of mocking rules, applied to the declaring class of
     * each code element.
     */
    public static Predicate<CodeElement> byRules(MockRules mockRules) {
        // Every element passed in must be a MemberElement, otherwise the cast throws.
        return b -> mockRules.matches(((MemberElement) b).getDeclaringClass(), true);
    }

    /**
     * Create a mock predicate out of explicit positive and negative class lists. The predicate
     * holds when the mocking configuration decides to mock the declaring class.
     */
    public static Predicate byClassLists(Collection positives, List negatives) {
        // The lists are copied into insertion-ordered sets once. The resulting config is shared by
        // every call to the predicate.
        MockingConfig config =
                MockingConfig.of(
                        new MockingRule[] {
                            new ClassListMockingRule(
                                    new LinkedHashSet<>(positives),
                                    new LinkedHashSet<>(negatives))});
        // Every element tested must be a MemberElement.
        return tc -> config.getMockingDecision(((MemberElement) tc).getDeclaringClass()).shouldMock(false);
    }
}

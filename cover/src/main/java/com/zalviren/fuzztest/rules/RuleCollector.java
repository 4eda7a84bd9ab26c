/*
 * Gathers the built-in rules into one list: the email-address rules, the map-header rules, and one
 * time-type, one time-value and one principal rule. The list is built on the first request and
 * then reused.
 */
package com.zalviren.fuzztest.rules;

import com.zalviren.tir.model.loading.ClassLoaderTypes;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/***
 * All matchers provided natively by Fuzz Test
 */
public final class RuleCollector extends RuleContext {
    private List<Rule> rules = new ArrayList<>();

    /***
     * Creates the built-in matchers.
     * @param directory the base directory
     * @param loaderProvider provides a class loader
     */
    public RuleCollector(Path directory, ClassLoaderTypes loaderProvider) {
        super(directory, loaderProvider);
    }

    /***
     * Creates the list of matchers.
     */
    public final List<Rule> getRules() {
        // An empty list means the rules are not built yet. The list is filled once, and later
        // calls return the same mutable instance, so changes that callers make to it persist. If
        // every source yields nothing, it is rebuilt on each call.
        if (rules.isEmpty()) {
            rules.addAll(
                    Stream.of(
                            EmailAddressRule.createRules(loaderProvider),
                            MapHeadersProvider.create(loaderProvider),
                            Arrays.asList(
                                    new TimeTypeFactory(loaderProvider),
                                    new TimeValueRule(loaderProvider),
                                    new PrincipalProvider(loaderProvider)
                            )
                    )
                            .flatMap(Collection::stream)
                            .collect(Collectors.toList())
            );
        }
        return rules;
    }
}

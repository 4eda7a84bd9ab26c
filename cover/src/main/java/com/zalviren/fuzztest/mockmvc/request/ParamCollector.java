package com.zalviren.fuzztest.mockmvc.request;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;
import com.zalviren.tir.expr.nodes.Expression;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Expression collections: a keyed multimap, an ordered list and an insertion-ordered set. */
final class ParamCollector {
    /**
     * Values by name, names in insertion order; the list keeps duplicates, the set drops them in
     * insertion order.
     */
    ListMultimap<Expression, Expression> namedTerms =
            LinkedListMultimap.create();
    List<Expression> orderedTerms = new ArrayList<>();
    Set<Expression> uniqueTerms = new LinkedHashSet<>();
}

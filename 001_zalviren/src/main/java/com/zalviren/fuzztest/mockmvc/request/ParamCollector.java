package com.zalviren.fuzztest.mockmvc.request;

import com.zalviren.cover.commons.adt.TwoWayMap;
import com.zalviren.tir.term.core.Term;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Term collections: a keyed map, an ordered list and an insertion-ordered set. */
final class ParamCollector {
    /**
     * Terms keyed both ways; the list keeps duplicates, the set drops them in insertion order.
     */
    TwoWayMap<Term, Term> namedTerms =
            new TwoWayMap<>();
    List<Term> orderedTerms = new ArrayList<>();
    Set<Term> uniqueTerms = new LinkedHashSet<>();
}

/*
 * Collects candidate values for a parameter from two groups of providers, sorts them in descending
 * natural order, removes duplicates and caps them at the configured limit. Providers must be
 * registered through the two add methods before values are generated. generateValues asks the
 * primary group first and turns to the fallback group only when the primary group yields no usable
 * single value. Provider errors carrying a LimitationMessage are held back and rethrown only when
 * no provider produced anything; every other BaseException propagates at once.
 */
package com.zalviren.fuzztest.generation;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.message.limitation.LimitationMessage;
import com.zalviren.cover.provider.AbstractValueProvider;
import com.zalviren.cover.provider.ObjectProviderResult;
import com.zalviren.cover.provider.ParameterSpec;
import com.zalviren.cover.provider.ResultMatcherSettings;
import com.zalviren.tir.expr.CookieHandle;
import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.model.ModelAttributeNames;
import com.zalviren.tir.term.executable.Term;
import com.zalviren.tir.model.loading.ClassLoaderTypes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;

public class CandidateRanker extends AbstractValueProvider<ParameterSpec> {

    private static final Logger LOG = LoggerFactory.getLogger(CandidateRanker.class);

    /**
     * Consulted first; their results decide whether the fallback group is queried at all.
     */
    private List<ResultMatcherSettings> primaryProviders = new ArrayList<>();

    /**
     * Queried only when the primary group returns nothing or a single placeholder cookie handle.
     */
    private List<ResultMatcherSettings> fallbackProviders = new ArrayList<>();

    /**
     * Upper bound on returned candidates and on the rotation period used for identifier and array
     * types.
     */
    private final int limit;

    public CandidateRanker(ClassLoaderTypes classLoaderTypes, int limit) {
        super(classLoaderTypes);
        this.limit = limit;
    }

    public final void addPrimaryProvider(AbstractValueProvider<?> provider) {
        primaryProviders.add(provider);
    }

    public final void addFallbackProvider(ResultMatcherSettings provider) {
        fallbackProviders.add(provider);
    }

    private List<ObjectProviderResult> rankCandidates(
        List<ResultMatcherSettings> providers,
        Term typeFactory,
        ParameterSpec argumentQuery
    ) {
        List<ObjectProviderResult> results = new ArrayList<>();
        BaseException limitationMessageException = null;
        for (ResultMatcherSettings provider : providers) {
            try {
                results.addAll(provider.provide(typeFactory, argumentQuery));
            } catch (BaseException e) {
                // Only the last limitation error is kept, and the loop keeps going so later
                // providers can still contribute.
                if (e.getBaseMessage() instanceof LimitationMessage) {
                    limitationMessageException = e;
                } else {
                    throw e;
                }
            }
        }
        // If any provider produced a result, pending limitation errors are dropped.
        if (results.isEmpty() && limitationMessageException != null) {
            throw limitationMessageException;
        }

        // For these types, rotate the start of the ranked candidates by the
        // query's index so that successive queries pick different values.
        if ((ModelAttributeNames.isIdentifierType(typeFactory) ||
            typeFactory.isArray()) &&
            argumentQuery.getDistinctObjectIndex() != 0) {
            // Sorting before distinct means the first of equal results in descending order is the
            // one kept.
            List<ObjectProviderResult> sorted = results.stream().sorted(
                Comparator.reverseOrder()).distinct().collect(
                Collectors.toList());
            // The period is the query's max period, bounded by the candidate count and the limit,
            // and never below 1, so the modulo cannot divide by zero. For example, index 7, period
            // 3, 10 candidates and limit 5 give 7 % min(3, 5) = 1, so one candidate is skipped and
            // five are returned.
            int index = (argumentQuery.getDistinctObjectIndex() % Integer.max(1, Integer.min(
                Integer.max(1, argumentQuery.getDistinctObjectMaxPeriod()),
                Integer.min(sorted.size(), limit)))
            );
            results = sorted
                .stream()
                .skip(index)
                .limit(limit)
                .collect(Collectors.toList());
        } else {
            results = results
                .stream()
                .sorted(Comparator.reverseOrder())
                .distinct()
                .limit(limit)
                .collect(Collectors.toList());
        }
        return results;
    }

    protected final List<ObjectProviderResult> generateValues(Term typeFactory, ParameterSpec query) {
        List<ObjectProviderResult> results;
        // Two or more primary candidates are returned as they are, without consulting fallbacks.
        if ((results = rankCandidates(primaryProviders, typeFactory, query)).size() >= 2) {
            return results;
        }
        Expression returnType;
        // Reaching this point means at most one candidate, so size != 1 means none. A single
        // candidate whose result is a placeholder cookie handle is treated like an empty result.
        if ((results.size() != 1) || ((((returnType = results.get(0).term().result())) instanceof CookieHandle) && ((CookieHandle) returnType).isPlaceholder())) {
            // Fallback candidates go in front of any primary placeholder, so they rank ahead of
            // it.
            results.addAll(0, rankCandidates(fallbackProviders, typeFactory, query));
        } else {
            return results;
        }
        return results;
    }
}

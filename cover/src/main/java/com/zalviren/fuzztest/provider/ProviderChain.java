package com.zalviren.fuzztest.provider;

import com.zalviren.cover.commons.adt.TriState;
import com.zalviren.cover.logging.DebugLoggingFlags;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.provider.CallProvider;
import com.zalviren.cover.provider.CallResult;
import com.zalviren.cover.provider.DirectCallResult;
import com.zalviren.cover.provider.ObjectProviderResult;
import com.zalviren.cover.provider.ProviderContext;
import com.zalviren.cover.provider.ResultMatcher;
import com.zalviren.cover.provider.ResultMatcherSettings;
import com.zalviren.cover.provider.ProviderDispatch;
import com.zalviren.tir.term.core.Term;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;

/**
 * Combines a list of object providers into a {@link CallProvider}.
 */
public class ProviderChain implements CallProvider {

    /**
     * Class logger
     */
    private static final Logger logger = LoggerFactory.getLogger(ProviderChain.class);

    /**
     * The context for code generation
     */
    private final ClassLoaderTypes context;

    /**
     * The individual providers, asked in list order.
     */
    private List<ResultMatcherSettings> providers;

    /**
     * The matcher to apply to all results returned by the above providers.
     *
     * <p> It can accept a result right away, keep it as a candidate or reject it.
     */
    private final ResultMatcher matcher;

    /**
     * The seed given at construction.
     */
    private long seed;

    /**
     * The list is kept as passed, not copied, and its order is the order in which provide asks the
     * providers.
     */
    public ProviderChain(ClassLoaderTypes context,
                         long seed,
                         List providers,
                         ResultMatcher matcher) {
        this.seed = seed;
        this.providers = providers;
        this.context = context;
        this.matcher = matcher;
    }

    /**
     * Collects candidate terms and determines if any meet the stopping criterion set by {@link
     * #matcher}.
     *
     * <p> A term the matcher accepts outright replaces all earlier candidates; terms the matcher
     * may accept are kept, and the matcher chooses among them when more than one is left.
     */
    private final class MatchCollector {
        private List<Term> candidates;

        private MatchCollector() {
            candidates = new ArrayList<>(5);
        }

        /**
         * Consider this as a new match.
         *
         * @return whether the term was accepted outright
         */
        final boolean offer(Optional<Term> term) {
            if (term.isPresent()) {
                TriState verdict;
                // A YES verdict makes offer return true, which ends the loop in provide, so
                // providers later in the list are not asked.
                if ((verdict = matcher.matches(term.get())) == TriState.YES) {
                    // Accept <code>term</code> right away.
                    candidates.clear();
                    candidates.add(term.get());
                    return true;
                } else if (verdict == TriState.MAYBE) {
                    // Keep it as a candidate for the final choice.
                    candidates.add(term.get());
                }
            }
            // An empty term or a NO verdict leaves the candidates unchanged.
            return false;
        }

        /**
         * Gets the results of the previous matches.
         */
        final List<CallResult> results() {
            // No candidates gives an empty list. One candidate is returned without asking the
            // matcher to select. Two or more go to matcher.select. The single result always has
            // rank 0.
            if (candidates.isEmpty()) {
                return Collections.emptyList();
            } else {
                return Collections.singletonList(
                    new CallResult((candidates.size() > 1)
                             ? matcher.select(candidates) : candidates.get(0),
                         0,
                         ProviderChain.this));
            }
        }
    }

    /**
     * The core method. For details see {@link CallProvider#provide(ExecutableInvocation,
     * ProviderContext)}.
     */
    @Override
    public List<CallResult>
    provide(ExecutableInvocation executable, ProviderContext context) {
        // A fresh collector per call keeps the candidates of one invocation out of the next.
        MatchCollector resultsCollector = new MatchCollector();
        for (ResultMatcherSettings settings : providers) {
            // Inside this call, context is the call context passed in and this.context is the
            // generation context. Each provider gets a copy of the context at the same depth.
            if (resultsCollector.offer(ProviderDispatch.dispatch(
                    () -> settings.provideObject(executable.resultType(),
                                    context.<ProviderContext>increaseDepth(0).build())
                            .map(ObjectProviderResult::term),
                    settings,
                    this.context,
                    executable,
                    context))) {
                // The collector now holds only the accepted term, so this is a one-element list.
                List<CallResult> results = resultsCollector.results();
                if (DebugLoggingFlags.logProviderSummary) {
                    Object[] resultsCopy = {executable, context, results};
                }
                return results;
            }
        }
        // No provider accepted a term outright. The result is the matcher's choice among the MAYBE
        // terms, or empty if there were none.
        List<CallResult> results = resultsCollector.results();
        if (DebugLoggingFlags.logProviderSummary) {
            Object[] resultsCopy1 = {executable, context, results};
        }
        return results;
    }

    /**
     * Implementation of {@link CallProvider#provideFirst(ExecutableInvocation,
     * ProviderContext)}
     */
    @Override
    public final List<DirectCallResult>
    provideFirst(ExecutableInvocation executable, ProviderContext context) {
        // Only the first provider is asked, and an empty provider list makes get(0) throw
        // IndexOutOfBoundsException. No direct result gives an empty list.
        List<DirectCallResult> results = (List) ProviderDispatch.dispatchDirect(providers.get(0),
                                    this.context,
                                    executable,
                                    context)
                        .map(term ->
                                 Collections.singletonList(new DirectCallResult(term, 0, this, false)))
            .orElse(Collections.emptyList());
        Object[] objectArr = {executable, context, results};
        return results;
    }
}

package com.zalviren.fuzztest.engine;

import com.zalviren.cover.logging.DebugLoggingFlags;
import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.utils.SuppressFBWarnings;
import com.zalviren.fuzztest.action.InitialAction;
import com.zalviren.tir.TestCase;
import com.zalviren.util.EqualityHelper;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * Holds the pending actions, the statement lists already seen, and a refinement budget per root
 * action keyed by its testId.
 */
public class ActionQueue {
    private static final Logger LOG = LoggerFactory.getLogger(ActionQueue.class);
    private List<Action> pending = new LinkedList<>();
    private final Set<ActionKey> keys = new LinkedHashSet<>();

    // Each unique initial action has a separate budget for refinement. Actions resulting
    // from the same unique initial action share budget. A budget is identified only by the
    // testId of the initial action. The value in the budgets map is decreased by one
    // every time an action is removed from the queue.
    // LinkedHashMap keeps keySet() in insertion order.
    private final Map<Integer, Integer> budgets = new LinkedHashMap<>();


    /**
     * Clears all three structures together so neither budgets nor seen keys carry over into the
     * next run.
     */
    public final void clear() {
        pending.clear();
        budgets.clear();
        keys.clear();
    }

    /**
     * Adding creates no budget; takeNext expects the root to have one, so increaseBudget must be
     * called for it first.
     */
    public final boolean add(InitialAction action) {
        return pending.add(action);
    }

    public final boolean addAll(Collection<Action> actions) {
        return pending.addAll(actions);
    }

    public final boolean isEmpty() {
        return pending.isEmpty();
    }

    public final int size() {
        return pending.size();
    }

    @SuppressFBWarnings(values = "UCF_USELESS_CONTROL_FLOW_NEXT_LINE", reason = "SpotBugs sees ADDITIONAL_TRACE_LOGGING as a constant, whereas we treat it as a preprocessor flag")
    public final void logState() {
        if (LOG.isTraceEnabled() && DebugLoggingFlags.logFuzzingLoop) {
            Integer.valueOf(pending.size());
            pending.stream().limit(5)
                    .forEachOrdered(todo -> { });
        }
    }

    /**
     * Sorting puts the highest rank first, and distinct then keeps the first of any equal-bodied
     * actions. The limit is at least 1 even when maxQueueSize is zero or negative.
     */
    public final void trim(int maxQueueSize) {
        final int limit = Integer.max(maxQueueSize, 1);
        // With two or more budgets the limit applies per root: limit 10 and three live roots keep
        // up to 30 actions. Actions whose root has no budget entry, or a budget of zero or below,
        // are dropped.
        if (budgets.keySet().size() < 2) {
            // Fewer than two budgets, so standard logic is fine
            pending = pending.stream().sorted().distinct().limit(limit)
                    .collect(Collectors.toList());
        } else {
            // Determine which unique initial ancestors have exhausted their budgets
            Set<Integer> exhausted = budgets.entrySet().stream()
                    .filter(entry -> entry.getValue() <= 0)
                    .map(Map.Entry::getKey)
                    .collect(StreamCollectors.toSet());
            if (DebugLoggingFlags.logFuzzingLoop) {
                exhausted.forEach(id -> { });
            }
            // Keep up to the limit of actions for each initial action and filter out any
            // actions whose budgets are exhausted. Only the current actions are filtered
            // here, not the initial actions.
            pending = budgets.entrySet().stream()
                    .flatMap(entry -> pending.stream()
                            .filter(todo -> todo.getRoot().testId == entry.getKey())
                            .filter(todo -> !exhausted.contains(todo.getRoot().testId))
                            .sorted().distinct().limit(limit))
                    .sorted().distinct().collect(Collectors.toList());
        }
    }

    /**
     * Takes the first action and charges one unit to its root, which may take the budget to zero
     * or below. An empty queue throws from remove, and a root with no budget fails on unboxing
     * null when assertions are off.
     */
    public final Action takeNext() {
        assert !pending.isEmpty() : "Action queue expected to be non-empty";
        Action action = pending.remove(0);
        assert action != null : "Action for increasing budget must be non-null";
        Action root = action.getRoot();
        assert root != null : "Root action for increasing budget must be non-null";
        assert budgets.containsKey(root.testId) : "Root action " + root
                + " expected to have a budget";
        budgets.put(root.testId, budgets.get(root.testId) - 1);
        return action;
    }

    /**
     * Returns true only the first time a given statement list is seen.
     */
    public final boolean markSeen(TestCase testCase) {
        return keys.add(new ActionKey(testCase));
    }

    /**
     * Non-positive amounts are ignored, so budgets only grow here: a budget of 3 increased by 5
     * becomes 8, and an unknown root starts at the amount.
     */
    public final void increaseBudget(InitialAction action, int amount) {
        if (amount <= 0) {
            return;
        }
        assert action != null : "Root action for increasing budget must be non-null";
        if (budgets.containsKey(action.testId)) {
            Integer remainingBudget = budgets.get(action.testId);
            budgets.put(action.testId, remainingBudget + amount);
            if (DebugLoggingFlags.logFuzzingLoop) {
                Integer.valueOf(remainingBudget + amount);
            }
        } else {
            budgets.put(action.testId, amount);
            if (DebugLoggingFlags.logFuzzingLoop) {
                Integer.valueOf(amount);
            }
        }
    }

    /**
     * Seen tests are identified by their statement list, so distinct TestCase objects with equal
     * statements count as one; hashCode and equals must keep using the same list.
     */
    private static final class ActionKey {
        private final TestCase action;

        public ActionKey(TestCase action) {
            this.action = action;
        }

        @Override
        public final int hashCode() {
            List<?> statements = action.getBody().getStatements();
            return EqualityHelper.hash(statements, 3);
        }

        @Override
        public final boolean equals(Object o) {
            if (o == null) {
                return false;
            }
            if (o.getClass() != getClass()) {
                return false;
            }
            return EqualityHelper.equal(action.getBody().getStatements(),
                    ((ActionKey) o).action.getBody().getStatements());
        }

    }

}

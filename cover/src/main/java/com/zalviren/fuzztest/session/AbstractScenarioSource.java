package com.zalviren.fuzztest.session;

import com.zalviren.cover.commons.changes.ChangeCollector;
import com.zalviren.cover.commons.changes.PendingChange;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.sandbox.execution.CallsUserCodeProtected;
import com.zalviren.cover.sandbox.execution.DoesNotCallUserCode;
import com.zalviren.cover.utils.FlagFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a single scenario and how to generate tests for the
 * concrete scenario.
 */
@CallsUserCodeProtected
public abstract class AbstractScenarioSource {
    /**
     * Any messages created while generating this scenario.
     */
    public final List<BaseMessage> messages = new ArrayList<>();

    /**
     * Pending changes recorded for this scenario.
     */
    protected final List<PendingChange> pendingChanges = new ArrayList<>();

    /**
     * The fuzz targets this scenario was created for.
     */
    protected final MethodGroup targets;

    /**
     * Constructs an abstract scenario source.
     *
     * @param targets The fuzz targets this scenario was created for.
     */
    @DoesNotCallUserCode
    protected AbstractScenarioSource(final MethodGroup targets) {
        this.targets = targets;
    }

    /**
     * Gets the fuzz targets this scenario was created for.
     *
     * @return The fuzz targets this scenario was created for.
     */
    @DoesNotCallUserCode
    public final MethodGroup getTargets() {
        return this.targets;
    }

    /**
     * Indicates whether this given scenario is unsupported or not.
     *
     * @return Whether this is an unsupported scenario or not.
     */
    @DoesNotCallUserCode
    public boolean isUnsupported() {
        // The default is supported; subclasses override this to flag a scenario as unsupported.
        return false;
    }

    /**
     * Generate the preferred test plan for this scenario.
     *
     * @return The generated test plan.
     */
    @CallsUserCodeProtected
    public abstract TestPlan buildPlan();

    /**
     * Generate a fallback test plan.
     *
     * @return The generated test plan.
     */
    @CallsUserCodeProtected
    public abstract TestPlan buildFallbackPlan();

    /**
     * Gets a brief description of this scenario.
     *
     * @return A brief summary of this scenario.
     */
    @DoesNotCallUserCode
    public abstract String describe();

    /**
     * Whether the scenario's partial tests (tests incomplete for a reason) may be kept when a
     * fallback scenario succeeds after it.
     */
    @DoesNotCallUserCode
    public boolean acceptsPartials() {
        return true;
    }

    @DoesNotCallUserCode
    @Override
    public String toString() {
        // The description comes from the subclass, and the flag shows whether the scenario is
        // unsupported.
        return String.format("%s (%s)", this.describe(), FlagFormatter.format("sp", this.isUnsupported()));
    }

    /**
     * Gets the callback function to use for updates to be recorded.
     *
     * @return Collector that adds changes to the pending change collection.
     */
    @DoesNotCallUserCode
    protected final ChangeCollector getCollector() {
        // Each change reported through the returned collector is appended to pendingChanges and
        // kept until drainPendingChanges removes it.
        return this.pendingChanges::add;
    }

    /**
     * Retrieves and clears the pending changes of this scenario.
     *
     * @return List of pending changes of this scenario.
     */
    @DoesNotCallUserCode
    public final List<PendingChange> drainPendingChanges() {
        // Copy ensures we don't have mutability issues if anything's holding on to the returned value.
        final List<PendingChange> pendingMessagesCopy = new ArrayList<>(this.pendingChanges);
        // Clearing after the copy means each change is returned by exactly one drain; a second
        // call with no new changes returns an empty list.
        this.pendingChanges.clear();
        return pendingMessagesCopy;
    }
}

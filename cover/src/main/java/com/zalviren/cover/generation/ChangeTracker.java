package com.zalviren.cover.generation;

import com.zalviren.cover.commons.reflect.MethodIdentifier;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Tracks the change status of methods.
 */
public final class ChangeTracker
{
    /**
     * Describes the status of methods. <ul> <li>NEW: Added method <li>UNCHANGED: Unchanged method
     * <li>UPDATED: Previously recorded method has been changed <li>REMOVED: Previously recorded
     * method has been removed </ul>
     */
    public enum ChangeStatus
    {
        NEW,
        UNCHANGED,
        UPDATED,
        REMOVED
    }

    /**
     * Insertion-ordered; a later mark replaces the earlier status for the same id.
     */
    private final Map<MethodIdentifier, ChangeStatus> changes;

    public ChangeTracker()
    {
        this.changes = new LinkedHashMap<>();
    }

    /** Record a method as unchanged. */
    public final void markUnchanged(MethodIdentifier id)
    {
        changes.put(id, ChangeStatus.UNCHANGED);
    }

    /** Record a method as removed. */
    public final void markRemoved(MethodIdentifier id)
    {
        changes.put(id, ChangeStatus.REMOVED);
    }

    /** Record each named method as updated if already tracked, otherwise as new. */
    public final void updateFromNames(List<String> names)
    {
        for (String name : names)
        {
            MethodIdentifier id = MethodIdentifier.parse(name);
            // Any tracked status, including REMOVED, becomes UPDATED; a name listed twice in one
            // call ends as UPDATED, because the first pass adds it.
            if (changes.containsKey(id))
            {
                changes.put(id, ChangeStatus.UPDATED);
            }
            else
            {
                changes.put(id, ChangeStatus.NEW);
            }
        }
    }

    /** Tells whether a method id has been registered for change tracking. */
    public final boolean containsMethod(MethodIdentifier id)
    {
        return changes.containsKey(id);
    }

    /** Retrieve the set of changed methods other than those marked as removed. */
    public final Map<MethodIdentifier, ChangeStatus> getActiveChanges()
    {
        // Collectors.toMap builds a new map without insertion order; changing it does not affect
        // the tracker.
        return changes
                .entrySet()
                .stream()
                .filter(entry -> !entry.getValue().equals(ChangeStatus.REMOVED))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /** Compute the number of methods marked with a given status. */
    public final long countByStatus(ChangeStatus status)
    {
        // Walks every entry on each call; e.g. three NEW and one REMOVED give 3 for NEW.
        return changes.entrySet().stream().filter(entry -> entry.getValue().equals(status)).count();
    }
}

/*
 * Groups every recorded use of one step under the section that step belongs to. The constructor
 * stores one use, and merge appends another group's uses while keeping this group's section.
 * getStepTarget and getOnlyTarget return the used statement only when there is exactly one entry,
 * and getOnlyTarget also requires it to report isFirst. isTrivial additionally requires isSingle.
 * getSteps hands out the live list, so callers that change it change the group.
 */
package com.zalviren.tir2jdt;

import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.types.model.core.TypeModel;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public final class StepGroup {
    private final SectionPlanner.Section section;

    private final List<GeneratedStatementInfo> steps;

    /**
     * The section argument belongs to the grouped step; every other argument describes its single
     * first use.
     */
    public StepGroup(SectionPlanner.Section section, Step step,
                     SectionPlanner.Section origin,
                     String name,
                     @Nullable TypeModel sourceInfo,
                     boolean isLeave,
                     boolean isFirstDescendant,
                     boolean isOnlyReference) {
        this.section = section;
        this.steps = new ArrayList<>();
        this.steps.add(new GeneratedStatementInfo(
                step, origin, name, sourceInfo, isLeave, isFirstDescendant, isOnlyReference));
    }

    public final void merge(StepGroup other) {
        this.steps.addAll(other.steps);
    }

    /**
     * Unlike getOnlyTarget, the single entry need not report isFirst; otherwise null.
     */
    public final Step getStepTarget() {
        if (this.steps.size() == 1) {
            return this.steps.get(0).getStatement();
        }
        return null;
    }

    public final Step getOnlyTarget() {
        if (this.steps.size() == 1) {
            final GeneratedStatementInfo info = this.steps.get(0);
            if (info.isFirst()) {
                return info.getStatement();
            }
        }
        return null;
    }

    public final List<GeneratedStatementInfo> getSteps() {
        return steps;
    }

    public final SectionPlanner.Section getSection() {
        return section;
    }

    public final boolean isTrivial() {
        if (this.steps.size() == 1
                && this.steps.get(0).isSingle()
                && this.steps.get(0).isFirst()) {
            return true;
        }
        return false;
    }
}

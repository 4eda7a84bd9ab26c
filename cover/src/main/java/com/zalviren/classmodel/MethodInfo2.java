/*
 * Records what the analysis found about one method: its raw access flags, its testability code,
 * and optional factory, getter and setter roles plus an observer flag. ClassAnalyzer fills a
 * Builder per method and keys the built objects by signature inside ClassInfo. equals and hashCode
 * cover all six fields, so two analyses of identical bytecode compare equal.
 */
package com.zalviren.classmodel;

import com.zalviren.testability.IndexCursor.TestabilityCode;

import java.util.Objects;
import java.util.Optional;

public final class MethodInfo2 {

    /**
     * Raw ASM access flags copied from the method node, which toString prints as a decimal int:
     * public static gives 9.
     */
    public final int permissions;
    public final TestabilityCode testability;
    /**
     * The Builder has no default for the three Optional fields, so each stays null unless set;
     * collectMethodInfos sets all three, and toString calls isPresent on each.
     */
    public final Optional<String> factoryFor;
    public final boolean observer;
    public final Optional<String> getterFor;
    public final Optional<String> setterFor;

    private MethodInfo2(
        final int permissions,
        final TestabilityCode testability,
        final Optional<String> factoryFor,
        final boolean observer,
        final Optional<String> getterFor,
        final Optional<String> setterFor) {

        this.permissions = permissions;
        this.testability = testability;
        this.factoryFor = factoryFor;
        this.observer = observer;
        this.getterFor = getterFor;
        this.setterFor = setterFor;
    }

    @Override
    public String toString() {
        final StringBuilder buf = new StringBuilder();
        buf.append("Method information: ");
        buf.append("permissions="); buf.append(permissions);
        buf.append("; testability="); buf.append(testability);

        if (factoryFor.isPresent()) { buf.append("; is factory for "); buf.append(factoryFor.get()); }
        if (observer) { buf.append("; is observer"); }
        if (getterFor.isPresent()) { buf.append("; is getter for "); buf.append(getterFor.get()); }
        if (setterFor.isPresent()) { buf.append("; is setter for "); buf.append(setterFor.get()); }

        return buf.toString();
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) return true;
        if (!(other instanceof MethodInfo2)) return false;
        final MethodInfo2 that = (MethodInfo2) other;

        if (this.permissions != that.permissions) return false;
        // Objects.equals keeps the comparison null-tolerant for fields the Builder may have left
        // unset.
        if (!Objects.equals(this.testability, that.testability)) return false;
        if (!Objects.equals(this.factoryFor, that.factoryFor)) return false;
        if (this.observer != that.observer) return false;
        if (!Objects.equals(this.getterFor, that.getterFor)) return false;
        if (!Objects.equals(this.setterFor, that.setterFor)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(
            this.permissions, this.testability,
            this.factoryFor,
            this.observer, this.getterFor, this.setterFor);
    }


    /**
     * Every setter returns the builder, so calls can be chained as in collectMethodInfos;
     * permissions and observer default to 0 and false.
     */
    public static final class Builder {
        private int permissions;
        private TestabilityCode testability;
        private Optional<String> factoryFor;
        private boolean observer;
        private Optional<String> getterFor;
        private Optional<String> setterFor;

        public Builder setPermissions(final int permissions) { this.permissions = permissions; return this; }
        public Builder setTestability(final TestabilityCode testability) { this.testability = testability; return this; }
        public Builder setFactoryFor(final Optional<String> factoryFor) { this.factoryFor = factoryFor; return this; }
        public Builder setObserver(final boolean observer) { this.observer = observer; return this; }
        public Builder setGetterFor(final Optional<String> getterFor) { this.getterFor = getterFor; return this; }
        public Builder setSetterFor(final Optional<String> setterFor) { this.setterFor = setterFor; return this; }

        /**
         * Values are handed over as they are; Optional is immutable and the remaining fields are
         * primitives or a TestabilityCode reference.
         */
        public MethodInfo2 build() {
            return new MethodInfo2(
                permissions,
                testability,
                factoryFor,
                observer,
                getterFor,
                setterFor);
        }
    }
}

package com.zalviren.cover.agent.defender;

import javax.annotation.Nullable;

public interface Policy {

    /**
     * Allows every call and tracks nothing. Runtime starts every capability on this policy.
     */
    Policy NULL = new Policy() {
        @Override
        public void check(
                Capability capability,
                String methodName,
                String methodDescription,
                @Nullable Object instance,
                Object... args) {
            // no op
        }

        @Override
        public void track(String methodName, String description, Object value) {
        }

        @Override
        public TrackerStore<Object> getTrackerStore() {
            return TrackerStore.NULL;
        }
    };

    /**
     * Checks the capability against the policy.
     *
     * @param capability capability that is checked against the policy.
     * @param methodName method name that maps to a capability check.
     * @param description details pertaining to the reason the capability is checked.
     * @param instance the instance the method is called on, if any.
     * @param args context given by the capability check, e.g. given to exec(cmd), then cmd.
     */
    void check(Capability capability, String methodName, String description, @Nullable Object instance, Object... args);

    /**
     * Runtime calls this once for each capability mapped to methodName, so a policy shared by
     * several of them is called more than once.
     */
    void track(String methodName, String description, Object value);

    /**
     * Runtime visits each distinct store once across all policies.
     */
    TrackerStore<?> getTrackerStore();
}

package com.zalviren.cover.commons.listeners;

import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.message.BaseMessage;

import java.util.Optional;

/**
 * A listener that is interested in the verification lifecycle.
 *
 */
public interface VerificationListener {
    /**
     * called before verification starts
     */
    default void onBeginVerification() {}

    /**
     * called whenever finished verifying a method group
     *
     * @param methodGroup the method group that we have verified
     */
    default void onFinishedVerification(MethodGroup methodGroup) {}

    /**
     * called whenever we've produced a test and verified it, it's therefore, either a skeleton or a
     * final test.
     *
     * @param methodGroup test name
     * @param reason the reason for failing
     * @param isSkeleton true if the test still fails after we've tried to repair it
     */
    default void onOutputTest(MethodGroup methodGroup, Optional<BaseMessage> reason,
                    boolean isSkeleton) {}
}

package com.zalviren.cover.agent.common;

/**
 * A single lock object shared by the agent.
 */
public enum GlobalAgentLockObject {
    /**
     * A single enum constant gives one shared monitor, used by ConcurrentBitSet for all of its
     * locking.
     */
    SINGLETON
}

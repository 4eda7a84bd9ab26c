package com.zalviren.cover.generation;

/** Subscriber events when handling jobs. */
public interface SessionListener
{
    /** Marks start of a generation session. */
    default void onStart()
    {}

    /** Marks the end of a generation session. */
    default void onFinish()
    {}
}

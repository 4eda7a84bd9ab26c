package com.zalviren.cover.cancellation;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;

/**
 * Throws a CancellationException when a method annotated with Cancellable is entered or left on a
 * target that has been registered as cancelled.
 */
@Aspect
public class CancelAspect
{
    /** Targets registered as cancelled. */
    private final Map<Object, Boolean> cancelled;

    /** Capture the exception thrown while initializing the singleton. */
    private static Throwable initError;

    /** Singleton instance. */
    private static CancelAspect instance;

    /**
     * A failed construction is stored instead of thrown, so class loading still succeeds and
     * aspectOf can report the cause.
     */
    static
    {
        try
        {
            instance = new CancelAspect();
        }
        catch (Throwable e)
        {
            initError = e;
        }
    }

    public CancelAspect()
    {
        // Synchronized because registration and lookup can run on different threads.
        this.cancelled = Collections.synchronizedMap(new LinkedHashMap<>());
    }

    /** Cancel an action for a target. */
    public final void register(Object target)
    {
        // Entries are never removed, so a target stays cancelled and referenced for the life of
        // the aspect.
        cancelled.put(target, true);
    }

    /** Apply cancellation behavior after methods annotated as @Cancellable. */
    @After("execution(* *(..)) && @annotation(Cancellable)")
    public final void afterCall(JoinPoint thisJoinPoint)
    {
        // @After also runs when the method exits by exception, so a cancelled target throws either
        // way.
        checkCancelled(thisJoinPoint);
    }

    /** Apply cancellation behavior before methods annotated as @Cancellable. */
    @Before("execution(* *(..)) && @annotation(Cancellable)")
    public final void beforeCall(JoinPoint thisJoinPoint)
    {
        checkCancelled(thisJoinPoint);
    }

    /** Stop the current execution context by throwing a CancellationException. */
    private void checkCancelled(JoinPoint thisJoinPoint)
    {
        // Lookup uses the target's equals and hashCode; static methods have a null target, which
        // matches only if null was registered.
        Boolean isCancelled = cancelled.get(thisJoinPoint.getTarget());
        if (Boolean.TRUE.equals(isCancelled))
        {
            throw new CancellationException();
        }
    }

    /** Returns the singleton aspect instance, or throws if it could not be created. */
    public static CancelAspect aspectOf()
    {
        if (instance == null)
        {
            throw new NoAspectBoundException("com.zalviren.cover.cancellation.CancelAspect", initError);
        }

        return instance;
    }

    /**
     * Tells whether the singleton aspect instance exists.
     *
     * @return True if the aspect instance was created.
     */
    public static boolean hasAspect()
    {
        return instance != null;
    }
}

package com.zalviren.cover.logging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.Marker;

/**
 * Utility class manipulating the stack trace.
 */
public class StackTraceUtils {
    private static final Logger logger = LoggerFactory.getLogger(StackTraceUtils.class);
    private static final Marker VERBOSE_INFO = LoggerFactory.getVerboseInfoMarker();

    private static final String LINE_SEPARATOR = System.lineSeparator();
    /**
     * Number of frames shown instead when every frame would be hidden.
     */
    private static final int NUMBER_OF_STACK_TRACE_ELEMENTS = 3;

    /**
     * In the given stack trace, replace a block of frames to hide by an empty
     * stack trace element.
     *
     * @param stackTrace  The stack trace remove frames from
     * @param isFrameToHide  Hide the stack trace element if this returns True
     * @return  The updated stack trace.
     */
    public static List<Optional<StackTraceElement>> hideFrames(
            StackTraceElement[] stackTrace,
            Predicate<StackTraceElement> isFrameToHide) {

        List<Optional<StackTraceElement>> polishedStackTrace = new ArrayList<>();

        // True at the start and after each kept frame, so only the first frame of a hidden run
        // adds an empty marker. For example, [A, h1, h2, B, h3] becomes [A, empty, B, empty].
        // Empty input gives an empty list.
        boolean isFirstInBlockOfFramesToBeRemoved = true;
        for(StackTraceElement stackTraceElement : stackTrace) {
            if(isFrameToHide.test(stackTraceElement)) {
                if(isFirstInBlockOfFramesToBeRemoved) {
                    polishedStackTrace.add(Optional.empty());
                    isFirstInBlockOfFramesToBeRemoved = false;
                }
            } else {
                polishedStackTrace.add(Optional.of(stackTraceElement));
                isFirstInBlockOfFramesToBeRemoved = true;
            }
        }

        return polishedStackTrace;
    }

    /**
     * In the given exception's stack trace, replace a block of frames to hide
     * by an empty stack trace element.
     *
     * @param exception  The exception to remove frames from
     * @param isFrameToHide  Hide the stack trace element if this returns True
     * @return  The updated stack trace.
     */
    public static List<Optional<StackTraceElement>> hideFrames(
            Throwable exception,
            Predicate<StackTraceElement> isFrameToHide) {

        return hideFrames(exception.getStackTrace(), isFrameToHide);
    }

    /** Convert the given stack trace into a readable string. */
    public static String convertToString(List<Optional<StackTraceElement>> stackTrace) {
        // Each entry goes on its own tab-indented line, with no trailing separator. An empty entry
        // prints as the hidden-frames marker, e.g. "\tat A", separator, "\t< ... hidden frames ...
        // >".
        return stackTrace.stream()
                          .map(element -> "\t" + element.map(it -> "at " + it)
                                                        .orElse("< ... hidden frames ... >"))
                          .collect(Collectors.joining(LINE_SEPARATOR));
    }

    /**
     * Log an exception together with its stack trace (and the stack traces of some of its causes,
     * if any).
     * <p>
     * If it turns out all frames would be hidden, the top stack trace elements are logged instead.
     * Logging of causes stops at the first cause whose stack trace equals the exception's one.
     *
     * @param message  A message to be logged before the exception and stack trace (if any)
     * @param exception  The exception to log
     * @param isStackFrameToHide If something matches this predicate, than the stack element
     *                           corresponding to it is hidden (if possible)
     */
    public static void logExceptionWithStackTrace(@Nullable String message,
                                                  Throwable exception,
                                                  Predicate<StackTraceElement> isStackFrameToHide) {
        if (message != null && !message.isEmpty()) {
            logger.info(VERBOSE_INFO, message);
        }

        List<Optional<StackTraceElement>> polishedStackTrace = hideFrames(exception, isStackFrameToHide);

        // If every frame would be hidden, show the top frames instead.
        if (allFramesAreHidden(polishedStackTrace)) {
            // allFramesAreHidden is also true for an empty trace. In that case this returns an
            // empty list as well.
            polishedStackTrace = getTopStackTraceElements(exception);
        }
        final String stackTraceString = convertToString(polishedStackTrace);
        logger.info(VERBOSE_INFO,
                "An exception occurred: {}: {}" + LINE_SEPARATOR + "{}",
                exception.getClass().getName(),
                exception.getMessage(),
                stackTraceString);

        // Log a limited number of causes of the previously logged exception if such causes
        // exists and only if they are different from the previous stack traces.
        final int maxLoggedCauses = 2;
        // Counts logged causes. The limit also ends the loop on a cause chain that refers back to
        // itself.
        int causeIndex = 0;
        Throwable cause;
        while (null != (cause = exception.getCause()) && causeIndex < maxLoggedCauses) {
            List<Optional<StackTraceElement>> polishedStackTraceForCause =
                    hideFrames(cause, isStackFrameToHide);
            if (allFramesAreHidden(polishedStackTraceForCause)) {
                polishedStackTraceForCause = getTopStackTraceElements(cause);
            }
            final String stackTraceForCauseString = convertToString(polishedStackTraceForCause);
            // Compares against the rendered trace of the top exception, not that of the previously
            // logged cause.
            if (stackTraceForCauseString.equals(stackTraceString)) {
                break;
            }
            logger.info(VERBOSE_INFO,
                    "Caused by: {}: {}" + LINE_SEPARATOR + "{}",
                    cause.getClass().getName(),
                    cause.getMessage(),
                    stackTraceForCauseString);

            // Step down one level, so the next iteration reads the cause's cause.
            exception = exception.getCause();
            causeIndex += 1;
        }
    }

    /**
     * Get the top stack trace elements for the given exception.
     *
     * @param exception The exception to derive it's top stack trace
     *                  elements from
     * @return The top stack trace elements
     */
    private static List<Optional<StackTraceElement>> getTopStackTraceElements(
        Throwable exception) {
        // At most the first three frames, or fewer if the trace is shorter.
        final StackTraceElement[] stackTrace = exception.getStackTrace();
        return Stream.of(stackTrace)
                      .limit(NUMBER_OF_STACK_TRACE_ELEMENTS)
                      .map(Optional::of)
                      .collect(Collectors.toList());
    }

    /**
     * Check whether all the elements in the given stack trace have been hidden
     * previously or not
     *
     * @param polishedStackTrace   The stack trace to check
     * @return Boolean value indicating whether all the elements in the given
     * stack trace have been hidden previously or not
     */
    private static boolean allFramesAreHidden(
        List<Optional<StackTraceElement>> polishedStackTrace) {
        // Also true for an empty list, since noneMatch holds when there are no elements.
        return polishedStackTrace.stream().noneMatch(Optional::isPresent);
    }

    /**
     * Return a predicate that matches any ClassLoader-related code
     * (e.g., {@code URLClassLoader}), calls to reflection such as
     * {@code java.lang.reflect.Method.invoke(Method.java:890)}, and Diffblue code
     * from exception stack traces.
     *
     * @return  A predicate that tests whether any given {@link StackTraceElement}
     * refers to ClassLoader code, to reflection code or to Diffblue code.
     */
    public static Predicate<StackTraceElement> isClassLoaderOrJavaReflectionOrDiffblueCode(){
        // A frame is hidden if either predicate matches it.
        return new IsClassLoaderOrJavaReflectionCode().or(new IsDiffblueCode());
    }

    /**
     * Returns a Predicate&lt;StackTraceElement&gt; that matches any
     * ClassLoader-related code or Java reflection code.
     */
    public static class IsClassLoaderOrJavaReflectionCode implements Predicate<StackTraceElement> {
        // Matches ClassLoader classes in the java, javax, jdk and sun packages.
        public static final Pattern CLASSLOADER_CLASS_PATTERN = Pattern.compile("^(java|javax|jdk|sun)\\..*ClassLoader.*$");
        /**
         * Matches reflection packages, e.g. jdk.internal.reflect.NativeMethodAccessorImpl and
         * java.lang.reflect.Method.
         */
        public static final Pattern JAVA_REFLECTION_PACKAGE = Pattern.compile(
                "^(jdk\\.internal|java\\.lang|sun)\\.reflect.*$");

        /**
         * @param stackTraceElement the stack trace element to investigate.
         * @return {@code true} if {@code stackTraceElement} refers to
         * ClassLoader code or Java reflection code
         */
        @Override
        public boolean test(StackTraceElement stackTraceElement) {
            String fullClassNameWithPackage = stackTraceElement.getClassName();
            // matches() requires the whole class name to fit. Both patterns are anchored and end
            // in ".*", so any class under those prefixes qualifies.
            return CLASSLOADER_CLASS_PATTERN.matcher(fullClassNameWithPackage).matches()
                    || JAVA_REFLECTION_PACKAGE.matcher(fullClassNameWithPackage).matches();
        }
    }

    /**
     * Returns a Predicate&lt;StackTraceElement&gt; that matches any
     * stack elements referring to Diffblue code.
     */
    public static class IsDiffblueCode implements Predicate<StackTraceElement> {
        /**
         * The trailing dot stops packages that merely begin with the same letters from matching.
         */
        public static final String DIFFBLUE_PACKAGE = "com.zalviren.";

        /**
         * @param stackTraceElement the stack trace element to investigate.
         * @return {@code true} if {@code stackTraceElement} refers to
         * Diffblue code
         */
        @Override
        public boolean test(StackTraceElement stackTraceElement) {
            String fullClassNameWithPackage = stackTraceElement.getClassName();
            return fullClassNameWithPackage.startsWith(DIFFBLUE_PACKAGE);
        }
    }

    /**
     * Matches Spring framework frames and Spring CGLIB proxy classes, which can sit in any
     * package.
     */
    public static class IsSpringCode implements Predicate<StackTraceElement> {
        public static final String SPRING_PACKAGE = "org.springframework.";
        /**
         * Checked with contains, because this text appears inside the generated class name rather
         * than as a prefix.
         */
        public static final String ENHANCER_BY_SPRING_CGLIB = "EnhancerBySpringCGLIB";

        @Override
        public boolean test(StackTraceElement stackTraceElement) {
            String fullClassNameWithPackage = stackTraceElement.getClassName();
            return fullClassNameWithPackage.startsWith(SPRING_PACKAGE)
                || fullClassNameWithPackage.contains(ENHANCER_BY_SPRING_CGLIB);
        }
    }

    public static class IsSecurityManager implements Predicate<StackTraceElement> {
        /**
         * Exact match, so subclasses of SecurityManager do not match.
         */
        public static final String SECURITY_MANAGER_NAME = "java.lang.SecurityManager";

        @Override
        public boolean test(StackTraceElement stackTraceElement) {
            String fullClassNameWithPackage = stackTraceElement.getClassName();
            return fullClassNameWithPackage.equals(SECURITY_MANAGER_NAME);
        }
    }

    /**
     * Unlike hideFrames, this removes matching frames outright and leaves no marker.
     */
    public static StackTraceElement[] getUserStackTrace(StackTraceElement[] stackTraceElements) {
        return Arrays.stream(stackTraceElements)
            .filter(not(new IsDiffblueCode()))
            .filter(not(new IsClassLoaderOrJavaReflectionCode()))
            .toArray(StackTraceElement[]::new);
    }

    /**
     * Same as getUserStackTrace, but also removes Spring frames.
     */
    public static StackTraceElement[] getUserStackTraceWithoutSpring(
        StackTraceElement[] stackTraceElements) {
        return Arrays.stream(stackTraceElements)
            .filter(not(new IsDiffblueCode()))
            .filter(not(new IsClassLoaderOrJavaReflectionCode()))
            .filter(not(new IsSpringCode()))
            .toArray(StackTraceElement[]::new);
    }

    /**
     * Returns the stack trace elements that are considered part of the user's code,
     * from a Throwable that represents a security policy violation.
     *
     * @return Array of stack trace elements
     */
    public static StackTraceElement[] getUserStackTraceFromSecurityPolicyViolation(Throwable t){
        // Same filters as getUserStackTrace, plus removal of SecurityManager frames.
        return Arrays.stream(t.getStackTrace())
                    .filter(not(new IsDiffblueCode()))
                    .filter(not(new IsClassLoaderOrJavaReflectionCode()))
                    .filter(not(new IsSecurityManager()))
                    .toArray(StackTraceElement[]::new);
    }

    /**
     * Negates a predicate for use in the stream filters above.
     */
    private static <T> Predicate<T> not(Predicate<T> p) {
        return o -> !p.test(o);
    }
}

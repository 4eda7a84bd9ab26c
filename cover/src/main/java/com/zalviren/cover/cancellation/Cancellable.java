package com.zalviren.cover.cancellation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method that ends with a {@code CancellationException} when it is entered or left on a
 * target that {@link CancelHelper} cancelled ({@link CancelAspect}).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Cancellable {}

/*
 * Unchecked signal that a Budget was overdrawn by consume.
 */
package com.zalviren.cover.commons.system;

public final class BudgetExceededException extends RuntimeException {}

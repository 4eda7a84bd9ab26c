/*
 * Unchecked exception thrown when ResourceBudget.consume finds too little budget left.
 */
package com.zalviren.cover.commons.system;

public class OutOfResourceBudgetException extends RuntimeException {}

/*
 * Empty marker interface for message types; it declares no methods.
 */
package com.zalviren.cover.buildsystem.model;

public interface Message {}

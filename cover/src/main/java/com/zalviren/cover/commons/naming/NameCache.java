package com.zalviren.cover.commons.naming;

/** The names given out for one class, each once. */
public class NameCache extends NameGenerator {
}

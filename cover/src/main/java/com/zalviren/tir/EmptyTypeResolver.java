package com.zalviren.tir;

/** A resolver that resolves nothing, where no dependency injection context could be found. */
public class EmptyTypeResolver extends DefaultTypeResolver {
}

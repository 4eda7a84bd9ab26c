package com.zalviren.tir;

/** An attribute that a {@link DependencyInjectionFramework} accepts and makes a context from. */
public interface InjectionAttribute extends DiAttribute {
}

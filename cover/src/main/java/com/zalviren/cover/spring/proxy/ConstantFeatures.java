package com.zalviren.cover.spring.proxy;

/**
 * The features of a Spring test set-up that stay the same for every test of a method; handed to
 * {@link com.zalviren.cover.spring.lite.TestMethodInfo#create}.
 */
public final class ConstantFeatures {
}

package com.zalviren.tir.defaults.providers;

public class DefaultProvider {
}

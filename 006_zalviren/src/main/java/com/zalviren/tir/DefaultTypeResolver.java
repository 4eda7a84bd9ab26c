package com.zalviren.tir;

public class DefaultTypeResolver {
}

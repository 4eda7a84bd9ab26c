package com.zalviren.tir;

public class TypeResolver {
}

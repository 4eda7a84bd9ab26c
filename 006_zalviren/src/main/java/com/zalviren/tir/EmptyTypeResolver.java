package com.zalviren.tir;

public class EmptyTypeResolver {
}

package com.zalviren.tir.context;

public class TypeArgumentResolver {
}

package com.zalviren.tir.filter;

public class TypeFilter {
}

package com.zalviren.tir;

public class TypedBean {
}

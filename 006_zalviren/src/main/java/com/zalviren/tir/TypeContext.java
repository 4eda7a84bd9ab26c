package com.zalviren.tir;

public class TypeContext {
}

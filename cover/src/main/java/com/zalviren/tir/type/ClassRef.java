package com.zalviren.tir.type;

public class ClassRef {
}

package com.zalviren.tir.annotation;

public class ClassLiteralValue {
}

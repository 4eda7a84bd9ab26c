package com.zalviren.tir;

public class AnnotationValue {
}

package com.zalviren.tir;

public class AnnotationRef {
}

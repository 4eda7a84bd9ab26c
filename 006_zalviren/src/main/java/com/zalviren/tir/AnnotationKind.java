package com.zalviren.tir;

public class AnnotationKind {
}

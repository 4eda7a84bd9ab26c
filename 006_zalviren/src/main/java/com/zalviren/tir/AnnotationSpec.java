package com.zalviren.tir;

public class AnnotationSpec {
}

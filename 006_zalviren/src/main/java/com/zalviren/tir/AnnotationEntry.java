package com.zalviren.tir;

public class AnnotationEntry {
}

package com.zalviren.tir.types;

public class ClassRefs {
}

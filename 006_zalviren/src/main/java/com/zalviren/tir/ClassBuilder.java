package com.zalviren.tir;

public class ClassBuilder {
}

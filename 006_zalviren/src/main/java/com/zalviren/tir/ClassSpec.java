package com.zalviren.tir;

public class ClassSpec {
}

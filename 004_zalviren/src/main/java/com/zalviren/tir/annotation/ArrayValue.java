package com.zalviren.tir.annotation;

public class ArrayValue {
}

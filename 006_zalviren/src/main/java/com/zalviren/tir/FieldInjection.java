package com.zalviren.tir;

public class FieldInjection {
}

package com.zalviren.tir;

public class FieldSpec {
}

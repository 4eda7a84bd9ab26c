package com.zalviren.tir;

public class FieldAttribute {
}

package com.zalviren.tir;

public class FieldReference {
}

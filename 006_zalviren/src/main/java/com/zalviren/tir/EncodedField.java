package com.zalviren.tir;

public class EncodedField {
}

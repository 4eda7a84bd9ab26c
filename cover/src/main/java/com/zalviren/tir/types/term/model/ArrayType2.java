package com.zalviren.tir.types.term.model;

public class ArrayType2 {
}

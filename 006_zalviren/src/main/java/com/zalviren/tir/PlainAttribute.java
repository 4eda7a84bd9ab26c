package com.zalviren.tir;

public class PlainAttribute {
}

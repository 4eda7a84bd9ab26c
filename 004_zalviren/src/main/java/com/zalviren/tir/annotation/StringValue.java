package com.zalviren.tir.annotation;

public class StringValue {
}

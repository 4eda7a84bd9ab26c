package com.zalviren.tir.construct.objects.basic;

public class EmptyBuilder {
}

package com.zalviren.tir.construct.objects;

public class ObjectBuilder {
}

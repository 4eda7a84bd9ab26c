package com.zalviren.tir.objects;

public class ObjectProvider {
}

package com.zalviren.tir.model.types.core;

public class WildcardType {
}

package com.zalviren.tir.types.model.member;

public class MethodReference {
}

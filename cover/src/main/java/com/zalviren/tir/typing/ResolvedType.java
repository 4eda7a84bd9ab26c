package com.zalviren.tir.typing;

public class ResolvedType {
}

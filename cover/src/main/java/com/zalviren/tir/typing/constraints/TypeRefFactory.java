package com.zalviren.tir.typing.constraints;

public class TypeRefFactory {
}

package com.zalviren.tir.model.type.ref;

public class TypeResolutionException extends RuntimeException {
}

package com.zalviren.tir.typing.constraints.refs;

public class UnsupportedTypeException extends RuntimeException {
}

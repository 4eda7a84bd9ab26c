package com.zalviren.tir;

public class InvalidTirException extends RuntimeException {
}

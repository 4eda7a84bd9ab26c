package com.zalviren.tir;

public class MismatchException extends RuntimeException {
}

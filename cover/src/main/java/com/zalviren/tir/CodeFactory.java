package com.zalviren.tir;

public class CodeFactory {
}

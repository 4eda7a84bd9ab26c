package com.zalviren.tir;

public class CodeFactories {
}

package com.zalviren.tir.utils;

public class CodeReferences {
}

package com.zalviren.tir.code;

public class CodeGenerationArgument {
}

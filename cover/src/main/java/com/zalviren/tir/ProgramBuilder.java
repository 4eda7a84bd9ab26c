package com.zalviren.tir;

public class ProgramBuilder {
}

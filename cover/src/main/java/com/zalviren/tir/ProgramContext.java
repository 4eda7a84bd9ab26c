package com.zalviren.tir;

public class ProgramContext {
}

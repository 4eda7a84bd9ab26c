package com.zalviren.tir;

public class ProgramBuilders {
}

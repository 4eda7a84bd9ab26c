package com.zalviren.tir;

public class TestProgram {
}

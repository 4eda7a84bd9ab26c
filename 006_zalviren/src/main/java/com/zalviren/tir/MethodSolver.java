package com.zalviren.tir;

public class MethodSolver {
}

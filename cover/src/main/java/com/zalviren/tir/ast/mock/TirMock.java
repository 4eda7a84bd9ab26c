package com.zalviren.tir.ast.mock;

public class TirMock {
}

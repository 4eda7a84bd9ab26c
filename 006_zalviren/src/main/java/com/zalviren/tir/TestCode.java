package com.zalviren.tir;

/** The code of a test: the statements of its body. Every test case is one. */
public interface TestCode {

  TestBody getBody();
}

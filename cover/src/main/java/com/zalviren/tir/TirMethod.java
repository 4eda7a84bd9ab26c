package com.zalviren.tir;

/** A method of the test model: the statements of its body. Every test case is one. */
public interface TirMethod {

  TestBody getBody();
}

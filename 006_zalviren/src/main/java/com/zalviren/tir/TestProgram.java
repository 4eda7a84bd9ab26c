package com.zalviren.tir;

/** A test as a program: its body and the sections its steps fall into. Every test case is one. */
public interface TestProgram {

  TestBody getBody();

  TestSections getSections();
}

package com.zalviren.tir.terms.mocks;

public class MockInstanceTerm {
}

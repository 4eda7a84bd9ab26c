package com.zalviren.tir.terms.model;

public class StubbingTerm {
}

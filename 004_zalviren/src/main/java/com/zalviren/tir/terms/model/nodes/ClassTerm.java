package com.zalviren.tir.terms.model.nodes;

public class ClassTerm {
}

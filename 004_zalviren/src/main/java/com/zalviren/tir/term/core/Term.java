package com.zalviren.tir.term.core;

public class Term {
}

package com.zalviren.tir;

public class StatementSequence {
}

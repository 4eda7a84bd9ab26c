package com.zalviren.tir;

public class StatementBuilder {
}

package com.zalviren.tir.model.symbols;

public class Symbol {
}

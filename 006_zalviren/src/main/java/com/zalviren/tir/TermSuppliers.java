package com.zalviren.tir;

public class TermSuppliers {
}

package com.zalviren.tir;

public class TermInjector {
}

package com.zalviren.tir;

public class TermBuilder {
}

package com.zalviren.tir;

public class LocalVariable {
}

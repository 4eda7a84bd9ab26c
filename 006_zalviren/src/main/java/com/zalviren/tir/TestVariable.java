package com.zalviren.tir;

public class TestVariable {
}

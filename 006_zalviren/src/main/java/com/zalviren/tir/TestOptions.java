package com.zalviren.tir;

public class TestOptions {
}

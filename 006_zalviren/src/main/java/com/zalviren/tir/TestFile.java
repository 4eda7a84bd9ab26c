package com.zalviren.tir;

public class TestFile {
}

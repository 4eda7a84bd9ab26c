package com.zalviren.tir;

public class TestWriters {
}

package com.zalviren.tir;

public class TestConverter {
}

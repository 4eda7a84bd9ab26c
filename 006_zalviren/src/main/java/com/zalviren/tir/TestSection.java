package com.zalviren.tir;

public class TestSection {
}

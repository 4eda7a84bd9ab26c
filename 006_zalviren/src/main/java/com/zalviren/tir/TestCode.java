package com.zalviren.tir;

public class TestCode {
}

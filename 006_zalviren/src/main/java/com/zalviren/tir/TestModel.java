package com.zalviren.tir;

public class TestModel {
}

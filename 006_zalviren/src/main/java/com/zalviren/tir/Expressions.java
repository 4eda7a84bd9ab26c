package com.zalviren.tir;

public class Expressions {
}

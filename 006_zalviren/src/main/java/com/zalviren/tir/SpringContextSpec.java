package com.zalviren.tir;

public class SpringContextSpec {
}

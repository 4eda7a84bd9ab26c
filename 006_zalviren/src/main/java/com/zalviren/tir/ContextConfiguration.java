package com.zalviren.tir;

public class ContextConfiguration {
}

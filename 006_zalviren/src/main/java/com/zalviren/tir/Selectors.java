package com.zalviren.tir;

public class Selectors {
}

package com.zalviren.tir;

public class Body {
}

package com.zalviren.tir;

public class TirAnnotation {
}

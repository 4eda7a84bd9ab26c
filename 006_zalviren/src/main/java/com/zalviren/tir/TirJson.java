package com.zalviren.tir;

public class TirJson {
}

package com.zalviren.tir;

public class DiAttribute {
}

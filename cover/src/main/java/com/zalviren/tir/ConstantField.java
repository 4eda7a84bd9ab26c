package com.zalviren.tir;

public class ConstantField {
}

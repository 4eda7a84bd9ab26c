package com.zalviren.tir;

public class CodeFragment {
}

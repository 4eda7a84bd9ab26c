package com.zalviren.tir;

public class ResultHandle {
}

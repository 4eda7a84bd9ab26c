package com.zalviren.tir;

public class Framework {
}

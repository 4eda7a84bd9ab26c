package com.zalviren.tir;

public class ClassList {
}

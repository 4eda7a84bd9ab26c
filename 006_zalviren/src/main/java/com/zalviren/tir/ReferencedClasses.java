package com.zalviren.tir;

public class ReferencedClasses {
}

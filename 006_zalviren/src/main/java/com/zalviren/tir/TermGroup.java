package com.zalviren.tir;

public class TermGroup {
}

package com.zalviren.tir;

public class TermEditor {
}

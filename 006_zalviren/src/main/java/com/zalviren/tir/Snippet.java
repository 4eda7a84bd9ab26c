package com.zalviren.tir;

public class Snippet {
}

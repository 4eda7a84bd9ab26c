package com.zalviren.tir;

public class ContextInput {
}

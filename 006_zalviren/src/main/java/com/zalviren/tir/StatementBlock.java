package com.zalviren.tir;

public class StatementBlock {
}

package com.zalviren.tir.statements;

public class GuardedCall {
}

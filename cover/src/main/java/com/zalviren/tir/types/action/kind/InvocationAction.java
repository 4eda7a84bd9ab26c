package com.zalviren.tir.types.action.kind;

public class InvocationAction {
}

package com.zalviren.tir.types.loading;

public class LoadContext {
}

package com.zalviren.tir;

public class WriterSettings {
}

package com.zalviren.tir;

public class Binding {
}

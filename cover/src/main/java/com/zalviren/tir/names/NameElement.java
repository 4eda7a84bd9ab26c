package com.zalviren.tir.names;

public class NameElement {
}

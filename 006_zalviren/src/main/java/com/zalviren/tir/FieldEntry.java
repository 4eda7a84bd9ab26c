package com.zalviren.tir;

public class FieldEntry {
}

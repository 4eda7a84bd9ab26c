package com.zalviren.tir.model;

public class TirExecutable {
}

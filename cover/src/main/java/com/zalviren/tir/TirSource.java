package com.zalviren.tir;

public class TirSource {
}

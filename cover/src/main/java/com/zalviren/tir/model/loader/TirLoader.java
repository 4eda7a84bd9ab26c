package com.zalviren.tir.model.loader;

public class TirLoader {
}

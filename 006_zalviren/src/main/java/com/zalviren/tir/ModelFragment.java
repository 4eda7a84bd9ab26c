package com.zalviren.tir;

public class ModelFragment {
}

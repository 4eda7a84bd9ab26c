package com.zalviren.tir.model.loading;

public class ClassLoaderTypes {
}

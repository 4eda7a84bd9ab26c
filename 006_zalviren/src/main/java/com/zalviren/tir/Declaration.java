package com.zalviren.tir;

public class Declaration {
}

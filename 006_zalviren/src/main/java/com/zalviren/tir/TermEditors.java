package com.zalviren.tir;

public class TermEditors {
}

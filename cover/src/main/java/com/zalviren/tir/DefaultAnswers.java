package com.zalviren.tir;

public class DefaultAnswers {
}

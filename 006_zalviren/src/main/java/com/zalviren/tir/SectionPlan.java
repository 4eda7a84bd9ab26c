package com.zalviren.tir;

public class SectionPlan {
}

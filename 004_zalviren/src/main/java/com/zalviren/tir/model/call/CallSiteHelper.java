package com.zalviren.tir.model.call;

public class CallSiteHelper {
}

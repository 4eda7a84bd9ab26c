package com.zalviren.tir.messages;

public class ErrorMessage {
}

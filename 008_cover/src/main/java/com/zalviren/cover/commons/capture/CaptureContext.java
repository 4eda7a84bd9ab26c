package com.zalviren.cover.commons.capture;

/**
 * What a phase of generation records into while a {@link CaptureScope} holds it, such as the
 * fuzz runs of one method.
 */
public class CaptureContext {
}

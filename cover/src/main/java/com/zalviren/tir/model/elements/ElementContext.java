package com.zalviren.tir.model.elements;

import com.zalviren.tir.model.call.CallSiteHelper;

/** The test that the field injections of a Spring mock attribute are written into. */
public class ElementContext extends CallSiteHelper {
}

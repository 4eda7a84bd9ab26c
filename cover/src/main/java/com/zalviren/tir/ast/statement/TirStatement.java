package com.zalviren.tir.ast.statement;

import com.zalviren.tir.terms.model.TirTerm;

/** A statement of a test body, as the fuzz engine weighs it for mutation. Every step is one. */
public interface TirStatement extends TirTerm {

}

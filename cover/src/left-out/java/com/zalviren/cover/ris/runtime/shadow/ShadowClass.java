/*
 * Groups the invocations recorded for one class, identified by the identity hash of its Class
 * object. Two linked chains hang off it: methods, walked forward through nextSibling, and
 * returnedCalls, walked through nextInvocation. toString prints both chains along with their
 * stored counts.
 */
package com.zalviren.cover.ris.runtime.shadow;

import com.zalviren.cover.ris.runtime.util.TextBuilder;

import java.util.Iterator;

public final class ShadowClass {
    static {
        new ShadowClass(ShadowClass.class);
    }

    public final int identityHash;
    private Invocation methods;
    private int instanceMethodCount;
    Invocation returnedCalls;
    private int returnCount;

    private ShadowClass(Class clazz) {
        this.identityHash = System.identityHashCode(clazz);
    }

    /**
     * Each iterator call starts again from the current head, so the Iterable can be reused and
     * reflects later changes to methods.
     */
    public final Iterable<Invocation> getMethods() {
        return new Iterable<Invocation>() {
            @Override
            public final Iterator<Invocation> iterator() {
                return new ForwardIterator(ShadowClass.this.methods);
            }
        };
    }

    public final int getInstanceMethodCount() {
        return this.instanceMethodCount;
    }


    @Override
    public final String toString() {
        TextBuilder b = new TextBuilder(1024);

        b.append("== begin shadow ==");
        b.append("\nOID: x");
        b.append(Integer.toHexString(this.identityHash));

        b.append("\nInstance methods: ");
        b.append(this.instanceMethodCount);
        for (Invocation h : this.getMethods()) {
            b.append("\n  ");
            b.append(h);
        }

        // Counts are printed as stored, not recomputed from the chains.
        b.append("\nInvocations returning: ");
        b.append(this.returnCount);
        for (Invocation h : new Iterable<Invocation>() {
            @Override
            public final Iterator<Invocation> iterator() {
                return new BackwardIterator(ShadowClass.this.returnedCalls);
            }
        }) {
            b.append("\n  ");
            b.append(h);
        }

        b.append("\n== end shadow ==");

        return b.toString();
    }
}

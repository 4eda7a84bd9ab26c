/*
 * Lists the ways a class can take part in shadowing, each with a readable description and five
 * flags, some of which ShadowClassVisitor reads to choose the interface, field and methods it
 * adds. Every constant sets doInstrument, and only the three SUPER_ kinds define the shadow field,
 * together with the accessor methods.
 */
package com.zalviren.cover.ris.shadow;

/**
 * How a class takes part in shadowing, and which members the transformer has
 * to add to it.
 */
public enum ShadowKind {
  /**
   * Flags in order: doInstrument, definesShadowField, inheritsShadowField, definesNewMethod,
   * implementsShadowed.
   */
  PRISTINE("pristine", true, false, false, false, false),

  RETRANSFORMED_INTERFACE("retransformed interface", true, false, false, false, false),

  RETRANSFORMED_CLASS("retransformed class", true, false, false, false, false),

  NONE("none", true, false, false, true, true),

  INTERFACE("interface", true, false, false, false, true),

  SUPER_RETRANSFORMED("retransformed superclass", true, true, false, true, true),

  SUPER_NOSHADOW_IMPLEMENTS_RETRANSFORMED("super has no shadow, implements retransformed iface", true, true, false, true, true),

  SUPER_NOSHADOW("super has no shadow", true, true, false, true, true),

  INHERITS_IMPLEMENTS_RETRANSFORMED("inherits shadow, implements retransformed iface", true, false, true, false, false),

  INHERITS("inherits shadow", true, false, true, false, false);

  public final String description;
  public final boolean doInstrument;
  public final boolean definesShadowField;
  public final boolean inheritsShadowField;
  public final boolean definesNewMethod;
  public final boolean implementsShadowed;

  ShadowKind(String description,
             boolean doInstrument,
             boolean definesShadowField,
             boolean inheritsShadowField,
             boolean definesNewMethod,
             boolean implementsShadowed) {
    // These rules are checked only with assertions enabled, as each constant is created during
    // enum initialization. A defined field implies the accessor methods, and every other flag
    // implies instrumentation.
    assert !definesShadowField || doInstrument :
            "If a class needs the new field, then it needs instrumentation";
    assert !definesShadowField || definesNewMethod :
            "If a class defines new field, then it must also define the new method";
    assert !definesNewMethod   || doInstrument :
            "If a class needs the new method, then it needs instrumentation";
    assert !implementsShadowed || doInstrument :
            "If a class inherits the interface, then it needs instrumentation";

    this.description = description;
    this.doInstrument = doInstrument;
    this.definesShadowField = definesShadowField;
    this.inheritsShadowField = inheritsShadowField;
    this.definesNewMethod = definesNewMethod;
    this.implementsShadowed = implementsShadowed;
  }

  /**
   * Logs therefore show, for example, "super has no shadow" rather than SUPER_NOSHADOW.
   */
  @Override
  public final String toString() { return description; }
}

package com.zalviren.tir;

import com.zalviren.tir.types.JavaType;

import java.util.Objects;
import javax.annotation.Nullable;
import org.json.simple.JSONObject;

/** A dependency of the object under test: a bean or mock of a type, with the name it is known by. */
public class Dependency extends FieldAttribute {

  /** The type of the dependency. */
  public final JavaType type;
  /** The name of the bean; null to find it by type. */
  @Nullable public final String beanName;
  /** Same as {@link #beanName}. */
  @Nullable public final String qualifier;

  public Dependency(final JavaType type, @Nullable final String beanName) {
    super(type, beanName);
    this.type = type;
    this.beanName = beanName;
    this.qualifier = beanName;
  }

  /** The type and name, as the analysis reports them. */
  @SuppressWarnings("unchecked")
  public JSONObject toJson() {
    final JSONObject json = new JSONObject();
    json.put("type", type.getName());
    if (beanName != null) {
      json.put("beanName", beanName);
    }
    return json;
  }

  @Override
  public boolean equals(final Object other) {
    return other instanceof Dependency && type.equals(((Dependency) other).type)
        && Objects.equals(beanName, ((Dependency) other).beanName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(type, beanName);
  }

  @Override
  public String toString() {
    return type.getName() + (beanName == null ? "" : " " + beanName);
  }
}

class ReflectionHelperSetField {
  /** Writes a field that the test cannot access directly. */
  private static void setField(
      Class<?> declaringClass, Object target, String fieldName, Object value) {
    try {
      Field field = declaringClass.getDeclaredField(fieldName);
      field.setAccessible(true);
      field.set(target, value);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }
}

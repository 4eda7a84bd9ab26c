class ReflectionHelperGetField {
  /** Reads a field that the test cannot access directly. */
  private static Object getField(Class<?> declaringClass, Object target, String fieldName) {
    try {
      Field field = declaringClass.getDeclaredField(fieldName);
      field.setAccessible(true);
      return field.get(target);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }
}

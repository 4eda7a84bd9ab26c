package com.zalviren.fuzztest.shared.proxy.jersey;

/**
 * Looks up test classes by Jersey major version. A missing class surfaces as
 * ClassNotFoundException.
 */
public interface IJerseyHelper {
  /** 
   * Accesses the Diffblue Jersey 2.x test class. 
   * @throws ClassNotFoundException if the Jersey2x test class doesn't exist.  
   */
  Class<?> getDiffblueJersey2TestClass() throws ClassNotFoundException;
  
  /** 
   * Accesses the Diffblue Jersey 3.x test class. 
   * @throws ClassNotFoundException if the Jersey3x test class doesn't exist.  
   */
  Class<?> getDiffblueJersey3TestClass() throws ClassNotFoundException;
}

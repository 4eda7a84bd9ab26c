package java.lang;

import org.junit.jupiter.api.Test;

class StringDiffblueTest {

  /**
   * Method under test: {@link String#toLowerCase()}
   */
  @Test
  void testStringToLowerCase() {
    // Arrange
    // TODO: Populate arranged inputs
    String string = "Hello World!";
    // Act
    String actualString = string.toLowerCase();
    // Assert
    // TODO: Add assertions on result
  }

  /**
   * Method under test: {@link String#toLowerCase()}
   */
  @Test
  void testStringToLowerCase2() {
    // Arrange
    // TODO: Populate arranged inputs
    String string = "Hello World!";
    // Act
    String actualString = string.toLowerCase();
    // Assert
    // TODO: Add assertions on result
  }

  /**
   * Method under test: {@link String#toLowerCase()}
   */
  @Test
  void testStringToLowerCase3() {
    // Arrange
    // TODO: Populate arranged inputs
    String string = "Hello World!";
    // Act
    String actualString = string.toLowerCase();
    // Assert
    // TODO: Add assertions on result
  }

  /**
   * Method under test: {@link String#toLowerCase()}
   */
  @Test
  void testStringToLowerCase4() {
    // Arrange
    // TODO: Populate arranged inputs
    String string = "Hello World!";
    // Act
    String actualString = string.toLowerCase();
    // Assert
    // TODO: Add assertions on result
  }
}

package com.zalviren.tir2jdt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.environment.ClassNameTemplateOnlyVariableMessage;
import com.zalviren.cover.message.environment.NameTemplateInvalidCharactersMessage;
import com.zalviren.cover.message.environment.NameTemplateInvalidVariableMessage;
import com.zalviren.cover.message.environment.NameTemplateMissingVariablesMessage;
import com.zalviren.cover.message.environment.NameTemplateUnterminatedVariableMessage;
import com.zalviren.cover.utils.DefaultConfiguration;
import com.zalviren.tir2jdt.NameTemplate.Purpose;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import org.junit.jupiter.api.Test;

/** Name templates as the configuration's defaults hold them, and the schemes they reject. */
class NameTemplateTest {

  @Test
  void defaultTemplatesNameTheTestClassAndMethod() {
    NameTemplate classTemplate = NameTemplate.parse(DefaultConfiguration.CLASS_NAME_TEMPLATE, Purpose.ClassName);
    Map<String, String> classTags = new HashMap<>();
    classTags.put("CLASS_NAME", "Foo");
    assertEquals(DefaultConfiguration.CLASS_NAME_TEMPLATE.replace("${CLASS_NAME}", "Foo"),
        classTemplate.instantiate(classTags));
    assertEquals(Optional.of("Foo"), classTemplate.deriveClassName(classTemplate.instantiate(classTags)));

    Map<String, String> methodTags = new HashMap<>();
    methodTags.put("UNIT_NAME", "getBar");
    methodTags.put("METHOD_NAME", "getBar");
    methodTags.put("INNER_CLASS_NAME", "");
    assertEquals("testGetBar",
        NameTemplate.parse(DefaultConfiguration.METHOD_NAME_TEMPLATE, Purpose.MethodName)
            .instantiate(methodTags));
  }

  @Test
  void badTemplatesFailWithTheirOwnMessage() {
    BaseMessage unknown = rejected("${CLAS_NAME}Test", Purpose.ClassName);
    assertInstanceOf(NameTemplateInvalidVariableMessage.class, unknown);
    assertEquals("Invalid variable '${CLAS_NAME}' in class name template: '${CLAS_NAME}Test'",
        unknown.getFallbackMessage());
    // A class variable is no method variable.
    assertInstanceOf(NameTemplateInvalidVariableMessage.class, rejected("test${CLASS_NAME}", Purpose.MethodName));
    assertInstanceOf(NameTemplateUnterminatedVariableMessage.class, rejected("${CLASS_NAMETest", Purpose.ClassName));
    assertInstanceOf(NameTemplateInvalidCharactersMessage.class, rejected("1${METHOD_NAME}", Purpose.MethodName));
    assertInstanceOf(NameTemplateMissingVariablesMessage.class, rejected("testIt", Purpose.MethodName));
    assertInstanceOf(ClassNameTemplateOnlyVariableMessage.class, rejected("${CLASS_NAME}", Purpose.ClassName));
  }

  private static BaseMessage rejected(String scheme, Purpose purpose) {
    return assertThrows(BaseException.class, () -> NameTemplate.parse(scheme, purpose)).getBaseMessage();
  }
}

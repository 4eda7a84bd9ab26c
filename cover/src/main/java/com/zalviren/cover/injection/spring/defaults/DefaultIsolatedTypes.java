package com.zalviren.cover.injection.spring.defaults;

import com.zalviren.fuzztest.shared.proxy.IsolatedTypes;

import java.lang.annotation.Annotation;
import java.util.Optional;

/**
 * The isolated types used when the user's project has no Spring that the isolation jar can link
 * against: the Spring types fail to link and the optional ones are absent.
 */
public final class DefaultIsolatedTypes implements IsolatedTypes {

  private static LinkageError absent() {
    return new NoClassDefFoundError("org/springframework");
  }

  @Override
  public Class<?> MockMvc() {
    throw absent();
  }

  @Override
  public Class<?> MockMvcBuilders() {
    throw absent();
  }

  @Override
  public Class<?> StandaloneMockMvcBuilder() {
    throw absent();
  }

  @Override
  public Class<?> HttpStatus() {
    throw absent();
  }

  @Override
  public Class<?> MockHttpServletResponse() {
    throw absent();
  }

  @Override
  public Class<?> MvcResult() {
    throw absent();
  }

  @Override
  public Class<?> ResultActions() {
    throw absent();
  }

  @Override
  public Class<?> MockHttpServletRequestBuilder() {
    throw absent();
  }

  @Override
  public Class<?> MockMultipartHttpServletRequestBuilder() {
    throw absent();
  }

  @Override
  public Class<?> MockPart() {
    throw absent();
  }

  @Override
  public Class<?> Part() {
    throw absent();
  }

  @Override
  public Class<?> MockMultipartFile() {
    throw absent();
  }

  @Override
  public Class<?> MockMvcRequestBuilders() {
    throw absent();
  }

  @Override
  public Class<?> ContentResultMatchers() {
    throw absent();
  }

  @Override
  public Class<?> MockMvcResultMatchers() {
    throw absent();
  }

  @Override
  public Class<?> ModelResultMatchers() {
    throw absent();
  }

  @Override
  public Class<?> ViewResultMatchers() {
    throw absent();
  }

  @Override
  public Class<?> StatusResultMatchers() {
    throw absent();
  }

  @Override
  public Class<?> CookieResultMatchers() {
    throw absent();
  }

  @Override
  public Class<?> Model() {
    throw absent();
  }

  @Override
  public Class<?> ModelMap() {
    throw absent();
  }

  @Override
  public Class<?> BindingResult() {
    throw absent();
  }

  @Override
  public Class<? extends Annotation> PathVariable() {
    throw absent();
  }

  @Override
  public Class<?> MultiValueMap() {
    throw absent();
  }

  @Override
  public Class<?> Repository() {
    throw absent();
  }

  @Override
  public Class<? extends Annotation> Transactional() {
    throw absent();
  }

  @Override
  public Class<? extends Annotation> Query() {
    throw absent();
  }

  @Override
  public Class<? extends Annotation> SpringBootConfiguration() {
    throw absent();
  }

  @Override
  public Class<? extends Annotation> SpringBootApplication() {
    throw absent();
  }

  @Override
  public Class<? extends Annotation> ModelAttribute() {
    throw absent();
  }

  @Override
  public Class<? extends Annotation> Configuration() {
    throw absent();
  }

  @Override
  public Optional<Class<? extends Annotation>> Entity() {
    return Optional.empty();
  }

  @Override
  public Optional<Class<? extends Annotation>> Document() {
    return Optional.empty();
  }

  @Override
  public Optional<Class<? extends Annotation>> Embeddable() {
    return Optional.empty();
  }

  @Override
  public Optional<Class<? extends Annotation>> MappedSuperclass() {
    return Optional.empty();
  }

  @Override
  public Optional<Class<? extends Annotation>> GeneratedValue() {
    return Optional.empty();
  }

  @Override
  public Class<?> getCookieClass() {
    throw absent();
  }

  @Override
  public Class<?> Matchers() {
    throw absent();
  }

  @Override
  public Class<?> RequestBuilder() {
    throw absent();
  }

  @Override
  public Class<?> KeyHolder() {
    throw absent();
  }

  @Override
  public Class<?> PlatformTransactionManager() {
    throw absent();
  }

  @Override
  public Class<?> TransactionDefinition() {
    throw absent();
  }

  @Override
  public Class<?> TransactionStatus() {
    throw absent();
  }

  @Override
  public Optional<Class<?>> MethodValidationPostProcessor() {
    return Optional.empty();
  }

  @Override
  public Optional<Class<? extends Annotation>> Validated() {
    return Optional.empty();
  }

  @Override
  public Class<?> BeanCreationException() {
    throw absent();
  }

  @Override
  public Class<?> BeanInstantiationException() {
    throw absent();
  }

  @Override
  public Class<?> InitializingBean() {
    throw absent();
  }
}

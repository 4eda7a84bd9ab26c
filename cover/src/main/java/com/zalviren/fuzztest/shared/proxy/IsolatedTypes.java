/*
 * Each method returns a Class object for one Spring, web-test, data or validation type. Code
 * written against this interface therefore names none of those types itself and reaches them only
 * through whatever implementation is supplied.
 */
package com.zalviren.fuzztest.shared.proxy;

import java.lang.annotation.Annotation;
import java.util.Optional;

/**
 * Interface to contain a reference to the types that need to be
 * loaded in the class loader that provides the Spring dependencies.
 */
public interface IsolatedTypes {

  /**
   * The throws LinkageError clauses document an unchecked error, so the compiler does not make
   * callers catch it; they must choose for themselves whether to handle a failed type link.
   */
  Class<?> MockMvc() throws LinkageError;

  Class<?> MockMvcBuilders() throws LinkageError;

  Class<?> StandaloneMockMvcBuilder() throws LinkageError;

  Class<?> HttpStatus() throws LinkageError;

  Class<?> MockHttpServletResponse() throws LinkageError;

  Class<?> MvcResult() throws LinkageError;

  Class<?> ResultActions() throws LinkageError;

  Class<?> MockHttpServletRequestBuilder() throws LinkageError;

  Class<?> MockMultipartHttpServletRequestBuilder() throws LinkageError;

  Class<?> MockPart() throws LinkageError;

  Class<?> Part() throws LinkageError;

  Class<?> MockMultipartFile() throws LinkageError;

  Class<?> MockMvcRequestBuilders() throws LinkageError;

  Class<?> ContentResultMatchers() throws LinkageError;

  Class<?> MockMvcResultMatchers() throws LinkageError;

  Class<?> ModelResultMatchers() throws LinkageError;

  Class<?> ViewResultMatchers() throws LinkageError;

  Class<?> StatusResultMatchers() throws LinkageError;

  Class<?> CookieResultMatchers() throws LinkageError;

  Class<?> Model() throws LinkageError;

  Class<?> ModelMap() throws LinkageError;

  Class<?> BindingResult() throws LinkageError;

  /**
   * Annotation-typed accessors let the result go straight into getAnnotation or
   * isAnnotationPresent without a cast.
   */
  Class<? extends Annotation> PathVariable() throws LinkageError;

  Class<?> MultiValueMap() throws LinkageError;

  Class<?> Repository() throws LinkageError;

  Class<? extends Annotation> Transactional() throws LinkageError;

  Class<? extends Annotation> Query() throws LinkageError;

  Class<? extends Annotation> SpringBootConfiguration() throws LinkageError;

  Class<? extends Annotation> SpringBootApplication() throws LinkageError;

  Class<? extends Annotation> ModelAttribute() throws LinkageError;

  Class<? extends Annotation> Configuration() throws LinkageError;

  /**
   * These accessors return Optional instead of declaring LinkageError, so callers must handle an
   * empty result rather than expect a class every time.
   */
  Optional<Class<? extends Annotation>> Entity();

  Optional<Class<? extends Annotation>> Document();

  Optional<Class<? extends Annotation>> Embeddable();

  Optional<Class<? extends Annotation>> MappedSuperclass();

  Optional<Class<? extends Annotation>> GeneratedValue();

  Class<?> getCookieClass() throws LinkageError;

  Class<?> Matchers() throws LinkageError;

  Class<?> RequestBuilder() throws LinkageError;

  Class<?> KeyHolder() throws LinkageError;

  /**
   * These declare no LinkageError, but LinkageError is unchecked, so a call can still throw it.
   */
  Class<?> PlatformTransactionManager();

  Class<?> TransactionDefinition();

  Class<?> TransactionStatus();

  Optional<Class<?>> MethodValidationPostProcessor();

  Optional<Class<? extends Annotation>> Validated();

  Class<?> BeanCreationException();

  /**
   * This is a method name, not a reference to this package's BeanInstantiationException class;
   * Java keeps method and type names in separate namespaces, so the two do not clash.
   */
  Class<?> BeanInstantiationException();

  Class<?> InitializingBean();
}

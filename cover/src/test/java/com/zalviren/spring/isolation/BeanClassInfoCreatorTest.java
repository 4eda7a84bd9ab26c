package com.zalviren.spring.isolation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalviren.fuzztest.shared.proxy.spring.BeanClassInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;

/** The bean classes of a Spring context's dependencies, as BeanClassInfoCreator reads them. */
class BeanClassInfoCreatorTest {

  interface Store<T> {}

  static class TextStore implements Store<String> {}

  static class Archive<T> {}

  static class Service {
    @Autowired @Qualifier("texts") Store<String> store;

    Service(@Qualifier("numbers") Archive<Integer> archive) {}
  }

  static class Reader {
    @Autowired Store<? extends Number> store;
  }

  static class Config {
    @Bean
    TextStore texts() {
      return new TextStore();
    }

    @Bean
    Archive<Integer> numbers() {
      return new Archive<>();
    }
  }

  @Test
  void readsTheDependenciesOfABeanWithTheirTypeArguments() {
    BeanClassInfo integerArchive =
        new BeanClassInfo(Archive.class, List.of(new BeanClassInfo(Integer.class)));
    BeanClassInfoCreator creator = new BeanClassInfoCreator();
    try (AnnotationConfigApplicationContext context =
        new AnnotationConfigApplicationContext(Config.class, Service.class)) {
      ConfigurableListableBeanFactory factory = context.getBeanFactory();
      Map<String, BeanClassInfo> dependencies = new HashMap<>();
      for (String name : factory.getDependenciesForBean(context.getBeanNamesForType(Service.class)[0])) {
        dependencies.put(name, creator.fromType(name, Service.class, factory.getType(name),
            ((RootBeanDefinition) factory.getMergedBeanDefinition(name)).getResolvableType()));
      }
      // A plain bean class stands as it is; a generic one takes its arguments from the definition.
      assertEquals(Map.of("texts", new BeanClassInfo(TextStore.class), "numbers", integerArchive),
          dependencies);
    }
    // Without the definition's type, the injection point that the name or qualifier selects
    // gives the arguments: a field, or the parameter of the only constructor.
    assertEquals(new BeanClassInfo(Store.class, List.of(new BeanClassInfo(String.class))),
        creator.fromType("texts", Service.class, Store.class, null));
    assertEquals(integerArchive, creator.fromType("numbers", Service.class, Archive.class, null));
  }

  @Test
  void readsAWildcardTypeArgumentAsItsBound() {
    assertEquals(new BeanClassInfo(Store.class, List.of(new BeanClassInfo(Number.class))),
        new BeanClassInfoCreator().fromType("store", Reader.class, Store.class, null));
  }
}

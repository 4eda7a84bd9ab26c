/*
 * Narrows a Spring test configuration to the autowired dependencies that some Spring verification
 * step refers to. Each step becomes a BeanDependency built from its type and bean name, and only
 * matching configured dependencies are kept.
 */
package com.zalviren.tir;

import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.cover.spring.BeanDependency;
import com.zalviren.cover.spring.SpringTestConfig;
import com.zalviren.tir.step.SpringVerificationStep;

import java.util.ArrayList;
import java.util.Set;
import java.util.stream.Collectors;

public final class TirMemberFilter {

    static SpringTestConfig filterMembers(SpringTestConfig config, ArrayList<SpringVerificationStep> springVerificationSteps) {
        Set<BeanDependency> beanDependencies = springVerificationSteps.stream()
            .map(
                step -> BeanDependency.create(step.getType(), step.getBeanName()))
            .collect(StreamCollectors.toSet());
        // Keeps the configured dependency order and matches by BeanDependency equality; a
        // dependency with no matching step is dropped, so an empty step list leaves no autowired
        // dependencies.
        return config.withAutowiredDependencies(config.getAutowiredDependencies().stream()
            .filter(beanDependencies::contains)
            .collect(Collectors.toList()));
    }
}

/*
 * Spring condition annotation that lets a bean or factory method be created only when a named
 * setting reads as true. At context refresh, the nested condition reads the annotation's key
 * attribute and looks that setting up in the environment.
 */
package com.elverel.core.spring;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.annotation.Conditional;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Makes the annotated bean only when the application setting named by {@link #key()} is true. An unset
 * setting counts as false.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
@Conditional(ConditionalOnAppConfiguration.OnAppConfigurationCondition.class)
public @interface ConditionalOnAppConfiguration {
    String key();

    class OnAppConfigurationCondition implements Condition {
        @Override
        public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
            // Reads the key attribute from the annotation on the class or method that is being
            // considered as a bean.
            final String key = (String) metadata.getAnnotationAttributes(ConditionalOnAppConfiguration.class.getName())
                .get("key");
            // The environment converts the value to Boolean; a setting that is not present falls
            // back to false, so the bean is skipped.
            return context.getEnvironment().getProperty(key, Boolean.class, false);
        }
    }
}

package de.jalvimex.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.annotation.Nonnull;
import javax.annotation.meta.TypeQualifierDefault;

/**
 * Return values of methods in the annotated scope are Nonnull unless they are annotated
 * otherwise.
 */
@Documented
@Nonnull
@TypeQualifierDefault({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface ReturnValuesAreNonnullByDefault {
}

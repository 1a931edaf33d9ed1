/*
 * Stand-in for the HR base layer: marks a type, method or constructor that coverage reports
 * leave out (the coverage tool skips annotations whose name contains "Generated").
 */
package kd.hr.hbp.business.util;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface ExcludeFromJacocoGeneratedReport {
}

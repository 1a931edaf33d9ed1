/* Stand-in for the host platform: marks a member of the public SDK surface. */
package kd.sdk.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface SdkPublic {

    String scriptName() default "";
}

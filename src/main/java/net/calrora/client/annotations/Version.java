package net.calrora.client.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation a used for marking of compiled file versions.
 * The annotation marks the class and full version is written with
 *  the help of all values of this annotation
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Version {

    String currentVersion() default "v.5.8.07.22";

    String app_name() default "Softphone";

    String app_domain() default ".softphone.example";
}

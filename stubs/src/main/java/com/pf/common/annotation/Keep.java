// Replaces the maker's common library (com.pf.common.annotation.Keep): marks classes created by reflection.
package com.pf.common.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface Keep {
}

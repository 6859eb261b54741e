// Replaces the maker's common library (com.pf.common.annotation.GsonModel): marks classes read and written by Gson.
package com.pf.common.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface GsonModel {
}

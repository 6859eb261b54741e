// Replaces the maker's common library (com.pf.common.annotation.ConsultationAnnotation): marks consultation-mode model classes kept for Gson.
package com.pf.common.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface ConsultationAnnotation {
}

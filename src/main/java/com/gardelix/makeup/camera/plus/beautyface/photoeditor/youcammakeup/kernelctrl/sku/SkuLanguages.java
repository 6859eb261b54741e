/*
 * Holds the languages a sku declares and reports whether another collection names a language
 * outside them; the public constructor starts with no known languages.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku;

import com.pf.common.annotation.ConsultationAnnotation;
import com.pf.common.utility.CollectionUtils;

import java.util.Collection;
import java.util.Collections;

/**
 * Known languages of a sku; tells whether another collection holds a language outside them.
 */
@ConsultationAnnotation
public final class SkuLanguages {

    private final Collection<String> languages;

    public SkuLanguages() {
        this.languages = Collections.emptyList();
    }

    SkuLanguages(Collection<String> languages) {
        this.languages = languages;
    }

    /**
     * Returns true at the first entry of others not in languages; for example, known [en, fr] with
     * others [en, de] gives true. If either side is empty the answer is false, so an instance with
     * no known languages never reports one.
     */
    boolean hasUnknownLanguage(Collection<String> others)
    {
        if (CollectionUtils.isEmpty(this.languages) || CollectionUtils.isEmpty(others))
            return false;

        for (String language : others) {
            if (!this.languages.contains(language)) {
                return  true;
            }
        }

        return false;
    }

    public Collection<String> getLanguages() {
        return languages;
    }
}

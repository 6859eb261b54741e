/*
 * Carries either a non-null value or a non-null error, never both, with each constructor checking
 * its argument through Checks.checkNotNull. get returns the value or rethrows the stored error
 * through ThrowableUtils.propagate, so callers test isPresent before calling get or getError.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku;

import androidx.annotation.NonNull;

import com.pf.common.checks.Checks;
import com.pf.common.utility.ThrowableUtils;

public final class Result<V> {
    private final V value;
    private final Throwable error;

    @SuppressWarnings("ConstantConditions")
    Result(@NonNull V v) {
        this.value = Checks.checkNotNull(v);
        this.error = null;
    }

    Result(@NonNull Throwable error) {
        this.error = Checks.checkNotNull(error);
        this.value = null;
    }

    public boolean isPresent() {
        return value != null;
    }

    /** Same as isPresent. */
    public boolean isSuccess() {
        return isPresent();
    }

    /** The value, or null when this holds an error. */
    public V getValue() {
        return value;
    }

    @NonNull
    public V get() {
        if (!isPresent()) {
            // A failed Result throws its own error here, where getValue would return null instead.
            throw ThrowableUtils.propagate(error);
        }
        return value;
    }

    @NonNull
    public Throwable getError() {
        if (error == null) {
            throw ThrowableUtils.propagate(new IllegalStateException("Result doesn't contains error! Check isPresent first!"));
        }
        return error;
    }
}

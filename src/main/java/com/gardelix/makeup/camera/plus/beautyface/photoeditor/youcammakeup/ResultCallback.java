/*
 * A deprecated three-way callback that carries a typed value for success, error or cancellation.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup;

@Deprecated
public interface ResultCallback<T_Result, T_Error, T_Cancel> {
    @Deprecated
    void onSuccess(T_Result result);

    @Deprecated
    void onError(T_Error error);

    @Deprecated
    void onCancel(T_Cancel cancel);
}

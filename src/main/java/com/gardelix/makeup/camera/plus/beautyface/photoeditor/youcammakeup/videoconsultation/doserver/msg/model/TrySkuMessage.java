/*
 * Requests trying one or more SKU makeups; the acknowledgement uses the CONTROL ack action,
 * returns the same info object and carries the given error code.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.doserver.msg.model;

import android.support.annotation.Nullable;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.doserver.msg.MessageHelper;

import java.util.List;

public class TrySkuMessage extends BaseMessage {
    /**
     * One makeup entry per feature type; TeachModeMessage reuses it, and for template modes its
     * skuItemGuid holds the pattern GUID.
     */
    @com.pf.common.annotation.ConsultationAnnotation
    public static class SkuMakeup {
        public String type;

        public String subPalette;

        public String subtype;

        public String skuGuid;

        public String skuItemGuid;

        @Nullable
        public String patternGuid;
    }

    /**
     * Groups the makeups with the currently selected type.
     */
    @com.pf.common.annotation.ConsultationAnnotation
    public static class TrySkuInfo {
        public String currentType;

        public List<SkuMakeup> makeups;
    }

    public TrySkuInfo info;

    @Override
    public BaseMessage createAck(int errCode) {
        final TrySkuMessage msg = new TrySkuMessage();
        msg.action = MessageHelper.Action.CONTROL.ack;
        msg.info = info;
        msg.errorCode = errCode;
        return msg;
    }
}

/*
 * Differs from SkincarePanel only in getButtonType, which asks for the add-to-cart button;
 * everything else is inherited.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel;

/**
 * The skin-care panel of a video consultation on the advisor's side, in teaching mode: the same
 * product view, with the consultation's add-to-cart button for the product.
 */
public class SkincareBaPanel extends SkincarePanel {
    @Override
    protected com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.clrtc.VideoConsultationPanelButtonUnit.Type getButtonType() {
        return com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.clrtc.VideoConsultationPanelButtonUnit.Type.ADD_TO_CART;
    }
}

/*
 * Carries the teach-mode exchange of a video consultation: a message names an action and holds
 * either a look GUID or a list of per-feature makeups, plus optional skin-care info. createAck
 * copies the current EffectManager state into a reply when the action is ENTER. apply pushes a
 * received message's look or makeups, and its skin-care product, back into EffectManager and
 * EditDataHolder. A look GUID takes precedence over makeups in both directions, so a reply carries
 * one or the other.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.doserver.msg.model;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.SkuTemplateUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.doserver.msg.MessageHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.EditDataHolder;
import com.pf.common.utility.CollectionUtils;
import com.pf.makeupcam.camera.EffectManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class TeachModeMessage extends BaseMessage {
    public String type;

    public String skuGuid;

    public String lookGuid;

    @Nullable
    private List<TrySkuMessage.SkuMakeup> makeups;

    public TrySkinCareMessage.SkinCareInfo skinCare;

    @Override
    public BaseMessage createAck(int errCode) {
        // Resolves the incoming action string to its enum, so the reply can use that action's ack
        // value.
        final MessageHelper.Action ack = MessageHelper.Action.fromValue(action);

        final TeachModeMessage message = new TeachModeMessage();
        message.action = ack.ack;
        message.type = type;
        message.skuGuid = skuGuid;
        // Defaults avoid nulls: an empty look GUID and an empty makeup list, which apply() treats
        // as nothing to change.
        message.lookGuid = "";
        message.makeups = Collections.emptyList();

        // Only a reply to ENTER reports the current state; other replies just echo type and
        // skuGuid.
        if (ack == MessageHelper.Action.ENTER) {
            final java.util.Collection<BeautyMode> modes = EffectManager.getInstance().getBeautyModes();

            final YMKPrimitiveData.LookPrimitive lookPrimitive = EffectManager.getInstance().getLook();
            // A non-empty look with a GUID wins; per-mode makeups are gathered only when no such
            // look is applied.
            if (lookPrimitive != YMKPrimitiveData.LookPrimitive.EMPTY && !TextUtils.isEmpty(lookPrimitive.getGuid())) {
                message.lookGuid = EffectManager.getInstance().getLookGuid();
            } else if(!modes.isEmpty()) {
                // Replaced with a mutable list because the default Collections.emptyList() rejects
                // add.
                message.makeups = new ArrayList<>();

                for (BeautyMode mode : modes) {
                    final String patternGuid = EffectManager.getInstance().getPatternGuid(mode);
                    String skuItemGuid = EffectManager.getInstance().getSkuItemGuid(mode);
                    // Template modes identify their item by the pattern GUID, so it takes the
                    // place of the SKU item GUID; apply() mirrors this by setting the pattern from
                    // skuItemGuid.
                    if (SkuTemplateUtils.isTemplateMode(mode)) {
                        skuItemGuid = patternGuid;
                    }

                    final String type = mode.getFeatureType().toString();

                    final SkuMetadata skuMetadata = EditDataHolder.getMetadata(mode);

                    // Modes with no item GUID or no edit metadata are left out of the reply.
                    if (!TextUtils.isEmpty(skuItemGuid) && skuMetadata != null) {
                        final TrySkuMessage.SkuMakeup makeup = new TrySkuMessage.SkuMakeup();
                        makeup.patternGuid = patternGuid;
                        makeup.type = type;
                        makeup.skuItemGuid = skuItemGuid;
                        makeup.subtype = skuMetadata.getSubtype();
                        makeup.skuGuid = skuMetadata.getSkuGuid();

                        message.makeups.add(makeup);
                    }
                }
            }
            // Skin care is reported whether or not a look or makeups were found, but only when a
            // product ID is set.
            final String proId = EffectManager.getInstance().getSkinCareProductId();
            final String brandId = EffectManager.getInstance().getSkinCareBrandId();

            if (!TextUtils.isEmpty(proId)) {
                final TrySkinCareMessage.SkinCareInfo info = new TrySkinCareMessage.SkinCareInfo();
                info.brandId = brandId;
                info.prodId = proId;
                message.skinCare = info;
            }
        }

        return message;
    }

    /**
     * Applies a received state: a look GUID clears all edit data and applies the look; otherwise a
     * non-empty makeup list clears edit data and enables and configures each listed mode.
     */
    public void apply() {
        if (!TextUtils.isEmpty(lookGuid)) {
            EditDataHolder.clearAll();
            EffectManager.getInstance().setLookGuid(lookGuid);
            EffectManager.getInstance().apply();
        } else if (!CollectionUtils.isEmpty(makeups)) {
            EditDataHolder.clearAll();

            for (TrySkuMessage.SkuMakeup makeup : makeups) {
                // Entries missing either GUID are skipped, since neither the metadata nor the item
                // could be set.
                if (TextUtils.isEmpty(makeup.skuGuid) || TextUtils.isEmpty(makeup.skuItemGuid)) {
                    continue;
                }

                final BeautyMode beautyMode = BeautyMode.valueOfDeepLinkType(makeup.type);

                EffectManager.getInstance().enableMode(beautyMode);

                // Metadata is looked up by SKU GUID and stored for the mode before its pattern is
                // set.
                final SkuMetadata skuMetadata = SkuManager2.getDefaultSkuManager().findSkuMetadata(makeup.skuGuid, true);
                EditDataHolder.setMetadata(beautyMode, skuMetadata);

                if (SkuTemplateUtils.isTemplateMode(beautyMode)) {
                    // template
                    EffectManager.getInstance().setPatternGuid(beautyMode, makeup.skuItemGuid);
                } else {
                    // Non-template modes need both the pattern and the SKU item set.
                    EffectManager.getInstance().setPatternGuid(beautyMode, makeup.patternGuid);
                    EffectManager.getInstance().setSkuItemGuid(beautyMode, makeup.skuItemGuid);
                }
            }
        }

        // Runs after a look or makeups in either branch, and is skipped without a product ID.
        if (skinCare != null && !TextUtils.isEmpty(skinCare.prodId)) {
            EffectManager.getInstance().setSkinCareProduct(skinCare.brandId, skinCare.prodId);
        }
    }
}

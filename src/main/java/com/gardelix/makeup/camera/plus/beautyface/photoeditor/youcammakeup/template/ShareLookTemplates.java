/*
 * Turns the makeup state held by a DataEditCenter into a flat list of effect primitives, then into
 * look-template rows, and also manages the share-look folder on disk. buildTemplateFromLook runs
 * buildEffects first and passes its list to buildTemplate. buildTemplate gives each effect fresh
 * GUIDs and pairs a LookEffect with its ColorEntry rows. The remaining static helpers derive paths
 * under the app files directory, write thumbnails, clear the folder, and pick a display number for
 * a new custom look from the KEY_SAVE_COUNT preference. That preference and the share-look folder
 * are the only state shared between calls.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.YmkDatabaseQuery;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.perfectcorp.utility.PathUtils;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.FileUtils2;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.ColorEntry;
import com.pf.ymk.template.LookEffect;
import com.pf.ymk.template.LookInfo;
import com.pf.ymk.template.TemplateConsts;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ShareLookTemplates {

    /**
     * Builds the effect shared by eye lines, eyelashes, lipstick and blush. Each color returned by
     * the item gets the item's intensity before it is collected. Settings stay at their defaults,
     * while the subtype and the palette id come from the item.
     */
    private static YMKPrimitiveData.Effect createTintEffect(BeautyMode effectId, DataEditCenter.DataEditor item) {
        List<YMKPrimitiveData.ColorPrimitive> colors = new ArrayList<>();
        for (YMKPrimitiveData.ColorPrimitive color : item.getColors()) {
            // The float intensity is truncated by the int cast, so 42.7 becomes 42.
            color.setIntensity((int) item.getIntensity());
            colors.add(color);
        }
        return new YMKPrimitiveData.Effect(effectId,
                item.getPatternId(),
                colors,
                new LookEffect.Settings.Builder().build(),
                item.getSubType(),
                new LookEffect.Attributes.Builder().setPaletteId(item.getPaletteId()).build()
        );
    }

    /**
     * Builds the effect shared by the accessories (eyewear, hair band, necklace, earrings, hat).
     * It carries no colors, so buildTemplate writes no ColorEntry rows for it. getPosition must
     * not return null, because its name is read unconditionally.
     */
    private static YMKPrimitiveData.Effect createPositionedEffect(BeautyMode effectId, DataEditCenter.EditCommandState item) {

        // The variant index stays 0 when the item has no variant.
        int variation = 0;
        if (item.getVariant() != null) {
            // The variant is resolved to an index within the pattern that PanelDataCenter returns
            // for this pattern id.
            variation = TemplateUtils.getVariantIndex(PanelDataCenter.getPattern(item.getPatternId()), item.getVariant());
        }

        YMKPrimitiveData.Effect.Position position = item.getPosition();
        return new YMKPrimitiveData.Effect(effectId, item.getPatternId(),
                Collections.emptyList(),
                new LookEffect.Settings.Builder().build(),
                null,
                new LookEffect.Attributes.Builder().setPaletteId(item.getPaletteId())
                        .setVariantIndex(variation)
                        .setPosition(position.name)
                        .build());

    }

    /**
     * Adds at most one entry per feature in the order of the blocks below, except face art,
     * mustache and hair dye, which can add several. buildTemplate turns this list order into each
     * template's order value. Features whose getter returns null are skipped, so an editor with
     * nothing applied yields an empty list.
     */
    public static List<YMKPrimitiveData.Effect> buildEffects(DataEditCenter dataEditCenter) {
        List<YMKPrimitiveData.Effect> effects = new ArrayList<>();

        //---- FaceArt ----
        if (dataEditCenter.getFaceArt() != null) {
            DataEditCenter.FaceArtItem item = dataEditCenter.getFaceArt();
            // Face art emits one effect per pattern GUID, each carrying the single color stored
            // for that pattern.
            for (String itemName : item.getPatternGuids()) {
                List<YMKPrimitiveData.ColorPrimitive> colors = new ArrayList<>();
                colors.add(item.getPatternColor(itemName));
                effects.add(new YMKPrimitiveData.Effect(BeautyMode.FACE_ART,
                        itemName,
                        colors,
                        new LookEffect.Settings.Builder().build(),
                        null,
                        new LookEffect.Attributes.Builder().build()
                ));
            }
        }

        //---- Mustache ----
        if (dataEditCenter.getMustache() != null) {
            DataEditCenter.FaceArtItem item = dataEditCenter.getMustache();
            // Mustache uses the same item type and per-pattern layout as face art, under its own
            // beauty mode.
            for (String itemName : item.getPatternGuids()) {
                List<YMKPrimitiveData.ColorPrimitive> colors = new ArrayList<>();
                colors.add(item.getPatternColor(itemName));
                effects.add(new YMKPrimitiveData.Effect(BeautyMode.MUSTACHE,
                        itemName,
                        colors,
                        new LookEffect.Settings.Builder().build(),
                        null,
                        new LookEffect.Attributes.Builder().build()
                ));
            }
        }

        //---- Wig ----
        if (dataEditCenter.getWig() != null) {
            DataEditCenter.WigItem item = dataEditCenter.getWig();
            String patternId = item.getPatternId();
            List<YMKPrimitiveData.ColorPrimitive> colors = new ArrayList<>();
            YMKPrimitiveData.ColorPrimitive color = item.getColor();
            // Wig intensity is stored inverted before truncation: an intensity of 30 becomes 70,
            // and 30.5 becomes 69.5 and then 69.
            color.setIntensity((int) (100F - item.getIntensity()));
            colors.add(color);
            effects.add(new YMKPrimitiveData.Effect(BeautyMode.WIG,
                    patternId,
                    colors,
                    new LookEffect.Settings.Builder().build(),
                    null,
                    new LookEffect.Attributes.Builder().setPaletteId(item.getPaletteId()).build()
            ));
        }

        //---- EyeShadow ----
        if (dataEditCenter.getEyeShadow() != null) {
            DataEditCenter.EyeShadowItem item = dataEditCenter.getEyeShadow();
            // This one color list object is passed to every shade entry's effect, so all
            // eye-shadow effects share it.
            final List<YMKPrimitiveData.ColorPrimitive> colors = item.getColors();
            for (DataEditCenter.EyeShadowItem.ShadeEntry entry : item.getEntries()) {
                String shade = entry.getPatternGuid();
                String colorStyle;
                // The palette is chosen in up to three steps. The entry's own palette is used if
                // PanelDataCenter knows it. Otherwise the database is queried by shade and color
                // count, and if that gives null it is queried again with no shade.
                if (PanelDataCenter.hasPalette(entry.getPaletteGuid())) {
                    colorStyle = entry.getPaletteGuid();
                } else {
                    // fall back to a palette looked up in the database
                    colorStyle = YmkDatabaseQuery.LipstickDao.queryPaletteId(YmkDatabase.readableDatabase(), shade, colors.size());
                }
                // Only a null result from the first database lookup reaches this retry. A known
                // palette from the entry never does.
                if (colorStyle == null) {
                    colorStyle = YmkDatabaseQuery.LipstickDao.queryPaletteId(YmkDatabase.readableDatabase(), null, colors.size());
                }
                effects.add(new YMKPrimitiveData.Effect(BeautyMode.EYE_SHADOW,
                        shade,
                        colors,
                        new LookEffect.Settings.Builder().build(),
                        null,
                        new LookEffect.Attributes.Builder()
                                .setPatternIndex(entry.getPosition())
                                .setColorIndex(entry.getColorIndex())
                                .setPaletteId(colorStyle)
                                .build()
                ));
            }
        }

        //---- EyeBrow ----
        if (dataEditCenter.getEyebrow() != null) {
            DataEditCenter.EyeBrowItem item = dataEditCenter.getEyebrow();
            String patternId = item.getPatternId();
            List<YMKPrimitiveData.ColorPrimitive> colors = new ArrayList<>();
            YMKPrimitiveData.ColorPrimitive color = item.getColor();
            // Eyebrow is the only feature whose settings carry a level and the seven shape values.
            color.setIntensity((int) item.getIntensity());
            colors.add(color);
            effects.add(new YMKPrimitiveData.Effect(BeautyMode.EYE_BROW,
                    patternId,
                    colors,
                    new LookEffect.Settings.Builder()
                            .setLevel(item.getLevel())
                            .setShape(item.getThickness(), item.getCurvature(), item.getDefinition(), item.getHeadPosition()
                                    , item.getTailPosition(), item.getUpperOffset(), item.getLowerOffset())
                            .build()
                    ,
                    item.getSubType(),
                    new LookEffect.Attributes.Builder().setPaletteId(item.getPaletteId()).build()
            ));
        }

        //---- EyeContact ----
        if (dataEditCenter.getEyeContact() != null) {
            DataEditCenter.EyeContactItem item = dataEditCenter.getEyeContact();
            String patternId = item.getPatternId();
            List<YMKPrimitiveData.ColorPrimitive> colors = new ArrayList<>();
            for (YMKPrimitiveData.ColorPrimitive color : item.getColors()) {
                // Each contact-lens color gets the item's truncated intensity, as in
                // createTintEffect.
                color.setIntensity((int) item.getIntensity());
                colors.add(color);
            }
            effects.add(new YMKPrimitiveData.Effect(BeautyMode.EYE_CONTACT,
                    patternId,
                    colors,
                    new LookEffect.Settings.Builder().setSize((int) item.getSize()).build(),
                    null,
                    new LookEffect.Attributes.Builder().setPaletteId(item.getPaletteId()).build()
            ));
        }

        //---- EyeLines ----
        if (dataEditCenter.getEyeLiner() != null) {
            effects.add(createTintEffect(BeautyMode.EYE_LINES, dataEditCenter.getEyeLiner()));
        }

        //---- EyeLashes ----
        if (dataEditCenter.getEyelashes() != null) {
            effects.add(createTintEffect(BeautyMode.EYE_LASHES, dataEditCenter.getEyelashes()));
        }

        //---- Lipstick ----
        if (dataEditCenter.getLipstick() != null) {
            effects.add(createTintEffect(BeautyMode.LIP_STICK, dataEditCenter.getLipstick()));
        }

        //---- Blush ----
        if (dataEditCenter.getBlush() != null) {
            effects.add(createTintEffect(BeautyMode.BLUSH, dataEditCenter.getBlush()));
        }

        //---- SkinToner ----
        if (dataEditCenter.getSkinToner() != null) {
            DataEditCenter.SkinTonerItem item = dataEditCenter.getSkinToner();
            String patternId = item.getPatternId();
            String subType = item.getSubType();
            List<YMKPrimitiveData.ColorPrimitive> colors = new ArrayList<>();
            for (YMKPrimitiveData.ColorPrimitive color : item.getColors()) {
                // Skin toner stamps intensity like the tint effects, and its attributes also
                // record the mode's xmlValue as style.
                color.setIntensity((int) item.getIntensity());
                colors.add(color);
            }
            effects.add(new YMKPrimitiveData.Effect(BeautyMode.SKIN_TONER,
                    patternId,
                    colors,
                    new LookEffect.Settings.Builder().build(),
                    subType,
                    new LookEffect.Attributes.Builder()
                            .setPaletteId(item.getPaletteId())
                            .setStyle(item.getMode().xmlValue)
                            .build()
            ));
        }

        //---- HairDye ----
        if (dataEditCenter.getHairDye() != null) {
            DataEditCenter.ColorItem item = dataEditCenter.getHairDye();
            List<YMKPrimitiveData.ColorPrimitive> colors = new ArrayList<>();
            List<YMKPrimitiveData.ColorPrimitive> originColors = item.getColors();
            if (!CollectionUtils.isEmpty(originColors)) {
                // When reversed, colors are collected from last to first. With three colors, i=0
                // reads index 2 and i=2 reads index 0.
                boolean reverse = item.isReversed();
                List<Integer> colorHues = item.getColorHues();
                List<Integer> colorSaturations = item.getColorSaturations();
                for (int i = 0; i < originColors.size(); i++) {
                    int index = reverse ? originColors.size() - 1 - i : i;
                    YMKPrimitiveData.ColorPrimitive color = originColors.get(index);
                    // Hue and saturation values are looked up by the original index, so each color
                    // keeps its own values after reversal. Colors beyond the end of a shorter list
                    // are left as they are.
                    if (!CollectionUtils.isEmpty(colorHues) && colorHues.size() > index) {
                        color.setIntensity(colorHues.get(index));
                    }
                    if (!CollectionUtils.isEmpty(colorSaturations) && colorSaturations.size() > index) {
                        color.setSaturation(colorSaturations.get(index));
                    }
                    colors.add(color);
                }
            }

            // With no palette id list, the single palette id is used instead, so at least one
            // hair-dye effect is emitted even when that id is null.
            List<String> presets = item.getPaletteIds();
            if (CollectionUtils.isEmpty(presets)) {
                presets = Collections.singletonList(item.getPaletteId());
            }

            // One HAIR_DYE effect is emitted per preset. All of them share the same colors list,
            // level and pattern, and differ only in palette id.
            for (String preset : presets) {
                LookEffect.Attributes.Builder hairDyePivot = new LookEffect.Attributes.Builder().setPaletteId(preset);

                String hsbc = item.getHsbc();
                if (!TextUtils.isEmpty(hsbc)) {
                    hairDyePivot.setHsbc(hsbc);
                }

                float exitFilterEffectStrength = item.getExitFilterStrength();
                // Any strength of -1 or lower is treated as unset and left out of the attributes.
                if (exitFilterEffectStrength > -1) {
                    hairDyePivot.setStrength(exitFilterEffectStrength);
                }
                String tex1 = item.getTextureName();
                // A texture name becomes the style only when it is one of
                // TemplateConsts.TEXTURE_NAMES, so unknown names are dropped.
                if (TemplateConsts.TEXTURE_NAMES.contains(tex1)) {
                    hairDyePivot.setStyle(tex1);
                }

                hairDyePivot.setColorIndex(0);
                String lipstickColor;
                // A pattern index of 0 is recorded only when a pattern id exists. Otherwise the
                // effect's pattern id is an empty string.
                if (!TextUtils.isEmpty(item.getPatternId())) {
                    lipstickColor = item.getPatternId();
                    hairDyePivot.setPatternIndex(0);
                } else {
                    lipstickColor = "";
                }

                effects.add(new YMKPrimitiveData.Effect(BeautyMode.HAIR_DYE,
                        lipstickColor,
                        colors,
                        new LookEffect.Settings.Builder().setLevel((int) item.getLevel()).build(),
                        "",
                        hairDyePivot.build()
                ));
            }
        }

        //---- DoubleEyelid ----
        if (dataEditCenter.getDoubleEyelid() != null) {
            DataEditCenter.DoubleEyelidItem item = dataEditCenter.getDoubleEyelid();
            String patternId = item.getPatternId();
            List<YMKPrimitiveData.ColorPrimitive> colors = new ArrayList<>();
            // Double eyelid passes the item's color through without setting an intensity.
            colors.add(item.getColor());
            effects.add(new YMKPrimitiveData.Effect(BeautyMode.DOUBLE_EYELID,
                    patternId,
                    colors,
                    new LookEffect.Settings.Builder().build(),
                    null,
                    new LookEffect.Attributes.Builder().build()
            ));
        }

        //---- EyeWear ----
        if (dataEditCenter.getEyeWear() != null) {
            effects.add(createPositionedEffect(BeautyMode.EYE_WEAR, dataEditCenter.getEyeWear()));
        }

        //---- HairBand ----
        if (dataEditCenter.getHairBand() != null) {
            effects.add(createPositionedEffect(BeautyMode.HAIR_BAND, dataEditCenter.getHairBand()));
        }

        //---- Necklace ----
        if (dataEditCenter.getNecklace() != null) {
            effects.add(createPositionedEffect(BeautyMode.NECKLACE, dataEditCenter.getNecklace()));
        }

        //---- Earrings ----
        if (dataEditCenter.getEarrings() != null) {
            effects.add(createPositionedEffect(BeautyMode.EARRINGS, dataEditCenter.getEarrings()));
        }

        //---- Hat ----
        if (dataEditCenter.getHat() != null) {
            effects.add(createPositionedEffect(BeautyMode.HAT, dataEditCenter.getHat()));
        }

        //---- FaceContour ----
        List<YMKPrimitiveData.ColorPrimitive> faceColors = new ArrayList<>();
        if (dataEditCenter.getFaceContour() != null) {
            int index = dataEditCenter.getFaceContour().getColorIndex();
            if (index >= 0 && index < dataEditCenter.getFaceContour().getColors().size()) {
                faceColors.add(dataEditCenter.getFaceContour().getColors().get(index));
            }
        }
        if (dataEditCenter.getFaceHighlight() != null) {
            int index = dataEditCenter.getFaceHighlight().getColorIndex();
            if (index >= 0 && index < dataEditCenter.getFaceHighlight().getColors().size()) {
                faceColors.add(dataEditCenter.getFaceHighlight().getColors().get(index));
            }
        }
        // The contour effect receives the combined list, so with both features set it carries two
        // colors, contour first.
        if (dataEditCenter.getFaceContour() != null) {
            DataEditCenter.PatternItem item = dataEditCenter.getFaceContour();
            effects.add(new YMKPrimitiveData.Effect(BeautyMode.FACE_CONTOUR,
                    item.getPatternId(),
                    faceColors,
                    new LookEffect.Settings.Builder().build(),
                    null,
                    new LookEffect.Attributes.Builder()
                            .setPatternIndex(item.getPatternIndex())
                            .setColorIndex(item.getColorIndex())
                            .setPaletteId(item.getPaletteId())
                            .setContourMode(item.getContourMode())
                            .build()
            ));
        }

        // The highlight is emitted as a second FACE_CONTOUR effect with its own pattern and
        // attributes, sharing the same faceColors list.
        if (dataEditCenter.getFaceHighlight() != null) {
            DataEditCenter.PatternItem item = dataEditCenter.getFaceHighlight();
            effects.add(new YMKPrimitiveData.Effect(BeautyMode.FACE_CONTOUR,
                    item.getPatternId(),
                    faceColors,
                    new LookEffect.Settings.Builder().build(),
                    null,
                    new LookEffect.Attributes.Builder()
                            .setPatternIndex(item.getPatternIndex())
                            .setColorIndex(item.getColorIndex())
                            .setPaletteId(item.getPaletteId())
                            .setContourMode(item.getContourMode())
                            .build()
            ));
        }

        return effects;
    }

    /**
     * Holds the output of buildTemplate: the templates in effect order, and the ColorEntry rows
     * for each template keyed by that template's effect GUID.
     */
    static class TemplateResult {
        List<LookEffect> templates;
        Map<String, List<ColorEntry>> entriesById;

        TemplateResult() {
            templates = new ArrayList<>();
            entriesById = new HashMap<>();
        }
    }

    /**
     * For each effect it creates a new effect GUID and item GUID. The effect's colors become
     * ColorEntry rows that all share the item GUID. The effect itself becomes a LookEffect whose
     * order is its position in the iteration, counting from "0". Settings and attributes are
     * stored as JSON strings, and the source type name is written into every color row.
     */
    static TemplateResult buildTemplate(String lookUuid,
                                        Iterable<YMKPrimitiveData.Effect> effects,
                                        YMKPrimitiveData.SourceType sourceType) {
        TemplateResult result = new TemplateResult();

        int pos = 0;

        for (YMKPrimitiveData.Effect effect : effects) {
            String effectId = TemplateUtils.createGuid();
            String itemId = TemplateUtils.createGuid();
            final String effectType = TemplateConsts.getEffectType(effect.getBeautyMode());
            // The entry list is registered before the color loop, so an effect with no colors,
            // such as an accessory, still maps to an empty list.
            result.entriesById.put(effectId, new ArrayList<>());
            for (YMKPrimitiveData.ColorPrimitive color : effect.getColors()) {
                // Gloss, shimmer, granularity, density, texture name and transparency are packed
                // into one JSON object, which is stored as a string in the color row.
                JSONObject colorObject = YMKPrimitiveData.ColorPrimitive.ColorJsonWriter.toJson(
                        color.getGloss(),
                        color.getShimmer(),
                        color.getGranularity(),
                        color.getDensity(),
                        YMKPrimitiveData.ColorPrimitive.ColorJsonWriter.toTextureName(color.getTextureType()),
                        color.getTransparency(),
                        "");
                List<ColorEntry> effectItems = result.entriesById.get(effectId);
                // The list was put under this key above, so this lookup finds it on every pass.
                if (effectItems != null) {
                    effectItems.add(
                            new ColorEntry(itemId,
                                    effectType,
                                    TemplateUtils.toRgbString(color.getColor()),
                                    String.valueOf(color.getIntensity()),
                                    sourceType.name(),
                                    colorObject.toString(),
                                    "",
                                    ""
                            ));
                }
            }
            result.templates.add(new LookEffect.Builder(effectId,
                    lookUuid,
                    effect.getPatternId(),
                    effectType)
                    .setItem(itemId, String.valueOf(effect.getItemValue()))
                    .setSettings(effect.getSettings().toJson().toString())
                    .setOrder(String.valueOf(pos))
                    .setAttributes(effect.getAttributes().toJson().toString())
                    .setSubType(effect.getSubType())
                    .build());
            // The position counts every effect, including those without colors, so order values
            // have no gaps.
            pos++;
        }
        return result;
    }

    static TemplateResult buildTemplateFromLook(final String lookName,
                                                final DataEditCenter dataEditCenter,
                                                YMKPrimitiveData.SourceType sourceType) {

        // The look name is passed on as the template's look uuid, and the effects are built fresh
        // from the editor state on each call.
        List<YMKPrimitiveData.Effect> effects = buildEffects(dataEditCenter);
        return buildTemplate(lookName, effects, sourceType);

    }

    public static String getShareLookDir() {
        // The path ends with a slash, so callers can append file names directly.
        return Globals.getInstance().getFilesDir() + "/shareLook/";
    }

    static String getLookFilePath(String uuid) {
        // Each saved look is one file named by its uuid with a .mklk extension, inside the
        // share-look folder.
        return new File(getShareLookDir(), uuid + ".mklk").getPath();
    }

    public static String getTempDirPath(String tempDirUUID) {
        // Each temp folder is a subfolder of share-look/temp named by the given uuid, with a
        // trailing separator.
        return getShareLookDir() + "temp" + File.separator + tempDirUUID + File.separator;
    }

    public static String saveThumbnail(String uuid, Bitmap bitmap) {

        // The thumbnail is written next to the look files as <uuid>_thumbnail.jpg.
        File saveFile = new File(new File(ShareLookTemplates.getShareLookDir()), uuid + "_thumbnail.jpg");
        // A write failure is rethrown as UncheckedIOException. In that case the recycle below
        // never runs.
        try { Bitmaps.Writer.JPEG.write(bitmap, saveFile); } catch (java.io.IOException e) { throw new java.io.UncheckedIOException(e); }
        // The bitmap is recycled after a successful write, so callers must not draw or reuse it
        // afterwards.
        bitmap.recycle();
        return saveFile.getAbsolutePath();
    }

    /** A downloaded user-made look is named like a newly saved one. */
    public static void onLookDownloaded(String guid) {
        // A downloaded look is numbered through the same path as a locally saved look, so it also
        // advances the shared counter.
        saveNewLook(guid);
    }

    public static void saveNewLook(String uuid) {

        // The counter starts at 1 when the preference has never been set.
        int saveCount = PreferenceHelper.getInt("KEY_SAVE_COUNT", 1);
        String shownNumber;
        List<String> existingNames = PanelDataCenter.getLookNames(YMKPrimitiveData.SourceType.CUSTOM);
        // Tries the counter's values in turn until one is not already a custom look name. With the
        // counter at 3 and looks "03" and "04" existing, it tries 03 and 04 and picks 05, leaving
        // the counter at 6.
        do {
            // Values below 10 get a leading zero so the first nine read as "01" to "09". Larger
            // values are used as they are, such as "12".
            shownNumber = (saveCount < 10 ? "0" + String.valueOf(saveCount) : String.valueOf(saveCount));
            // The increment runs after formatting, so the counter always ends one past the chosen
            // number, ready for the next save.
            saveCount += 1;
        } while (existingNames.contains(shownNumber));

        LookInfo look = new LookInfo();
        look.setName(shownNumber);
        // The look info is stored under the given uuid before the counter is saved.
        PanelDataCenter.setLookInfo(uuid, look.build());

        // The advanced counter is stored, so later saves start after the number just used.
        PreferenceHelper.setInt("KEY_SAVE_COUNT", saveCount);
    }

    public static void clearShareLooks() {
        File shareLookDir = new File(getShareLookDir());
        // The folder is deleted only when it exists, removing looks, thumbnails and temp folders
        // together.
        if (shareLookDir.exists()) {
            FileUtils2.delete(shareLookDir);
        }
        // The path is refreshed whether or not anything was deleted.
        PathUtils.refresh(shareLookDir.getAbsolutePath());
    }
}

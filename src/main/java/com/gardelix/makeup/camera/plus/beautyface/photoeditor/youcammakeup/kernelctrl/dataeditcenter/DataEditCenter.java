/*
 * Holds the whole edit state of one photo: one editor per makeup or accessory feature keyed by
 * beauty mode, face contour and highlight editors keyed by item sub-type, retouch strengths and
 * on/off switches, the hair dye setting, the applied look guid and a set of status flags. A center
 * is filled either through its many typed getters and setters or in bulk from a look: fromLook
 * copies a base center, names the look, replaces the retouch values with the look's saved ones,
 * then lays each look effect onto its feature through applyEffects. The getters and setters
 * without a mode argument act on the feature being edited, which is read from the stylist first
 * and from the status manager second. Editor and retouch setters raise the modified flag, while
 * look-guid and status-flag setters leave it alone. Copies go through the copy constructor, which
 * asks each editor for its own copy(), so the nested editor classes decide how deep a copy goes.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import android.text.TextUtils;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.Stylist;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The edit result of one photo: for each makeup feature the selected SKU, pattern, palette, colors
 * and intensity, plus the beautifier values (skin smoothing, eye enlarger...) and the applied look.
 * A copy made with {@link #DataEditCenter(DataEditCenter)} is independent of its source.
 */
public class DataEditCenter {

    /**
     * The nineteen makeup and accessory features a center can hold an editor for. Retouch modes
     * such as SKIN_SMOOTHER are not in it. The set is an unmodifiable view of an EnumSet, so it
     * iterates in enum declaration order and any attempt to change it throws
     * UnsupportedOperationException.
     */
    public static final Set<BeautyMode> EDIT_MODES = Collections.unmodifiableSet(EnumSet.of(
            BeautyMode.BLUSH, BeautyMode.FACE_CONTOUR, BeautyMode.FACE_ART, BeautyMode.MUSTACHE,
            BeautyMode.EYE_SHADOW, BeautyMode.EYE_LINES, BeautyMode.EYE_LASHES, BeautyMode.EYE_BROW,
            BeautyMode.EYE_CONTACT, BeautyMode.DOUBLE_EYELID, BeautyMode.LIP_STICK, BeautyMode.SKIN_TONER,
            BeautyMode.HAIR_DYE, BeautyMode.WIG, BeautyMode.EYE_WEAR, BeautyMode.HAIR_BAND,
            BeautyMode.NECKLACE, BeautyMode.EARRINGS, BeautyMode.HAT));

    /**
     * The ten features that hasTopBar answers true for and that a quick-launch copy keeps.
     * FACE_ART, MUSTACHE, WIG, DOUBLE_EYELID and the five accessories are outside it, so
     * copyForQuickLaunch drops their editors.
     */
    private static final Set<BeautyMode> TOP_BAR_MODES = Collections.unmodifiableSet(EnumSet.of(
            BeautyMode.BLUSH, BeautyMode.FACE_CONTOUR, BeautyMode.EYE_SHADOW, BeautyMode.EYE_LINES,
            BeautyMode.EYE_LASHES, BeautyMode.EYE_BROW, BeautyMode.EYE_CONTACT, BeautyMode.LIP_STICK,
            BeautyMode.SKIN_TONER, BeautyMode.HAIR_DYE));

    /**
     * One editor per beauty mode. No value is ever null: setEditor removes the key instead, and
     * the other writers (the copy constructor, applyLook, getPreviewSetting) store copies of
     * non-null editors. Being an EnumMap, it iterates in enum order, which is the order
     * getBeautyModes and the SKU id lists come out in.
     */
    private final Map<BeautyMode, DataEditor> editors = new EnumMap<>(BeautyMode.class);
    /**
     * Contour and highlight editors, keyed by item sub-type so both can be held at once. hasMode,
     * getBeautyModes, isEmpty and the SKU id lists read only the editors map, so nothing stored
     * here shows up in them.
     */
    private final Map<ItemSubType, DataEditor> subTypeEditors = new EnumMap<>(ItemSubType.class);
    /**
     * Retouch strengths by mode. A key holding 0 still makes isEmpty false, because isEmpty only
     * checks whether the map has entries; strength() reads a missing key as 0.
     */
    private final Map<BeautyMode, Integer> strengths = new EnumMap<>(BeautyMode.class);
    /**
     * On/off retouches such as red-eye and blemish removal. A value may be null, since the switch
     * setters accept a null Boolean; every reader compares with Boolean.TRUE, so null counts as
     * off.
     */
    private final Map<BeautyMode, Boolean> switches = new EnumMap<>(BeautyMode.class);
    private HairDyeSetting hairDyeSetting;
    /**
     * Owned by this center: setHairDyeSkuSet copies its argument and getHairDyeSkuSet hands out a
     * fresh GuidList, so no caller holds this list.
     */
    private List<String> hairDyeSkuSet = new ArrayList<>();
    /**
     * Never null: every setter maps null to the empty string, and hasLook and isEmpty test it with
     * TextUtils.isEmpty. The session id, session tag, edit info and pattern entry all return this
     * same guid.
     */
    private String lookGuid = "";
    private String savedLookGuid = "";
    private String faceReshapeId = "";
    private float sharpenIntensity;
    private boolean lookSaved;
    /**
     * modified is raised by the editor and retouch setters and by accessory getters that rewrap an
     * editor; dirty, editable and saveToLook change only through their own setters and are carried
     * over by the copy constructor.
     */
    private boolean modified;
    private boolean dirty;
    private boolean editable = true;
    private boolean saveToLook;
    private com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKSaveEvent saveEvent;

    public DataEditCenter() {
    }

    /**
     * Builds an independent copy. Each editor is duplicated through its own copy(), so an editor
     * class that overrides copy() keeps its type in the copy, while one that does not comes back
     * as a plain DataEditor. A null source leaves a center with all defaults.
     */
    public DataEditCenter(DataEditCenter other) {
        if (other == null) {
            return;
        }
        // The null checks in these two loops never fire for maps filled through setEditor, but
        // they keep a null value from throwing here.
        for (Map.Entry<BeautyMode, DataEditor> e : other.editors.entrySet()) {
            editors.put(e.getKey(), e.getValue() != null ? e.getValue().copy() : null);
        }
        for (Map.Entry<ItemSubType, DataEditor> e : other.subTypeEditors.entrySet()) {
            subTypeEditors.put(e.getKey(), e.getValue() != null ? e.getValue().copy() : null);
        }
        // Integer and Boolean values are immutable, so copying the entries is enough to keep the
        // two maps apart.
        strengths.putAll(other.strengths);
        switches.putAll(other.switches);
        // A new HairDyeSetting copies its lists; its SKU metadata object stays shared with the
        // source.
        hairDyeSetting = other.hairDyeSetting != null ? new HairDyeSetting(other.hairDyeSetting) : null;
        hairDyeSkuSet = new ArrayList<>(other.hairDyeSkuSet);
        lookGuid = other.lookGuid;
        savedLookGuid = other.savedLookGuid;
        faceReshapeId = other.faceReshapeId;
        sharpenIntensity = other.sharpenIntensity;
        lookSaved = other.lookSaved;
        modified = other.modified;
        dirty = other.dirty;
        editable = other.editable;
        saveToLook = other.saveToLook;
        // These fields are declared further down, but instance field initializers run before any
        // constructor body, so lookIntensity already holds -1 here and this line overwrites it
        // with the source's value.
        lookIntensity = other.lookIntensity;
        editing = other.editing;
        quickLaunchLook = other.quickLaunchLook;
        skinWhitening = other.skinWhitening;
        beautifyMode = other.beautifyMode;
    }

    /**
     * An edit result that only names the look to apply.
     */
    public static DataEditCenter fromLook(String lookGuid, DataEditCenter base) {
        // With a base, the result is a full copy of it (editors, retouch values, flags) and only
        // the look guid differs; without one, everything else is at its defaults. A null guid is
        // stored as the empty string, so hasLook() is then false.
        DataEditCenter center = base != null ? new DataEditCenter(base) : new DataEditCenter();
        center.setLookGuid(lookGuid);
        return center;
    }

    /**
     * The steps run in a fixed order. First the base is copied and the look named; then the look's
     * saved retouch values replace, not merge with, the base's strengths and switches; last the
     * look's effects overwrite the base's editors for the same features, leaving the base's other
     * features in place. With a null look the result is a copy of the base with an empty look
     * guid.
     */
    public static DataEditCenter fromLook(YMKPrimitiveData.LookPrimitive look, DataEditCenter base) {
        DataEditCenter center = fromLook(look != null ? look.getGuid() : null, base);
        // A look the user saved brings back the retouch values it was saved with.
        org.json.JSONObject retouch = look != null
                ? com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter.getLookRetouchValues(look.getGuid()) : null;
        if (retouch != null) {
            center.setRetouchValues(retouch);
        }
        // The look's own makeup goes on over the base: each effect on its feature.
        if (look != null) {
            center.applyEffects(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter.getEffects(look));
        }
        return center;
    }

    /** Puts each effect (pattern, palette and colours) on its feature, a face contour part by its sub-type. */
    public void applyEffects(List<YMKPrimitiveData.Effect> effects) {
        // Every editor here is built with the shared no-SKU metadata and no SKU guid. A null
        // effect list throws NullPointerException. Effects for the same feature replace one
        // another through setEditor, so the last one in the list wins.
        SkuMetadata none = com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager2.NO_SKU_METADATA;
        for (YMKPrimitiveData.Effect effect : effects) {
            BeautyMode mode = effect.getBeautyMode();
            List<YMKPrimitiveData.ColorPrimitive> colors = effect.getColors();
            // The effect's intensity is the intensity of its first color. Colors with intensities
            // 60 and 40 give 60; an effect without colors gives 0.
            int intensity = colors.isEmpty() ? 0 : colors.get(0).getIntensity();
            // A plain editor with pattern, palette, colors and intensity. Several branches below
            // wrap or copy it, and the default branch stores it as it is.
            DataEditor base = new DataEditor(none, effect.getPatternId(), effect.getPaletteId(), null, colors, intensity);
            ItemSubType part = ItemSubType.fromName(mode, effect.getSubType());
            // Contour and highlight go into the sub-type map and skip the switch, so an effect for
            // either never lands under FACE_CONTOUR in editors and hasMode(FACE_CONTOUR) stays
            // false for it. Any other face-contour sub-type falls through to the default branch.
            // The pattern item gets intensity 0, pattern index 0, an empty style and color indexes
            // 0 whatever the effect says.
            if (mode == BeautyMode.FACE_CONTOUR && (part == ItemSubType.CONTOUR || part == ItemSubType.HIGHLIGHT)) {
                setEditor(part, new PatternItem(none, effect.getPatternId(), effect.getPaletteId(), colors, 0, null, 0, 0));
                continue;
            }
            DataEditor editor;
            switch (mode) {
                case FACE_ART:
                case MUSTACHE:
                    // Face art and mustache get only pattern and colors: addPatternGuid puts the
                    // one pattern both in the stacked list and in the pattern guid, while palette
                    // and intensity stay unset.
                    FaceArtItem art = new FaceArtItem();
                    art.addPatternGuid(effect.getPatternId());
                    art.setColors(colors);
                    editor = art;
                    break;
                case EYE_SHADOW:
                    // One shade per color, with color index and position both set to the color's
                    // place: three colors give shades (0, 0), (1, 1) and (2, 2), each holding the
                    // full color list. No colors give no shades, and the item is then empty only
                    // when the effect has no pattern and no palette either.
                    List<EyeShadowItem.ShadeEntry> entries = new ArrayList<>();
                    for (int i = 0; i < colors.size(); i++) {
                        entries.add(new EyeShadowItem.ShadeEntry(effect.getPatternId(), effect.getPaletteId(), i, i, colors));
                    }
                    editor = new EyeShadowItem(base, entries);
                    break;
                case EYE_BROW:
                    // The eyebrow constructor takes no colors (null becomes an empty list), so
                    // setColors fills them in after construction; its position is null.
                    editor = new EyeBrowItem(none, effect.getPatternId(), effect.getPaletteId(), null, intensity, null);
                    editor.setColors(colors);
                    break;
                case EYE_CONTACT:
                    // Contact lenses take colors and intensity straight in; their size starts at
                    // 0.
                    editor = new EyeContactItem(none, effect.getPatternId(), effect.getPaletteId(), colors, intensity, null);
                    break;
                case SKIN_TONER:
                    // Foundation has no pattern, so its pattern guid is empty. The intensity mode
                    // is null, which getMode reads as NORMAL while getIntensityMode returns the
                    // null itself.
                    editor = new SkinTonerItem(none, effect.getPaletteId(), null, intensity, null);
                    editor.setColors(colors);
                    break;
                case HAIR_DYE:
                    // Built without a hair dye setting, so the shine intensity is 0 and the
                    // palette id list stays empty; base fields come from the plain editor.
                    editor = new HairDyeItem(base, null);
                    break;
                case WIG:
                    editor = new WigItem(base);
                    break;
                case DOUBLE_EYELID:
                    editor = new DoubleEyelidItem(base);
                    break;
                case HAIR_BAND:
                    // Hair band and necklace commands keep only the pattern: palette, colors and
                    // the effect's intensity are dropped, the intensity is fixed at 100 and the
                    // single flag is false.
                    editor = new HairBandEditCommand(none, effect.getPatternId(), null, false);
                    break;
                case NECKLACE:
                    editor = new NecklaceEditCommand(none, effect.getPatternId(), null, false);
                    break;
                case EYE_WEAR:
                case EARRINGS:
                case HAT:
                    // Eyewear, earrings and hats become command states copied from the plain
                    // editor, keeping pattern, palette, colors and intensity, with no variant and
                    // position NONE.
                    editor = new EditCommandState(base);
                    break;
                default:
                    editor = base;
                    break;
            }
            // setEditor replaces any editor already stored for the feature and raises modified.
            setEditor(mode, editor);
        }
    }

    /** Names the look on this result, on top of the base's settings when one is given. */
    public void applyLook(YMKPrimitiveData.LookPrimitive look, DataEditCenter base) {
        // Only the base's editors are taken, as copies, and they replace this center's editors for
        // the same features; the base's retouch values, sub-type editors and flags are not.
        // Neither step raises modified, because editors.putAll goes around setEditor and
        // setLookGuid leaves the flag alone.
        if (base != null) {
            editors.putAll(base.copy().editors);
        }
        setLookGuid(look != null ? look.getGuid() : null);
    }

    /**
     * True when the editor holds a chosen SKU, pattern or palette.
     */
    public static boolean isApplied(DataEditor editor) {
        // Goes by isEmpty, so a subclass override counts: an eye shadow with shades but no
        // pattern, palette or SKU guid is applied. Only the raw SKU guid field is checked, so an
        // editor whose SKU comes only from its metadata, with no pattern or palette, counts as not
        // applied.
        return editor != null && !editor.isEmpty();
    }

    /** A hair dye setting is applied when one of its colours has an intensity. */
    public static boolean isApplied(HairDyeSetting setting) {
        if (setting == null) {
            return false;
        }
        // Null intensities are skipped. Intensities [0, null, 30] give true; an empty list or [0,
        // 0] give false.
        for (Integer intensity : setting.getIntensities()) {
            if (intensity != null && intensity > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the editor stored under SKIN_SMOOTHER, which is separate from the SKIN_SMOOTHER
     * strength that getSkinSmoothIntensity reads.
     */
    public DataEditor getSkinSmoothSetting() { return getEditor(BeautyMode.SKIN_SMOOTHER); }

    public static boolean hasTopBar(BeautyMode mode) {
        // A null mode answers false instead of reaching the set.
        return mode != null && TOP_BAR_MODES.contains(mode);
    }

    public DataEditCenter copy() {
        return new DataEditCenter(this);
    }

    /**
     * A copy keeping only the features a quick-launch (consultation) look may carry.
     */
    public DataEditCenter copyForQuickLaunch() {
        // The filter runs on the copy's own editor keys, so this center is untouched. Only the
        // editor map is narrowed: contour and highlight sub-type editors, retouch values, the look
        // guid and the flags are carried over as they are. The key list is computed from this
        // center, whose editor keys are the same as the copy's at that point.
        DataEditCenter copy = new DataEditCenter(this);
        copy.editors.keySet().retainAll(getQuickLaunchBeautyModes());
        return copy;
    }

    public List<BeautyMode> getQuickLaunchBeautyModes() {
        // Lists every top-bar feature that has an editor, applied or not, in enum order; unlike
        // getBeautyModes it never asks isApplied.
        List<BeautyMode> modes = new ArrayList<>();
        for (BeautyMode mode : editors.keySet()) {
            if (TOP_BAR_MODES.contains(mode)) {
                modes.add(mode);
            }
        }
        return modes;
    }

    // --- the feature being edited (the stylist's beauty mode; before a panel's first apply, the panel's own) ---

    private static BeautyMode currentMode() {
        // The stylist's mode wins whenever it is set. Only UNDEFINED there falls back to the
        // status manager's mode, which may itself be UNDEFINED, and the lookups and setters then
        // use that key.
        final BeautyMode mode = Stylist.getBeautyMode();
        return mode != BeautyMode.UNDEFINED ? mode : StatusManager.getInstance().getBeautyMode();
    }

    @SuppressWarnings("unchecked")
    private <T extends DataEditor> T current() {
        // The cast is unchecked: the stored editor is handed back as whatever type the caller
        // expects, and a mismatch shows as ClassCastException where the result is used as that
        // type, e.g. getCurrentItem when the current feature holds a plain DataEditor. A feature
        // without an editor gives null.
        return (T) editors.get(currentMode());
    }

    private void setCurrent(DataEditor editor) {
        // Passing null removes the current feature's editor.
        setEditor(currentMode(), editor);
    }

    /** The edit as it stands now: the settings of every feature held by this center. */
    public DataEditCenter getCurrentState() { return this; }
    /**
     * These aliases all read or write the one editor of the current feature. None of the getters
     * copies it, so a caller that changes the returned editor changes this center directly, and
     * modified stays as it was.
     */
    public DataEditor getEditor() { return current(); }
    public DataEditor getDataEditor() { return current(); }
    public void setDataEditor(DataEditor editor) { setCurrent(editor); }
    public void setEditor(DataEditor editor) { setCurrent(editor); }
    public Setting getSetting() { return current(); }
    public void setSetting(Setting setting) { setCurrent(setting); }
    public ColorState getState() { return current(); }
    public void setState(ColorState state) { setCurrent(state); }
    public ColorItem getColorItem() { return current(); }
    public void setColorItem(ColorItem item) { setCurrent(item); }
    public EditState getEditState() { return current(); }
    /** The SKU guid of the current feature's editor; empty without one. */
    public String getSkuGuid() {
        // The editor's own SKU guid falls back to its metadata's guid, so this can be non-empty
        // even when no guid was set.
        DataEditor editor = current();
        return editor != null ? editor.getSkuGuid() : "";
    }
    public Setting getSkuSetting() { return current(); }
    /** The editor of the current feature, as the edit session a save is made for. */
    public DataEditor getMakeupState() { return current(); }
    public DataEditor getSessionInfo() { return current(); }
    /**
     * The session id, like the session tag below, is the look guid, so it is empty while no look
     * is named.
     */
    public String getSessionId() { return lookGuid; }
    /** The look guid this edit session started from. */
    public String getSessionTag() { return lookGuid; }
    public DataEditCenter getCurrentMakeup() { return this; }
    public com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.face.FaceDataUnit.SessionType getSessionType() {
        // Asks the rendering helper for the session type, not this center's own state.
        return com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.VenusHelper.getSessionType();
    }
    public DataEditor getStyleConfig() { return current(); }
    public void setEditState(EditState state) { setCurrent(state); }
    public EyeShadowItem getCurrentItem() { return current(); }
    public void setCurrentItem(EyeShadowItem item) { setCurrent(item); }
    public MakeupData getMakeupData() { return current(); }
    public void setMakeupData(MakeupData data) { setCurrent(data); }
    public EditData getEditData() { return current(); }
    public void setEditData(EditData data) { setCurrent(data); }
    /**
     * Unlike the aliases above, these two always use LIP_STICK whatever feature is current. The
     * getter's cast is unchecked, so a lipstick editor of another class throws ClassCastException
     * where the result is used.
     */
    public LipstickEditData getLipstickEditData() { return get(BeautyMode.LIP_STICK); }
    public void setLipstickEditData(LipstickEditData data) { setEditor(BeautyMode.LIP_STICK, data); }

    // --- editors by mode ---

    public DataEditor getEditor(BeautyMode mode) {
        // Returns the stored editor itself, or null when the feature has none.
        return editors.get(mode);
    }

    public void setEditor(BeautyMode mode, DataEditor editor) {
        // Null removes the feature instead of storing null, which keeps the editor map free of
        // null values. modified is raised either way, even when nothing was stored before.
        if (editor == null) {
            editors.remove(mode);
        } else {
            editors.put(mode, editor);
        }
        modified = true;
    }

    /** Takes the skin smoother and/or double eyelid setting of the source (copies). */
    public void copySpecificSetting(DataEditCenter source, boolean skinSmoother, boolean doubleEyelid) {
        // A feature the source lacks is removed here too, so for each requested feature this
        // center ends up matching the source. The editors are copies, so later edits on either
        // center do not reach the other's editor objects. A null source throws
        // NullPointerException as soon as either flag is true.
        if (skinSmoother) {
            DataEditor editor = source.getEditor(BeautyMode.SKIN_SMOOTHER);
            setEditor(BeautyMode.SKIN_SMOOTHER, editor != null ? editor.copy() : null);
        }
        if (doubleEyelid) {
            DataEditor editor = source.getEditor(BeautyMode.DOUBLE_EYELID);
            setEditor(BeautyMode.DOUBLE_EYELID, editor != null ? editor.copy() : null);
        }
    }

    /**
     * Only contour and highlight are stored here in the shown code; any other sub-type gives null.
     */
    public DataEditor getEditor(ItemSubType subType) {
        return subTypeEditors.get(subType);
    }

    public void setEditor(ItemSubType subType, DataEditor editor) {
        // Same rule as the mode map: null removes the sub-type, and modified is raised either way.
        if (editor == null) {
            subTypeEditors.remove(subType);
        } else {
            subTypeEditors.put(subType, editor);
        }
        modified = true;
    }

    public boolean hasMode(BeautyMode mode) {
        // A feature counts only when its editor exists and is not empty, so a stored but cleared
        // editor reads as absent.
        return isApplied(editors.get(mode));
    }

    public boolean hasBeautyMode(BeautyMode mode) {
        return hasMode(mode);
    }

    public List<BeautyMode> getBeautyModes() {
        // Collects applied features in enum order; contour and highlight in the sub-type map are
        // never listed.
        List<BeautyMode> modes = new ArrayList<>();
        for (Map.Entry<BeautyMode, DataEditor> e : editors.entrySet()) {
            if (isApplied(e.getValue())) {
                modes.add(e.getKey());
            }
        }
        return modes;
    }

    // --- look-level values read by the pages and panels ---

    private static final Set<BeautyMode> ACCESSORY_MODES = Collections.unmodifiableSet(EnumSet.of(
            BeautyMode.EYE_WEAR, BeautyMode.HAIR_BAND, BeautyMode.NECKLACE, BeautyMode.EARRINGS, BeautyMode.HAT));

    /**
     * lookIntensity starts at -1 in a fresh center; the copy constructor overwrites it with the
     * source's value.
     */
    private int lookIntensity = -1;
    private boolean editing;
    private boolean quickLaunchLook;
    /**
     * Skin whitening and the beautify mode are plain fields outside the strengths map, so isEmpty,
     * getRetouchValues and hasBeautifyEffect never see them.
     */
    private int skinWhitening;
    private int beautifyMode;

    /** The strength the look is applied with; -1 when the look's own strength is used. */
    public int getIntensity() { return lookIntensity; }
    /**
     * Raises modified, unlike setEditing below.
     */
    public void setIntensity(int intensity) { this.lookIntensity = intensity; modified = true; }

    /** True while a panel is changing this result. */
    public boolean isEditing() { return editing; }
    /**
     * Editing is a status flag only; it leaves modified alone.
     */
    public void setEditing(boolean editing) { this.editing = editing; }

    /**
     * Writes the SKIN_SMOOTHER strength, so a value here makes isEmpty false and is saved with the
     * retouch values, unlike skin whitening.
     */
    public void setSkinSmoothing(int intensity) { setSkinSmoothIntensity(intensity); }
    public int getSkinWhitening() { return skinWhitening; }
    public void setSkinWhitening(int intensity) { this.skinWhitening = intensity; modified = true; }
    public int getBeautifyMode() { return beautifyMode; }
    public void setBeautifyMode(int mode) { this.beautifyMode = mode; modified = true; }

    /** A look a consultation (quick launch) handed over. */
    public boolean isQuickLaunchLook() { return quickLaunchLook; }
    public void setQuickLaunchLook(boolean quickLaunchLook) { this.quickLaunchLook = quickLaunchLook; }
    /**
     * Both answers come from the consultation unit's state, not from this center.
     */
    public boolean isQuickLaunchExpired() { return ConsultationModeUnit.isQuickLaunchExpired(); }
    public boolean isQrCodeReady() { return ConsultationModeUnit.isQrCodeReady(); }

    /** Nothing is applied: the photo as taken. */
    public boolean isOriginalLook() { return isEmpty(); }

    /** The retouch (beautifier) of the mode has a strength or is switched on. */
    public boolean hasRetouchEffect(BeautyMode mode) {
        // Needs a positive strength or a true switch. A strength of -20 counts as no effect here,
        // while hasBeautifyEffect(mode) treats it as an effect; a null switch is off.
        Integer strength = strengths.get(mode);
        return (strength != null && strength > 0) || Boolean.TRUE.equals(switches.get(mode));
    }

    /** The accessories of this result, drawn over the photo as a preview; null without any. */
    public DataEditCenter getPreviewSetting() {
        // Every accessory with an editor is copied, even an empty one, so the preview is non-null
        // as soon as any of the five accessory keys exists; wigs are not part of it. The copies
        // keep the preview apart from this center.
        DataEditCenter preview = new DataEditCenter();
        for (BeautyMode mode : ACCESSORY_MODES) {
            DataEditor editor = editors.get(mode);
            if (editor != null) {
                preview.editors.put(mode, editor.copy());
            }
        }
        return preview.editors.isEmpty() ? null : preview;
    }

    /** The numeric ids of the SKUs applied by the editors (those that have one). */
    public List<Long> getSkuIdValues() {
        List<Long> ids = new ArrayList<>();
        for (DataEditor editor : editors.values()) {
            // Editors without metadata or with a negative id are skipped. Contour and highlight in
            // the sub-type map are not looked at, and two features on the same SKU add its id
            // twice.
            if (editor != null && editor.getSkuMetadata() != null && editor.getSkuMetadata().getSkuIdValue() >= 0) {
                ids.add(editor.getSkuMetadata().getSkuIdValue());
            }
        }
        return ids;
    }

    public List<String> getSkuIds() {
        List<String> ids = new ArrayList<>();
        for (DataEditor editor : editors.values()) {
            // getSkuGuid falls back to the metadata's guid, so an editor with metadata alone still
            // adds a guid; duplicates are kept.
            if (editor != null && !TextUtils.isEmpty(editor.getSkuGuid())) {
                ids.add(editor.getSkuGuid());
            }
        }
        return ids;
    }

    public boolean isEmpty() {
        // All three must hold: no applied editor, no look guid, and no strength key at all. A
        // strength set to 0 already makes the center non-empty because the key exists; switches,
        // sub-type editors, the hair dye setting and skin whitening are not consulted.
        return getBeautyModes().isEmpty() && TextUtils.isEmpty(lookGuid) && strengths.isEmpty();
    }

    @SuppressWarnings("unchecked")
    /** The accessory editor of the mode as a command state; a plain editor stored there is copied into one. */
    private EditCommandState commandState(BeautyMode mode) {
        // An EditCommandState, including every accessory command, is returned as stored, and a
        // missing editor gives null without storing anything. Any other editor, such as the plain
        // DataEditor that copying an EditCommandState yields (it does not override copy()), is
        // wrapped in a new EditCommandState that replaces it in the map. That write raises
        // modified, and later calls return the same wrapper.
        DataEditor editor = getEditor(mode);
        if (editor == null || editor instanceof EditCommandState) {
            return (EditCommandState) editor;
        }
        EditCommandState state = new EditCommandState(editor);
        setEditor(mode, state);
        return state;
    }

    private <T extends DataEditor> T get(BeautyMode mode) {
        // Same unchecked cast as current(): the caller's declared type decides, and a mismatch
        // throws ClassCastException where the result is used.
        return (T) editors.get(mode);
    }

    public DataEditor getBlush() { return get(BeautyMode.BLUSH); }
    public DataEditor getBlushSetting() { return getBlush(); }
    /**
     * This cast is checked right here, so a contour sub-type editor of another class throws
     * ClassCastException on this call.
     */
    public PatternItem getFaceContour() { return (PatternItem) getEditor(ItemSubType.CONTOUR); }
    public PatternItem getContourItem() { return getFaceContour(); }
    public DataEditor getContourSetting() { return getFaceContour(); }
    /**
     * Contour and highlight go to the sub-type map; passing null removes the entry.
     */
    public void setContourItem(PatternItem item) { setEditor(ItemSubType.CONTOUR, item); }
    public PatternItem getFaceHighlight() { return (PatternItem) getEditor(ItemSubType.HIGHLIGHT); }
    public PatternItem getHighlightItem() { return getFaceHighlight(); }
    public void setHighlightItem(PatternItem item) { setEditor(ItemSubType.HIGHLIGHT, item); }
    public FaceArtItem getFaceArt() { return get(BeautyMode.FACE_ART); }
    public FaceArtItem getFaceArtItem() { return getFaceArt(); }
    public DataEditor getFaceArtSetting() { return getFaceArt(); }
    public FaceArtItem getMustache() { return get(BeautyMode.MUSTACHE); }
    public DataEditor getMustacheSetting() { return getMustache(); }
    public EyeShadowItem getEyeShadow() { return get(BeautyMode.EYE_SHADOW); }
    public EyeShadowItem getEyeShadowItem() { return getEyeShadow(); }
    public DataEditor getEyeShadowSetting() { return getEyeShadow(); }
    public DataEditor getEyeLiner() { return get(BeautyMode.EYE_LINES); }
    public DataEditor getEyeLines() { return getEyeLiner(); }
    public DataEditor getEyeLinerSetting() { return getEyeLiner(); }
    public DataEditor getEyeLashes() { return get(BeautyMode.EYE_LASHES); }
    public DataEditor getEyelashes() { return getEyeLashes(); }
    public DataEditor getEyelashesSetting() { return getEyeLashes(); }
    public EyeBrowItem getEyebrow() { return get(BeautyMode.EYE_BROW); }
    public EyeBrowItem getEyeBrow() { return getEyebrow(); }
    public EyeBrowItem getEyebrowEditor() { return getEyebrow(); }
    public DataEditor getEyebrowsSetting() { return getEyebrow(); }
    public EyeContactItem getEyeContact() { return get(BeautyMode.EYE_CONTACT); }
    public EyeContactItem getEyeContactEditor() { return getEyeContact(); }
    public DataEditor getEyeContactsSetting() { return getEyeContact(); }
    public DoubleEyelidItem getDoubleEyelid() { return get(BeautyMode.DOUBLE_EYELID); }
    public DataEditor getDoubleEyelidSetting() { return getDoubleEyelid(); }
    public DataEditor getLipstick() { return get(BeautyMode.LIP_STICK); }
    public DataEditor getLipStick() { return getLipstick(); }
    public DataEditor getLipstickEditor() { return getLipstick(); }
    public DataEditor getLipstickSetting() { return getLipstick(); }
    public SkinTonerItem getSkinToner() { return get(BeautyMode.SKIN_TONER); }
    public DataEditor getFoundationSetting() { return getSkinToner(); }
    public HairDyeItem getHairDye() { return get(BeautyMode.HAIR_DYE); }
    public HairDyeItem getHairDyeItem() { return getHairDye(); }
    public WigItem getWig() { return get(BeautyMode.WIG); }
    public WigItem getWigEditor() { return getWig(); }
    public DataEditor getWigSetting() { return getWig(); }
    /**
     * Each accessory getter may rewrap the stored editor (see commandState), so a getter call can
     * raise modified and change the stored object.
     */
    public EditCommandState getEyeWear() { return commandState(BeautyMode.EYE_WEAR); }
    public EditCommandState getEyeWearSetting() { return getEyeWear(); }
    public DataEditor getEyewearSetting() { return getEyeWear(); }
    public EditCommandState getHairBand() { return commandState(BeautyMode.HAIR_BAND); }
    public DataEditor getHairBandSetting() { return getHairBand(); }
    public DataEditor getHairbandSetting() { return getHairBand(); }
    public DataEditor getHeadbandSetting() { return getHairBand(); }
    public EditCommandState getNecklace() { return commandState(BeautyMode.NECKLACE); }
    public DataEditor getNecklaceSetting() { return getNecklace(); }
    public EditCommandState getEarrings() { return commandState(BeautyMode.EARRINGS); }
    public EditCommandState getEarringsSetting() { return getEarrings(); }
    public DataEditor getEarringSetting() { return getEarrings(); }
    public EditCommandState getHat() { return commandState(BeautyMode.HAT); }
    public EditCommandState getHatSetting() { return getHat(); }

    public void setBlush(DataEditor editor) { setEditor(BeautyMode.BLUSH, editor); }
    public void setEyeBrow(EyeBrowItem item) { setEditor(BeautyMode.EYE_BROW, item); }
    /**
     * A FaceContourItem is a PatternItem, so it goes to the CONTOUR sub-type and getFaceContour
     * reads it back without a cast failure.
     */
    public void setContour(FaceContourItem item) { setContourItem(item); }
    public void setHighlight(FaceContourItem item) { setHighlightItem(item); }
    public void setFaceArt(FaceArtItem item) { setEditor(BeautyMode.FACE_ART, item); }
    public void setFaceArtItem(FaceArtItem item) { setFaceArt(item); }
    public void setEyeShadow(EyeShadowItem item) { setEditor(BeautyMode.EYE_SHADOW, item); }
    public void setEyeLines(DataEditor editor) { setEditor(BeautyMode.EYE_LINES, editor); }
    public void setEyeLashes(DataEditor editor) { setEditor(BeautyMode.EYE_LASHES, editor); }
    public void setEyeContact(EyeContactItem item) { setEditor(BeautyMode.EYE_CONTACT, item); }
    public void setLipstick(LipstickDataEditor editor) { setEditor(BeautyMode.LIP_STICK, editor); }
    public void setSkinToner(SkinTonerItem item) { setEditor(BeautyMode.SKIN_TONER, item); }
    public void setHairDye(HairDyeItem item) { setEditor(BeautyMode.HAIR_DYE, item); }
    public void setWigSetting(MakeupSetting setting) { setEditor(BeautyMode.WIG, setting); }
    /**
     * Both eyewear setters store under EYE_WEAR; as accessory commands extend EditCommandState,
     * getEyeWear returns either one unwrapped.
     */
    public void setEyeWear(EyeWearEditCommand command) { setEditor(BeautyMode.EYE_WEAR, command); }
    public void setEyeWearSetting(EyeWearSetting setting) { setEditor(BeautyMode.EYE_WEAR, setting); }
    public void setHairBand(HairBandEditCommand command) { setEditor(BeautyMode.HAIR_BAND, command); }
    /**
     * The unchecked cast works on a copied center too, because HairBandEditCommand overrides
     * copy() and keeps its class.
     */
    public HairBandEditCommand getHairBandState() { return get(BeautyMode.HAIR_BAND); }
    public void setHairBandState(HairBandEditCommand command) { setHairBand(command); }
    public void setNecklace(NecklaceEditCommand command) { setEditor(BeautyMode.NECKLACE, command); }
    public NecklaceEditCommand getNecklaceState() { return get(BeautyMode.NECKLACE); }
    public void setNecklaceState(NecklaceEditCommand command) { setNecklace(command); }
    public void setEarrings(EarringsEditCommand command) { setEditor(BeautyMode.EARRINGS, command); }
    public void setEarringsSetting(EarringsSetting setting) { setEditor(BeautyMode.EARRINGS, setting); }
    public void setHat(HatEditCommand command) { setEditor(BeautyMode.HAT, command); }
    public void setHatSetting(HatSetting setting) { setEditor(BeautyMode.HAT, setting); }
    /**
     * Contour and highlight items are PatternItems, hence PaletteDataEditors, so these simply
     * widen the type.
     */
    public PaletteDataEditor getContourEditor() { return getFaceContour(); }
    public PaletteDataEditor getHighlightEditor() { return getFaceHighlight(); }

    // --- hair dye ---

    public HairDyeSetting getHairDyeSetting() {
        // Returns the stored setting itself, not a copy, so changes through it reach this center
        // without raising modified.
        return hairDyeSetting;
    }

    /** The effect setting of the edit: the hair dye setting (the only feature edited with primitive sets). */
    public Object getEffectSetting() {
        // May be null when no hair dye setting was set.
        return getHairDyeSetting();
    }

    public void setHairDyeSetting(HairDyeSetting setting) {
        // Stores the caller's object as it is and raises modified.
        this.hairDyeSetting = setting;
        modified = true;
    }

    public GuidList getHairDyeSkuSet() {
        // A fresh list each call, so changes to it never reach the stored SKU set.
        GuidList guids = new GuidList();
        guids.addAll(hairDyeSkuSet);
        return guids;
    }

    /** A list of SKU guids. */
    public static class GuidList extends ArrayList<String> {
        /**
         * Returns the list itself, so changes through it change this GuidList.
         */
        public List<String> getGuids() {
            return this;
        }
    }

    public void setHairDyeSkuSet(List<String> skuIds) {
        // Null gives an empty list. Unlike the other hair dye setter, this one does not raise
        // modified.
        this.hairDyeSkuSet = skuIds != null ? new ArrayList<>(skuIds) : new ArrayList<String>();
    }

    // --- beautifier values ---

    /** The retouch strengths and switches by mode name, as a saved look keeps them. */
    public org.json.JSONObject getRetouchValues() throws org.json.JSONException {
        // Keys are enum names. Strengths go in first and switches second, so a mode present in
        // both ends up with its Boolean value.
        org.json.JSONObject values = new org.json.JSONObject();
        for (Map.Entry<BeautyMode, Integer> e : strengths.entrySet()) {
            values.put(e.getKey().name(), e.getValue());
        }
        for (Map.Entry<BeautyMode, Boolean> e : switches.entrySet()) {
            // A null switch value makes JSONObject.put remove the key instead of storing it, so
            // that switch is missing from the result.
            values.put(e.getKey().name(), e.getValue());
        }
        return values;
    }

    /** Takes the retouch values of a saved look (getRetouchValues) in place of its own. */
    public void setRetouchValues(org.json.JSONObject values) {
        // Both maps are cleared first, so a mode missing from the JSON is gone afterwards.
        // modified is not raised.
        strengths.clear();
        switches.clear();
        for (java.util.Iterator<String> names = values.keys(); names.hasNext(); ) {
            String name = names.next();
            Object value = values.opt(name);
            // A Boolean becomes a switch; anything else is read as a Number, whose intValue
            // truncates (12.7 becomes 12). An unknown mode name makes BeautyMode.valueOf throw
            // IllegalArgumentException, and a string or JSONObject.NULL value throws
            // ClassCastException, either way leaving the maps partly filled.
            if (value instanceof Boolean) {
                switches.put(BeautyMode.valueOf(name), (Boolean) value);
            } else {
                strengths.put(BeautyMode.valueOf(name), ((Number) value).intValue());
            }
        }
    }

    private int strength(BeautyMode mode) {
        Integer value = strengths.get(mode);
        // A mode never set reads as 0.
        return value != null ? value : 0;
    }

    private void setStrength(BeautyMode mode, int value) {
        // Even 0 is stored as a key, which is enough to make isEmpty false.
        strengths.put(mode, value);
        modified = true;
    }

    public int getSkinSmoothIntensity() { return strength(BeautyMode.SKIN_SMOOTHER); }
    public void setSkinSmoothIntensity(int value) { setStrength(BeautyMode.SKIN_SMOOTHER, value); }
    /**
     * Math.round on a float rounds halves up: 49.5 gives 50 and -0.5 gives 0.
     */
    public void setSkinSmoothIntensity(float value) { setSkinSmoothIntensity(Math.round(value)); }
    public int getShineRemovalIntensity() { return strength(BeautyMode.SHINE_REMOVAL); }
    public void setShineRemovalIntensity(int value) { setStrength(BeautyMode.SHINE_REMOVAL, value); }
    public void setShineRemovalIntensity(float value) { setShineRemovalIntensity(Math.round(value)); }
    public int getTeethWhitenIntensity() { return strength(BeautyMode.TEETH_WHITENER); }
    public void setTeethWhitenIntensity(int value) { setStrength(BeautyMode.TEETH_WHITENER, value); }
    public int getFaceReshaperStrength() { return strength(BeautyMode.FACE_RESHAPER); }
    public void setFaceReshaperStrength(int value) { setStrength(BeautyMode.FACE_RESHAPER, value); }
    /**
     * A snapshot: later changes to the strength do not reach a ReshapeState already taken.
     */
    public ReshapeState getReshapeState() { return new ReshapeState(getFaceReshaperStrength()); }

    /** The face reshaper setting; -1000 (and 0) mean no reshape. */
    public static final class ReshapeState {
        private final int strength;

        ReshapeState(int strength) { this.strength = strength; }

        /**
         * Strengths 0, -1000 and -1200 are disabled; -999 and 30 are enabled.
         */
        public boolean isEnabled() { return strength != 0 && strength > -1000; }
    }
    public int getNoseEnhanceStrength() { return strength(BeautyMode.CONTOUR_NOSE); }
    public void setNoseEnhanceStrength(int value) { setStrength(BeautyMode.CONTOUR_NOSE, value); }
    public int getEyeEnlargerStrength() { return strength(BeautyMode.EYE_ENLARGER); }
    public void setEyeEnlargerStrength(int value) { setStrength(BeautyMode.EYE_ENLARGER, value); }
    public int getEyeSparkleStrength() { return strength(BeautyMode.EYE_SPARKLE); }
    public void setEyeSparkleStrength(int value) { setStrength(BeautyMode.EYE_SPARKLE, value); }
    public int getEyeBagRemovalStrength() { return strength(BeautyMode.EYE_BAG_REMOVAL); }
    public void setEyeBagRemovalStrength(int value) { setStrength(BeautyMode.EYE_BAG_REMOVAL, value); }
    public void setEyeBagRemovalStrength(float value) { setEyeBagRemovalStrength(Math.round(value)); }

    /**
     * The skin smoothing level (the skin setting of the beautifier).
     */
    public int getSkinSetting() { return getSkinSmoothIntensity(); }
    /**
     * Writes the same SKIN_SMOOTHER strength as setSkinSmoothIntensity.
     */
    public void setSkinSetting(int value) { setSkinSmoothIntensity(value); }

    public Boolean getRedEyeRemovalEnabled() { return switches.get(BeautyMode.RED_EYE_REMOVAL); }
    /**
     * Null is stored as is; readers treat it as off.
     */
    public void setRedEyeRemovalEnabled(Boolean enabled) { switches.put(BeautyMode.RED_EYE_REMOVAL, enabled); modified = true; }
    public Boolean getBlemishRemovalEnabled() { return switches.get(BeautyMode.BLEMISH_REMOVAL); }
    public void setBlemishRemovalEnabled(Boolean enabled) { switches.put(BeautyMode.BLEMISH_REMOVAL, enabled); modified = true; }

    public float getSharpenIntensity() { return sharpenIntensity; }
    /**
     * Sharpen intensity is a field of its own, so it counts neither for isEmpty nor in the retouch
     * values.
     */
    public void setSharpenIntensity(float value) { this.sharpenIntensity = value; modified = true; }
    public String getFaceReshapeId() { return faceReshapeId; }
    /**
     * Null is stored as the empty string.
     */
    public void setFaceReshapeId(String id) { this.faceReshapeId = id != null ? id : ""; modified = true; }

    public boolean hasBeautifyEffect() {
        // Any non-zero strength counts, negative ones included; failing that, a single true switch
        // is enough.
        for (int value : strengths.values()) {
            if (value != 0) {
                return true;
            }
        }
        return switches.containsValue(Boolean.TRUE);
    }

    public boolean hasMakeupEffect() {
        // Only the editor map is asked, so a contour or highlight alone gives false.
        return !getBeautyModes().isEmpty();
    }

    /** The mode has a beautify strength set. */
    public boolean hasBeautifyEffect(BeautyMode mode) {
        // Zero is no effect, but a negative strength is one, unlike hasRetouchEffect.
        Integer value = strengths.get(mode);
        return value != null && value != 0;
    }

    /** The mode is one of the applied makeup modes. */
    public boolean hasMakeupEffect(BeautyMode mode) {
        // Contour and highlight sub-type editors never appear in that list.
        return getBeautyModes().contains(mode);
    }

    // --- look and state flags ---

    public String getLookGuid() { return lookGuid; }
    public String getLookId() { return lookGuid; }
    /**
     * Naming a look does not raise modified.
     */
    public void setLookGuid(String guid) { this.lookGuid = guid != null ? guid : ""; }
    public void setLookApplied(boolean applied) {
        // Passing true changes nothing; only false clears the look guid.
        if (!applied) {
            lookGuid = "";
        }
    }
    public boolean hasLook() { return !TextUtils.isEmpty(lookGuid); }
    public boolean isLookApplied() { return hasLook(); }
    public String getSavedLookGuid() { return savedLookGuid; }
    /** The look guid the exported photo is tagged with. */
    public String getEditInfo() { return lookGuid; }
    /**
     * The save event is only stored here; the copy constructor does not carry it over.
     */
    public void setSaveEvent(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKSaveEvent event) { this.saveEvent = event; }
    public void setSavedLookGuid(String guid) { this.savedLookGuid = guid != null ? guid : ""; }
    public boolean isLookSaved() { return lookSaved; }
    /**
     * These status flags are plain; none of their setters touches modified.
     */
    public void setLookSaved(boolean saved) { this.lookSaved = saved; }
    public boolean isModified() { return modified; }
    public void setModified(boolean modified) { this.modified = modified; }
    public boolean isDirty() { return dirty; }
    public void setDirty(boolean dirty) { this.dirty = dirty; }
    public boolean isEditable() { return editable; }
    public void setEditable(boolean editable) { this.editable = editable; }
    public boolean isSaveToLook() { return saveToLook; }
    public void setSaveToLook(boolean saveToLook) { this.saveToLook = saveToLook; }

    // --- the edit data of one feature ---

    /** A pattern chosen in an editor, with the sub type name of its SKU (e.g. eyelashes or mascara). */
    public static final class EditorPattern {
        /**
         * Both values are stored as given, so either may be null or empty.
         */
        private final String guid;
        private final String subTypeName;

        EditorPattern(String guid, String subTypeName) {
            this.guid = guid;
            this.subTypeName = subTypeName;
        }

        public String getGuid() { return guid; }
        public String getSubTypeName() { return subTypeName; }
    }

    /**
     * The colors and intensity of an edit.
     */
    public static class ColorEditor {
        /**
         * Subclasses read and replace this list directly, so most writes go through setColors to
         * keep it owned.
         */
        protected List<YMKPrimitiveData.ColorPrimitive> colors = new ArrayList<>();
        protected int intensity;

        /**
         * A copy of the list each call; the color objects in it are shared.
         */
        public List<YMKPrimitiveData.ColorPrimitive> getColors() { return new ArrayList<>(colors); }
        public void setColors(List<? extends YMKPrimitiveData.ColorPrimitive> colors) {
            // Null gives an empty list; otherwise the list is copied, so the caller's later
            // changes do not reach it.
            this.colors = colors != null ? new ArrayList<YMKPrimitiveData.ColorPrimitive>(colors) : new ArrayList<YMKPrimitiveData.ColorPrimitive>();
        }
        /**
         * The first color, or null when there are none.
         */
        public YMKPrimitiveData.ColorPrimitive getColor() { return colors.isEmpty() ? null : colors.get(0); }
        public int getIntensity() { return intensity; }
        public void setIntensity(int intensity) { this.intensity = intensity; }
        /**
         * Rounds halves up: 49.5 gives 50.
         */
        public void setIntensity(float intensity) { this.intensity = Math.round(intensity); }
    }

    /**
     * What is chosen for one feature: SKU, pattern, palette, colors and intensity.
     */
    public static class DataEditor extends ColorEditor {
        /**
         * Shared, not copied, by the copy constructor.
         */
        protected SkuMetadata metadata;
        protected String patternGuid = "";
        protected String paletteGuid = "";
        protected String skuGuid = "";
        protected String styleKey = "";
        protected String skuSetGuid = "";
        protected String patternName = "";
        protected String paletteName = "";
        protected boolean visible = true;
        /**
         * The selected color's index, read by getIndex, getSelectedColorIndex and getValue.
         */
        protected int index;

        public DataEditor() {
        }

        public DataEditor(SkuMetadata metadata) {
            this.metadata = metadata;
        }

        /**
         * A null source leaves every default. Metadata and mask are shared with the source, while
         * the color and item-guid lists are copied; fields not listed here, such as the drawing
         * infos, edit data and wig flags, start at their defaults.
         */
        public DataEditor(DataEditor other) {
            if (other != null) {
                this.metadata = other.metadata;
                this.patternGuid = other.patternGuid;
                this.paletteGuid = other.paletteGuid;
                this.skuGuid = other.skuGuid;
                this.styleKey = other.styleKey;
                this.skuSetGuid = other.skuSetGuid;
                this.patternName = other.patternName;
                this.paletteName = other.paletteName;
                this.visible = other.visible;
                this.colors = new ArrayList<>(other.colors);
                this.intensity = other.intensity;
                this.index = other.index;
                this.mask = other.mask;
                this.itemGuids.addAll(other.itemGuids);
            }
        }

        public DataEditor(SkuMetadata metadata, String patternGuid, String paletteGuid, String skuGuid,
                          List<? extends YMKPrimitiveData.ColorPrimitive> colors, int intensity) {
            // Delegates with an empty style key.
            this(metadata, patternGuid, paletteGuid, skuGuid, "", colors, intensity);
        }

        public DataEditor(SkuMetadata metadata, String patternGuid, String paletteGuid, String skuGuid, String styleKey,
                          List<? extends YMKPrimitiveData.ColorPrimitive> colors, int intensity) {
            this.metadata = metadata;
            // Every guid string goes through nonNull, so isEmpty, isSame and equals never meet a
            // null.
            this.patternGuid = nonNull(patternGuid);
            this.paletteGuid = nonNull(paletteGuid);
            this.skuGuid = nonNull(skuGuid);
            this.styleKey = nonNull(styleKey);
            this.colors = colors != null ? new ArrayList<YMKPrimitiveData.ColorPrimitive>(colors) : new ArrayList<YMKPrimitiveData.ColorPrimitive>();
            this.intensity = intensity;
        }

        static String colorNameAt(String paletteGuid, int colorIndex) {
            // Queries the palette for the single color index and takes the first name; a null or
            // empty answer gives the empty string.
            List<String> names = com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter
                    .queryItemNames(paletteGuid, java.util.Collections.singletonList(colorIndex));
            return names == null || names.isEmpty() ? "" : names.get(0);
        }

        static String nonNull(String s) {
            return s != null ? s : "";
        }

        public DataEditor copy() {
            // Subclasses that do not override this come back as a plain DataEditor.
            return new DataEditor(this);
        }

        /** Wig settings: the pattern flag and whether the wig was warped, false until set by a restore. */
        protected boolean patternFlag;
        protected boolean warped;

        public boolean getPatternFlag() {
            return patternFlag;
        }

        public boolean isWarped() {
            return warped;
        }

        public boolean isEmpty() {
            // Only the raw SKU guid field counts, not the metadata's guid that getSkuGuid falls
            // back to.
            return TextUtils.isEmpty(patternGuid) && TextUtils.isEmpty(paletteGuid) && TextUtils.isEmpty(skuGuid);
        }

        public SkuMetadata getMetadata() { return metadata; }
        /** Where the engine drew the accessory of this editor; null while not drawn. Earrings keep left and right apart. */
        private Object drawingInfo;
        private Object leftDrawingInfo;
        private Object rightDrawingInfo;
        public Object getDrawingInfo() { return drawingInfo; }
        public void setDrawingInfo(Object info) { drawingInfo = info; }
        public Object getLeftDrawingInfo() { return leftDrawingInfo; }
        public void setLeftDrawingInfo(Object info) { leftDrawingInfo = info; }
        public Object getRightDrawingInfo() { return rightDrawingInfo; }
        public void setRightDrawingInfo(Object info) { rightDrawingInfo = info; }
        /** The feature of this editor's SKU; null without a SKU. */
        public BeautyMode getBeautyMode() {
            // Null without metadata; otherwise the metadata's type is mapped to a feature.
            return metadata != null ? com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.SkuTemplateUtils.toBeautyMode(metadata.getType()) : null;
        }
        public SkuMetadata getSkuMetadata() { return metadata; }
        public SkuMetadata getSkuInfo() { return metadata; }
        /** The colours as makeup colours (a plain colour is copied into one). */
        public List<YMKPrimitiveData.MakeupColor> getPrimitives() {
            List<YMKPrimitiveData.MakeupColor> out = new ArrayList<>();
            for (YMKPrimitiveData.ColorPrimitive color : getColors()) {
                // A MakeupColor is passed through as the same object; any other color is copied
                // into a new MakeupColor.
                out.add(color instanceof YMKPrimitiveData.MakeupColor ? (YMKPrimitiveData.MakeupColor) color : new YMKPrimitiveData.MakeupColor(color));
            }
            return out;
        }

        public void setPrimitives(List<YMKPrimitiveData.MakeupColor> colors) {
            // Goes through setColors, so the list is copied.
            setColors(colors);
        }

        /** The eyebrow values stored with a colour-picker entry; null when there are none. */
        private EyeBrowItem editData;
        public EyeBrowItem getEditData() { return editData; }
        public void setEditData(EyeBrowItem editData) { this.editData = editData; }
        /** The intensity applied to every color of the editor. */
        public float getGlobalIntensity() { return intensity; }
        public void setMetadata(SkuMetadata metadata) { this.metadata = metadata; }
        public String getPatternGuid() { return patternGuid; }
        public void setPatternGuid(String guid) { this.patternGuid = nonNull(guid); }
        public String getPatternId() { return patternGuid; }
        public void setPatternId(String id) { this.patternGuid = nonNull(id); }
        public String getPaletteGuid() { return paletteGuid; }
        public void setPaletteGuid(String guid) { this.paletteGuid = nonNull(guid); }
        public String getPaletteId() { return paletteGuid; }
        /** The palette of the edit, for the SKU of the edit. */
        public com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit.Palette getPalette() {
            // Without metadata the palette is built on the built-in SKU.
            return new com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit.Palette(
                    metadata != null ? metadata : com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager.BUILTIN_SKU, paletteGuid);
        }
        /** The color id is the palette guid (see getColorId). */
        public void setColorValue(String colorId) { this.paletteGuid = nonNull(colorId); }
        /** The SKU given on building, else the guid of the editor's SKU (the editor's panels build it from their SKU). */
        public String getSkuGuid() { return skuGuid.isEmpty() && metadata != null ? metadata.getGuid() : skuGuid; }
        /**
         * Same fallback as getSkuGuid.
         */
        public String getSkuId() { return getSkuGuid(); }
        public String getStyleGuid() { return styleKey; }
        public String getSkuSetGuid() { return skuSetGuid; }
        public void setSkuSetGuid(String guid) { this.skuSetGuid = nonNull(guid); }
        /** The id of the chosen color, which is its palette guid. */
        public String getColorId() { return paletteGuid; }
        public int getIndex() { return index; }
        public void setIndex(int index) { this.index = index; }
        /**
         * The same index as getIndex.
         */
        public int getSelectedColorIndex() { return index; }
        /** The selected colour's index, as the panels' value. */
        public float getValue() { return index; }
        public String getFirstGuid() { return patternGuid; }
        public String getSecondGuid() { return paletteGuid; }
        /** The SKU of the editor (the eyelash panels compare it with the no-SKU and perfect SKU). */
        public SkuMetadata getSkuType() { return metadata; }
        /** The SKU sub type (e.g. a contour or a lip style) of the chosen SKU; empty without one. */
        public String getSubType() { return metadata != null ? metadata.getSubType() : ""; }
        /** The chosen pattern with its SKU's sub type; null without a pattern. */
        public EditorPattern getPattern() {
            // An empty pattern guid gives null instead of an entry.
            return TextUtils.isEmpty(patternGuid) ? null : new EditorPattern(patternGuid, getSubType());
        }
        public void setColor(YMKPrimitiveData.ColorPrimitive color) {
            // Replaces the whole list: one color, or none when null is passed.
            this.colors = new ArrayList<>();
            if (color != null) {
                this.colors.add(color);
            }
        }
        public boolean isVisible() { return visible; }
        public void setVisible(boolean visible) { this.visible = visible; }
        public String getPatternName() { return patternName; }
        public void setPatternName(String name) { this.patternName = nonNull(name); }
        public String getPaletteName() { return paletteName; }
        public void setPaletteName(String name) { this.paletteName = nonNull(name); }

        // The accessory panels read their settings through these (flags of AccessoryEditCommand).
        private boolean accessoryFlag(int index) {
            // Only accessory commands carry flags; every other editor answers false, as does an
            // index past the flags given.
            return this instanceof AccessoryEditCommand && ((AccessoryEditCommand) this).getFlag(index);
        }
        /**
         * The four pupil checks read flags 0 to 3 in the order the accessory's constructor got
         * them.
         */
        public boolean isMatchLeftPupilX() { return accessoryFlag(0); }
        public boolean isMatchLeftPupilY() { return accessoryFlag(1); }
        public boolean isMatchRightPupilX() { return accessoryFlag(2); }
        public boolean isMatchRightPupilY() { return accessoryFlag(3); }
        /**
         * The next three all read flag 0, whose meaning depends on the accessory that set it.
         */
        public boolean isMatchingPupil() { return accessoryFlag(0); }
        public boolean isToCamera() { return accessoryFlag(0); }
        /**
         * Unrelated to the static isApplied(DataEditor): this reads accessory flag 0 and is false
         * for every non-accessory editor, even one with a pattern.
         */
        public boolean isApplied() { return accessoryFlag(0); }
        public String getItemId() { return getPatternGuid(); }
        /** The SKU item is the palette. */
        public String getItemGuid() { return paletteGuid; }
        /** The items chosen from a SKU set; without a set list, the one palette. */
        protected final List<String> itemGuids = new ArrayList<>();
        public List<String> getItemGuids() {
            // A set list wins; without one, a palette gives a one-item list and no palette an
            // empty list. Either way the caller gets a new list.
            if (!itemGuids.isEmpty() || TextUtils.isEmpty(paletteGuid)) {
                return new ArrayList<>(itemGuids);
            }
            return new ArrayList<>(java.util.Collections.singletonList(paletteGuid));
        }
        public void setItemGuids(List<String> guids) {
            // Null clears the list.
            itemGuids.clear();
            if (guids != null) {
                itemGuids.addAll(guids);
            }
        }
        public void setItemId(String id) { setPatternGuid(id); }

        /** The mask the engine drew this item with (accessories); null before it was drawn. */
        protected YMKPrimitiveData.Mask mask;
        public YMKPrimitiveData.Mask getMask() { return mask; }
        public void setMask(YMKPrimitiveData.Mask mask) { this.mask = mask; }

        /** The pattern guids of this item: stacked face art patterns, else its one pattern. */
        public List<String> getGuids() {
            // Face art delegates to its stacked list; any other editor gives its one pattern, or
            // an empty list without one.
            if (this instanceof FaceArtItem) {
                return ((FaceArtItem) this).getPatternGuids();
            }
            List<String> guids = new ArrayList<>();
            if (!TextUtils.isEmpty(patternGuid)) {
                guids.add(patternGuid);
            }
            return guids;
        }

        /**
         * Same SKU, pattern, palette, colors and intensity.
         */
        public boolean isSame(DataEditor other) {
            // Compares the raw SKU guid field, not the metadata, and ignores style key, names,
            // index and visibility. Colors are compared with List.equals, element by element in
            // order.
            return other != null
                    && patternGuid.equals(other.patternGuid)
                    && paletteGuid.equals(other.paletteGuid)
                    && skuGuid.equals(other.skuGuid)
                    && intensity == other.intensity
                    && colors.equals(other.colors);
        }
    }

    /**
     * A feature whose color has a shine amount (e.g. blush).
     */
    public static class ColorItem extends DataEditor {
        /**
         * A shine amount beside the color intensity.
         */
        private float shineIntensity;

        /**
         * The base fields come through the DataEditor copy. When the source is a ColorItem, only
         * the values in copyHairDyeValues are taken; its ombre values and per-color lists are not.
         */
        public ColorItem(DataEditor editor, float shineIntensity) {
            super(editor);
            this.shineIntensity = shineIntensity;
            if (editor instanceof ColorItem) {
                copyHairDyeValues((ColorItem) editor);
            }
        }

        public ColorItem(ColorItem other) {
            // A null source throws NullPointerException. The per-color lists are copied, so the
            // two items do not share them.
            super(other);
            this.shineIntensity = other.shineIntensity;
            this.ombreRange = other.ombreRange;
            this.ombreLineOffset = other.ombreLineOffset;
            this.paletteGuids = new ArrayList<>(other.paletteGuids);
            this.colorIntensities = new ArrayList<>(other.colorIntensities);
            this.shineIntensities = new ArrayList<>(other.shineIntensities);
            this.usePresetColors = other.usePresetColors;
            copyHairDyeValues(other);
        }

        private void copyHairDyeValues(ColorItem other) {
            reversed = other.reversed;
            // These setters copy into the item's own lists, so the two items stay apart.
            setColorHues(other.colorHues);
            setColorSaturations(other.colorSaturations);
            setPaletteIds(other.paletteIds);
            hsbc = other.hsbc;
            exitFilterStrength = other.exitFilterStrength;
            textureName = other.textureName;
            level = other.level;
        }

        @Override
        public ColorItem copy() {
            return new ColorItem(this);
        }

        public float getShineIntensity() { return shineIntensity; }
        public void setShineIntensity(float shineIntensity) { this.shineIntensity = shineIntensity; }

        /** Hair dye: one palette, color intensity and shine intensity per color of the set. */
        private float ombreRange;
        private float ombreLineOffset;
        private List<String> paletteGuids = new ArrayList<>();
        private List<Integer> colorIntensities = new ArrayList<>();
        private List<Integer> shineIntensities = new ArrayList<>();
        private boolean usePresetColors;

        public float getOmbreRange() { return ombreRange; }
        public void setOmbreRange(float ombreRange) { this.ombreRange = ombreRange; }
        public float getOmbreLineOffset() { return ombreLineOffset; }
        public void setOmbreLineOffset(float offset) { this.ombreLineOffset = offset; }
        /**
         * Returns the item's own list, unlike getColorHues below, so changes through it reach the
         * item.
         */
        public List<String> getPaletteGuids() { return paletteGuids; }
        public void setPaletteGuids(List<String> guids) { this.paletteGuids = guids != null ? new ArrayList<>(guids) : new ArrayList<String>(); }
        public List<Integer> getColorIntensities() { return colorIntensities; }
        public void setColorIntensities(List<Integer> values) { this.colorIntensities = values != null ? new ArrayList<>(values) : new ArrayList<Integer>(); }
        public List<Integer> getShineIntensities() { return shineIntensities; }
        public void setShineIntensities(List<Integer> values) { this.shineIntensities = values != null ? new ArrayList<>(values) : new ArrayList<Integer>(); }
        public boolean isUsePresetColors() { return usePresetColors; }
        public void setUsePresetColors(boolean usePresetColors) { this.usePresetColors = usePresetColors; }

        // Hair dye look values (a hair dye item is a color item).
        private boolean reversed;
        private final List<Integer> colorHues = new ArrayList<>();
        private final List<Integer> colorSaturations = new ArrayList<>();
        private final List<String> paletteIds = new ArrayList<>();
        private String hsbc = "";
        /**
         * -1 marks that no filter strength was set.
         */
        private float exitFilterStrength = -1;
        private String textureName = "";
        private float level;

        /** The colors are listed from the last one. */
        public boolean isReversed() { return reversed; }
        public void setReversed(boolean reversed) { this.reversed = reversed; }
        public List<Integer> getColorHues() { return new ArrayList<>(colorHues); }
        public void setColorHues(List<Integer> hues) { colorHues.clear(); if (hues != null) colorHues.addAll(hues); }
        public List<Integer> getColorSaturations() { return new ArrayList<>(colorSaturations); }
        public void setColorSaturations(List<Integer> values) { colorSaturations.clear(); if (values != null) colorSaturations.addAll(values); }
        public List<String> getPaletteIds() { return new ArrayList<>(paletteIds); }
        public void setPaletteIds(List<String> ids) { paletteIds.clear(); if (ids != null) paletteIds.addAll(ids); }
        public String getHsbc() { return hsbc; }
        public void setHsbc(String hsbc) { this.hsbc = nonNull(hsbc); }
        /** The strength of the filter effect; -1 when none is set. */
        public float getExitFilterStrength() { return exitFilterStrength; }
        public void setExitFilterStrength(float strength) { this.exitFilterStrength = strength; }
        public String getTextureName() { return textureName; }
        public void setTextureName(String name) { this.textureName = nonNull(name); }
        public float getLevel() { return level; }
        public void setLevel(float level) { this.level = level; }
    }

    /**
     * An editor whose colors come from a palette.
     */
    public static class PaletteDataEditor extends DataEditor {
        public PaletteDataEditor() {
        }

        public PaletteDataEditor(DataEditor other) {
            super(other);
        }

        public PaletteDataEditor(SkuMetadata metadata, String patternGuid, String paletteGuid,
                                 List<? extends YMKPrimitiveData.ColorPrimitive> colors, int intensity) {
            // A palette editor has no SKU guid of its own; null becomes the empty string.
            super(metadata, patternGuid, paletteGuid, null, colors, intensity);
        }
    }

    /**
     * A contour or highlight pattern with the palette colors it uses.
     */
    public static class PatternItem extends PaletteDataEditor {
        private int x;
        private String style = "";
        private int colorIndex;
        private int paletteColorIndex;

        public PatternItem() {
        }

        public PatternItem(SkuMetadata metadata, String patternGuid, String paletteGuid,
                           List<? extends YMKPrimitiveData.ColorPrimitive> colors, int x, String style, int colorIndex, int paletteColorIndex) {
            // The intensity is always 0 here; x, style and the color indexes are kept beside it.
            super(metadata, patternGuid, paletteGuid, colors, 0);
            this.x = x;
            this.style = nonNull(style);
            this.colorIndex = colorIndex;
            this.paletteColorIndex = paletteColorIndex;
        }

        public PatternItem(PatternItem other) {
            super(other);
            this.x = other.x;
            this.style = other.style;
            this.colorIndex = other.colorIndex;
            this.paletteColorIndex = other.paletteColorIndex;
        }

        @Override
        public PatternItem copy() {
            return new PatternItem(this);
        }

        public int getX() { return x; }
        public String getStyle() { return style; }
        public int getColorIndex() { return colorIndex; }
        public int getPaletteColorIndex() { return paletteColorIndex; }
        /** The colors of the pattern's levels; getLevelIndex picks the one in use. */
        public List<YMKPrimitiveData.ColorPrimitive> getColorList() { return getColors(); }
        public int getLevelIndex() { return colorIndex; }
        /** The index of the pattern within its SKU (its x). */
        public int getPatternIndex() { return x; }
        /** The contour mode of a face contour or highlight pattern (its style). */
        public String getContourMode() { return style; }

        /** The name of the palette color this pattern uses; empty when the palette has none there. */
        public String getColorName() {
            // Uses the palette color index, not the level index.
            return colorNameAt(paletteGuid, paletteColorIndex);
        }
    }

    public static class FaceArtItem extends DataEditor {
        public FaceArtItem() {
        }

        public FaceArtItem(FaceArtItem other) {
            super(other);
            // The stacked pattern list is copied, not shared.
            this.patternGuids.addAll(other.patternGuids);
        }

        /** A face art item can stack several patterns; the first is the editor's pattern guid. */
        private final List<String> patternGuids = new ArrayList<>();

        public List<String> getPatternGuids() {
            List<String> guids = new ArrayList<>(patternGuids);
            // Without stacked patterns, the single pattern guid stands in; with neither, the list
            // is empty.
            if (guids.isEmpty() && !TextUtils.isEmpty(patternGuid)) {
                guids.add(patternGuid);
            }
            return guids;
        }

        public List<String> getFaceArtGuids() {
            return getPatternGuids();
        }

        /** The patterns stacked on the face, in order (same as getPatternGuids). */
        public List<String> getPatternIds() {
            return getPatternGuids();
        }

        public void setPatternIds(List<String> ids) {
            patternGuids.clear();
            // A null list throws NullPointerException. The editor's own pattern guid is left as it
            // was.
            patternGuids.addAll(ids);
        }

        /** The color a pattern of this face art is drawn in: the item's color at the pattern's place. */
        public YMKPrimitiveData.ColorPrimitive getPatternColor(String guid) {
            List<String> guids = getPatternGuids();
            // Guids [a, b] with colors [red, blue] give blue for b. With only [red], b's index 1
            // is out of range and red is used, as it is for a guid not in the list; no colors give
            // null.
            int index = guids.indexOf(guid);
            if (colors.isEmpty()) {
                return null;
            }
            return colors.get(index >= 0 && index < colors.size() ? index : 0);
        }

        public void addPatternGuid(String guid) {
            // The first non-empty guid added also becomes the editor's pattern guid. Every guid is
            // appended, even a null or empty one.
            if (TextUtils.isEmpty(patternGuid)) {
                patternGuid = nonNull(guid);
            }
            patternGuids.add(guid);
        }

        @Override
        public FaceArtItem copy() {
            return new FaceArtItem(this);
        }
    }

    /**
     * Eye shadow: one shade per eye-shadow area.
     */
    public static class EyeShadowItem extends DataEditor {
        /**
         * Shade entries have only final fields, so copies share them.
         */
        private final List<ShadeEntry> entries = new ArrayList<>();

        public EyeShadowItem(SkuMetadata metadata, List<ShadeEntry> entries) {
            super(metadata);
            if (entries != null) {
                this.entries.addAll(entries);
            }
        }

        public EyeShadowItem(DataEditor base, List<ShadeEntry> entries) {
            super(base);
            if (entries != null) {
                this.entries.addAll(entries);
            }
        }

        @Override
        public EyeShadowItem copy() {
            // The DataEditor cast picks the copying constructor, which takes the base fields; the
            // constructor then copies the entry list.
            return new EyeShadowItem((DataEditor) this, entries);
        }

        @Override
        public boolean isEmpty() {
            // Empty only with no shades and no pattern, palette or SKU guid.
            return entries.isEmpty() && super.isEmpty();
        }

        public List<ShadeEntry> getEntries() {
            return new ArrayList<>(entries);
        }

        public List<ShadeEntry> getShadeEntries() {
            return getEntries();
        }

        public List<ShadeEntry> getShades() {
            return getEntries();
        }

        /** An eye shadow the user mixed: its shades come from more than one palette. */
        public boolean isCustomized() {
            // Shades from palettes p1, p1 and p2 give true; all from p1 give false, and no shades
            // give false. Shades without a palette count as one palette, the empty one.
            java.util.Set<String> palettes = new java.util.HashSet<>();
            for (ShadeEntry entry : entries) {
                palettes.add(entry.getPaletteGuid());
            }
            return palettes.size() > 1;
        }

        public void setShadeEntries(List<ShadeEntry> shadeEntries) {
            entries.clear();
            // A null list throws NullPointerException after the old shades have been cleared.
            entries.addAll(shadeEntries);
        }

        public static class ShadeEntry {
            private final String patternGuid;
            private final String paletteGuid;
            private final List<YMKPrimitiveData.ColorPrimitive> colors;
            private final int colorIndex;
            private final int position;
            private final int intensity;
            private final int shimmerIntensity;

            /**
             * Intensity and shimmer start at 0.
             */
            public ShadeEntry(String patternGuid, String paletteGuid, int colorIndex, int position, List<? extends YMKPrimitiveData.ColorPrimitive> colors) {
                this(patternGuid, paletteGuid, colors, colorIndex, position, 0, 0);
            }

            /**
             * Color index and position are 0 in this form.
             */
            public ShadeEntry(String patternGuid, String paletteGuid, List<? extends YMKPrimitiveData.ColorPrimitive> colors, int intensity, int shimmerIntensity) {
                this(patternGuid, paletteGuid, colors, 0, 0, intensity, shimmerIntensity);
            }

            private ShadeEntry(String patternGuid, String paletteGuid, List<? extends YMKPrimitiveData.ColorPrimitive> colors,
                               int colorIndex, int position, int intensity, int shimmerIntensity) {
                this.patternGuid = DataEditor.nonNull(patternGuid);
                this.paletteGuid = DataEditor.nonNull(paletteGuid);
                // The colors are copied into the entry's own list.
                this.colors = colors != null ? new ArrayList<YMKPrimitiveData.ColorPrimitive>(colors) : new ArrayList<YMKPrimitiveData.ColorPrimitive>();
                this.colorIndex = colorIndex;
                this.position = position;
                this.intensity = intensity;
                this.shimmerIntensity = shimmerIntensity;
            }

            public String getPatternGuid() { return patternGuid; }
            public String getPaletteGuid() { return paletteGuid; }
            public List<YMKPrimitiveData.ColorPrimitive> getColors() { return new ArrayList<>(colors); }
            public int getColorIndex() { return colorIndex; }
            public int getPosition() { return position; }
            public int getIntensity() { return intensity; }
            public int getShimmerIntensity() { return shimmerIntensity; }

            /** The name of this shade's color in its palette; empty when the palette has none there. */
            public String getColorName() {
                // Uses the shade's color index in its palette.
                return colorNameAt(paletteGuid, colorIndex);
            }
        }
    }

    /**
     * Eyebrow with its position on the face.
     */
    public static class EyeBrowItem extends DataEditor {
        private final Object position;

        public EyeBrowItem(SkuMetadata metadata, String patternGuid, String paletteGuid, String skuGuid, int intensity, Object position) {
            // No colors are passed, so the list starts empty.
            super(metadata, patternGuid, paletteGuid, skuGuid, null, intensity);
            this.position = position;
        }

        public EyeBrowItem(EyeBrowItem other) {
            super(other);
            this.position = other.position;
            this.hasShape = other.hasShape;
            this.browShape = other.browShape;
            this.colorOne = other.colorOne;
            this.colorTwo = other.colorTwo;
            this.colorThree = other.colorThree;
            this.colorFour = other.colorFour;
            this.gloss = other.gloss;
            this.opacity = other.opacity;
            this.mode = other.mode;
            this.makeupColors = new ArrayList<>(other.makeupColors);
            // A clone, so reshaping one item does not change the other's shape array.
            this.shape = other.shape.clone();
            this.level = other.level;
            this.hiddenIntensity = other.hiddenIntensity;
            this.archMode = other.archMode;
            this.shapeIntensity = other.shapeIntensity;
            this.archIntensity = other.archIntensity;
            this.thicknessIntensity = other.thicknessIntensity;
        }

        /** Thickness, curvature, definition, head and tail position, upper and lower offset, x, y. */
        private int[] shape = new int[9];
        /**
         * hasShape is set only by the nine-value setShape; until then every shape getter returns 0
         * from the zero-filled array.
         */
        private boolean hasShape;
        private int level;
        private int hiddenIntensity;
        private boolean archMode;
        private int shapeIntensity;
        private int archIntensity;
        private int thicknessIntensity;

        /** The brow shape the user set with the reshape sliders. */
        public void setShape(int thickness, int curvature, int definition, int headPosition, int tailPosition,
                             int upperOffset, int lowerOffset, int positionX, int positionY) {
            // A new array each call, in the order the getters below read it.
            shape = new int[]{thickness, curvature, definition, headPosition, tailPosition, upperOffset, lowerOffset, positionX, positionY};
            hasShape = true;
        }

        public boolean hasShapeParameters() { return hasShape; }
        public int getThickness() { return shape[0]; }
        public int getCurvature() { return shape[1]; }
        public int getDefinition() { return shape[2]; }
        public int getHeadPosition() { return shape[3]; }
        public int getTailPosition() { return shape[4]; }
        public int getUpperOffset() { return shape[5]; }
        public int getLowerOffset() { return shape[6]; }
        public int getPositionX() { return shape[7]; }
        public int getPositionY() { return shape[8]; }
        public int getLevel() { return level; }
        public void setLevel(int level) { this.level = level; }
        public int getHiddenIntensity() { return hiddenIntensity; }
        public void setHiddenIntensity(int hiddenIntensity) { this.hiddenIntensity = hiddenIntensity; }
        public int getMainIntensity() { return getIntensity(); }
        public boolean isArchMode() { return archMode; }
        public int getShapeIntensity() { return shapeIntensity; }
        public int getArchIntensity() { return archIntensity; }
        public int getThicknessIntensity() { return thicknessIntensity; }

        /** The eyebrow look of the live camera: shape, four colours, gloss, opacity, mode and its colours. */
        private int browShape;
        private int colorOne;
        private int colorTwo;
        private int colorThree;
        private int colorFour;
        private int gloss;
        private int opacity;
        private int mode;
        private List<YMKPrimitiveData.MakeupColor> makeupColors = new ArrayList<>();

        /** Whether the item holds an eyebrow look to restore. */
        public boolean isValid() { return !isEmpty(); }
        /** A pattern the user shaped with the sliders (it has shape values of its own). */
        public boolean isCustomPattern() { return hasShape || browShape != 0; }
        /**
         * The one-value getShape and setShape work on browShape, a separate field from the
         * nine-value shape array; this setter does not set hasShape, but isCustomPattern counts a
         * non-zero browShape.
         */
        public int getShape() { return browShape; }
        public void setShape(int shape) { this.browShape = shape; }
        public int getColorOne() { return colorOne; }
        public void setColorOne(int colorOne) { this.colorOne = colorOne; }
        public int getColorTwo() { return colorTwo; }
        public void setColorTwo(int colorTwo) { this.colorTwo = colorTwo; }
        public int getColorThree() { return colorThree; }
        public int getColorFour() { return colorFour; }
        public int getGloss() { return gloss; }
        public void setGloss(int gloss) { this.gloss = gloss; }
        public int getOpacity() { return opacity; }
        public void setOpacity(int opacity) { this.opacity = opacity; }
        public int getMode() { return mode; }
        public void setMode(int mode) { this.mode = mode; }
        public List<YMKPrimitiveData.MakeupColor> getMakeupColors() { return new ArrayList<>(makeupColors); }
        public void setMakeupColors(List<YMKPrimitiveData.MakeupColor> colors) {
            this.makeupColors = colors != null ? new ArrayList<>(colors) : new ArrayList<YMKPrimitiveData.MakeupColor>();
            // The colors are set from the same values, so getColors matches the makeup colors; the
            // two lists are separate objects.
            setColors(this.makeupColors);
        }

        /** The intensities of the arch mode (arch, shape, thickness); setting them turns arch mode on. */
        public void setArchIntensities(int archIntensity, int shapeIntensity, int thicknessIntensity) {
            // Setting these always turns arch mode on.
            this.archMode = true;
            this.archIntensity = archIntensity;
            this.shapeIntensity = shapeIntensity;
            this.thicknessIntensity = thicknessIntensity;
        }

        @Override
        public EyeBrowItem copy() {
            return new EyeBrowItem(this);
        }

        public Object getPosition() {
            return position;
        }
    }

    public static class EyeContactItem extends DataEditor {
        private final Object position;

        public EyeContactItem(SkuMetadata metadata, String patternGuid, String paletteGuid,
                              List<? extends YMKPrimitiveData.ColorPrimitive> colors, int intensity, Object position) {
            super(metadata, patternGuid, paletteGuid, null, colors, intensity);
            this.position = position;
        }

        public EyeContactItem(EyeContactItem other) {
            super(other);
            this.position = other.position;
            this.size = other.size;
        }

        private float size;

        /** The lens size set with the size slider; the radius drawn is the same value. */
        public float getSize() { return size; }
        public void setSize(float size) { this.size = size; }
        public float getRadius() { return size; }

        @Override
        public EyeContactItem copy() {
            return new EyeContactItem(this);
        }

        public Object getPosition() {
            return position;
        }
    }

    /**
     * Foundation: palette, SKU, intensity and how the intensity is applied.
     */
    public static class SkinTonerItem extends DataEditor {
        /**
         * May be null; getMode below reads null as NORMAL.
         */
        private final YMKPrimitiveData.FoundationIntensityMode intensityMode;

        public SkinTonerItem(SkuMetadata metadata, String paletteGuid, String skuGuid, int intensity, YMKPrimitiveData.FoundationIntensityMode intensityMode) {
            super(metadata, null, paletteGuid, skuGuid, null, intensity);
            this.intensityMode = intensityMode;
        }

        public SkinTonerItem(SkinTonerItem other) {
            super(other);
            this.intensityMode = other.intensityMode;
        }

        @Override
        public SkinTonerItem copy() {
            return new SkinTonerItem(this);
        }

        public YMKPrimitiveData.FoundationIntensityMode getIntensityMode() {
            return intensityMode;
        }

        public YMKPrimitiveData.FoundationIntensityMode getMode() {
            // NORMAL when no mode was given.
            return intensityMode != null ? intensityMode : YMKPrimitiveData.FoundationIntensityMode.NORMAL;
        }
    }

    public static class HairDyeItem extends ColorItem {
        private final HairDyeSetting setting;

        public HairDyeItem(DataEditor base, HairDyeSetting setting) {
            // The setting's blend becomes the shine intensity; without a setting the shine is 0.
            super(base, setting != null ? setting.getBlend() : 0);
            this.setting = setting;
            if (setting != null) {
                // The setting's palette guids become the palette ids, and its blend becomes the
                // level.
                setPaletteIds(setting.getPaletteGuids());
                setLevel(setting.getBlend());
            }
        }

        private HairDyeItem(HairDyeItem other) {
            super(other);
            // The setting is copied too, so the two items do not share it.
            this.setting = other.setting != null ? new HairDyeSetting(other.setting) : null;
        }

        @Override
        public HairDyeItem copy() {
            return new HairDyeItem(this);
        }

        public HairDyeSetting getSetting() {
            return setting;
        }
    }

    public static class WigItem extends DataEditor {
        public WigItem() {
        }

        public WigItem(DataEditor base) {
            super(base);
        }

        @Override
        public WigItem copy() {
            return new WigItem(this);
        }
    }

    /**
     * Hair dye settings: the color intensities and the blend of the dye.
     */
    public static class HairDyeSetting {
        private final List<Integer> intensities = new ArrayList<>();
        private int blend;

        public HairDyeSetting() {
        }

        public HairDyeSetting(HairDyeSetting other) {
            // A null source throws NullPointerException. The lists are copied; the SKU metadata
            // stays shared.
            this.intensities.addAll(other.intensities);
            this.blend = other.blend;
            this.skuMetadata = other.skuMetadata;
            this.paletteGuid = other.paletteGuid;
            this.patternGuid = other.patternGuid;
            this.paletteGuids.addAll(other.paletteGuids);
            this.colors.addAll(other.colors);
            this.colorIntensities.addAll(other.colorIntensities);
            this.shineIntensities.addAll(other.shineIntensities);
            this.colorIntensity = other.colorIntensity;
            this.ombreRange = other.ombreRange;
            this.ombreLineOffset = other.ombreLineOffset;
        }

        public List<Integer> getIntensities() {
            return new ArrayList<>(intensities);
        }

        public void setIntensities(List<Integer> values) {
            intensities.clear();
            if (values != null) {
                intensities.addAll(values);
            }
        }

        public int getBlend() {
            return blend;
        }

        public void setBlend(int blend) {
            this.blend = blend;
        }

        private SkuMetadata skuMetadata;
        private String paletteGuid = "";
        private String patternGuid = "";
        private final List<String> paletteGuids = new ArrayList<>();
        private final List<YMKPrimitiveData.ColorPrimitive> colors = new ArrayList<>();
        private final List<Integer> colorIntensities = new ArrayList<>();
        private final List<Integer> shineIntensities = new ArrayList<>();
        private int colorIntensity;
        private float ombreRange;
        private float ombreLineOffset;

        /** A hair-dye edit from the editor's product, guids, colors and intensity, with the given shine as blend. */
        public HairDyeSetting(DataEditor editor, int shineIntensity) {
            // The intensities list stays empty here, so isApplied(setting) is false until
            // setIntensities gives a positive value. The palette guid list stays empty as well.
            this.skuMetadata = editor.getSkuMetadata();
            this.paletteGuid = editor.getPaletteGuid();
            this.patternGuid = editor.getPatternGuid();
            this.colors.addAll(editor.getColors());
            this.colorIntensity = editor.getIntensity();
            this.blend = shineIntensity;
        }

        public SkuMetadata getSkuMetadata() { return skuMetadata; }
        public String getPaletteGuid() { return paletteGuid; }
        public String getPatternGuid() { return patternGuid; }
        public List<String> getPaletteGuids() { return new ArrayList<>(paletteGuids); }
        public void setPaletteGuids(List<String> guids) { replace(paletteGuids, guids); }
        public List<YMKPrimitiveData.ColorPrimitive> getColors() { return new ArrayList<>(colors); }
        public void setColors(List<? extends YMKPrimitiveData.ColorPrimitive> values) { replace(colors, values); }
        public int getColorIntensity() { return colorIntensity; }
        public void setColorIntensity(int intensity) { this.colorIntensity = intensity; }
        public List<Integer> getColorIntensities() { return new ArrayList<>(colorIntensities); }
        public void setColorIntensities(List<Integer> values) { replace(colorIntensities, values); }
        public List<Integer> getShineIntensities() { return new ArrayList<>(shineIntensities); }
        public void setShineIntensities(List<Integer> values) { replace(shineIntensities, values); }
        public float getOmbreRange() { return ombreRange; }
        public void setOmbreRange(float range) { this.ombreRange = range; }
        public float getOmbreLineOffset() { return ombreLineOffset; }
        public void setOmbreLineOffset(float offset) { this.ombreLineOffset = offset; }

        /** Two colors dye as an ombre, one as a single color. */
        public String getColorMode() { return colors.size() > 1 ? "ombre" : "single"; }

        /**
         * Clears the target even when values is null, which leaves it empty.
         */
        private static <T> void replace(List<T> target, List<? extends T> values) {
            target.clear();
            if (values != null) {
                target.addAll(values);
            }
        }
    }

    /**
     * An eyebrow or lipstick setting as a panel edits it.
     */
    public static class Setting extends DataEditor {
        private int alpha;
        private int shape;
        private int level;
        private final int[] adjustments;
        private final boolean fineTuned;
        private final boolean paletteEnabled;
        /** Three-D eyebrow values; -1000 means not set. */
        private int smoothness = -1000;
        /**
         * Like smoothness, these start at -1000 until set.
         */
        private int highlight = -1000;
        private int shadow = -1000;
        private int surface = -1000;
        private int highlightIntensity = -1000;
        private int shadowIntensity = -1000;
        private boolean shadeSupported;
        private boolean alphaSupported;

        public Setting(SkuMetadata metadata, String patternGuid, String paletteGuid,
                       List<? extends YMKPrimitiveData.ColorPrimitive> colors, float alpha, int shape) {
            // Short form: all adjustments 0, not fine-tuned, palette enabled.
            this(metadata, patternGuid, paletteGuid, colors, alpha, 0, 0, 0, 0, shape, 0, 0, 0, false, true);
        }

        public Setting(SkuMetadata metadata, String patternGuid, String paletteGuid,
                       List<? extends YMKPrimitiveData.ColorPrimitive> colors, float alpha,
                       int arch, int thickness, int leftRight, int topBottom, int shape,
                       int savedArch, int savedThickness, int savedPlacement, boolean fineTuned, boolean paletteEnabled) {
            // alpha is a fraction turned into a percentage: 0.35 gives 35, stored both as the
            // intensity and as alpha.
            super(metadata, patternGuid, paletteGuid, null, colors, Math.round(alpha * 100));
            this.alpha = Math.round(alpha * 100);
            this.shape = shape;
            // The level starts equal to the shape; setShape later changes only the shape.
            this.level = shape;
            // Order: arch, thickness, left-right, top-bottom, then the three saved values; only
            // the first four have getters.
            this.adjustments = new int[]{arch, thickness, leftRight, topBottom, savedArch, savedThickness, savedPlacement};
            this.fineTuned = fineTuned;
            this.paletteEnabled = paletteEnabled;
        }

        private Setting(Setting other) {
            super(other);
            // The adjustments array is cloned, so the copy's array is its own.
            alpha = other.alpha; shape = other.shape; level = other.level; adjustments = other.adjustments.clone();
            fineTuned = other.fineTuned; paletteEnabled = other.paletteEnabled; smoothness = other.smoothness;
            highlight = other.highlight; shadow = other.shadow; surface = other.surface; highlightIntensity = other.highlightIntensity;
            shadowIntensity = other.shadowIntensity; shadeSupported = other.shadeSupported; alphaSupported = other.alphaSupported;
        }

        /** A copy of the edit session (new DataEditCenter(session)) keeps the eyebrow setting a setting. */
        @Override
        public Setting copy() {
            return new Setting(this);
        }

        public int getAlpha() { return alpha; }
        public void setAlpha(int alpha) { this.alpha = alpha; }
        public int getShape() { return shape; }
        public void setShape(int shape) { this.shape = shape; }
        /** The shape level of a two-D eyebrow. */
        public int getLevel() { return level; }
        public int getArch() { return adjustments[0]; }
        public int getThickness() { return adjustments[1]; }
        public int getLeftRight() { return adjustments[2]; }
        public int getTopBottom() { return adjustments[3]; }
        public boolean isFineTuned() { return fineTuned; }
        public boolean isPaletteEnabled() { return paletteEnabled; }
        public int getSmoothness() { return smoothness; }
        public void setSmoothness(int smoothness) { this.smoothness = smoothness; }
        public int getHighlight() { return highlight; }
        public int getShadow() { return shadow; }
        public int getSurface() { return surface; }
        public int getHighlightIntensity() { return highlightIntensity; }
        public void setHighlightIntensity(int intensity) { this.highlightIntensity = intensity; }
        public int getShadowIntensity() { return shadowIntensity; }
        public void setShadowIntensity(int intensity) { this.shadowIntensity = intensity; }
        public boolean isShadeSupported() { return shadeSupported; }
        public boolean isAlphaSupported() { return alphaSupported; }
        /** A three-D eyebrow carries shade values. */
        public boolean isThreeD() { return shadeSupported; }
    }

    /**
     * Gloss and shimmer of a lipstick texture.
     */
    public static class ColorSettings {
        private final float gloss;
        private final float shimmerDensity;
        private final float shimmerSize;
        private final float shimmerIntensity;

        public ColorSettings(float gloss, float shimmerDensity, float shimmerSize, float shimmerIntensity) {
            this.gloss = gloss;
            this.shimmerDensity = shimmerDensity;
            this.shimmerSize = shimmerSize;
            this.shimmerIntensity = shimmerIntensity;
        }

        public float getGloss() { return gloss; }
        public float getShimmerDensity() { return shimmerDensity; }
        public float getShimmerSize() { return shimmerSize; }
        public float getShimmerIntensity() { return shimmerIntensity; }
    }

    /**
     * The lipstick state: the editor, its texture and texture settings.
     */
    public static class BaseEditState extends DataEditor {
        public BaseEditState() {
        }

        public BaseEditState(SkuMetadata metadata, String patternGuid, String paletteGuid, String skuGuid,
                             List<? extends YMKPrimitiveData.ColorPrimitive> colors, int intensity) {
            super(metadata, patternGuid, paletteGuid, skuGuid, colors, intensity);
        }
    }

    public static class EditState extends BaseEditState {
        private Object texture;
        private ColorSettings colorSettings;

        public EditState(String patternGuid, float intensity, YMKPrimitiveData.ColorPrimitive color) {
            // A single color becomes a one-item list, null an empty one; the intensity is rounded.
            super(null, patternGuid, null, null, color != null ? Collections.singletonList(color) : null, Math.round(intensity));
        }

        public EditState(SkuMetadata metadata, String patternGuid, String paletteGuid, String skuGuid,
                         List<? extends YMKPrimitiveData.ColorPrimitive> colors, int intensity, Object texture, ColorSettings colorSettings) {
            super(metadata, patternGuid, paletteGuid, skuGuid, colors, intensity);
            this.texture = texture;
            this.colorSettings = colorSettings;
        }

        public Object getTexture() { return texture; }

        /** The level of the effect (double eyelid), kept beside the intensity. */
        public static final class Level {
            private int value;

            public int getValue() { return value; }
            public void setValue(int value) { this.value = value; }
        }

        private final Level level = new Level();

        public Level getLevel() { return level; }
        public ColorSettings getColorSettings() { return colorSettings; }
        public void setColorSettings(ColorSettings colorSettings) { this.colorSettings = colorSettings; }
        public void setTexture(String texture) { this.texture = texture; }
        public void setStyleId(String styleId) { this.styleKey = nonNull(styleId); }

        /** The lipstick values of this state in the stored lipstick data form. */
        public com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.YmkDatabaseQuery.LipstickResult.LipstickData getLipstickData() {
            // Gloss and shimmer values are rounded and written as strings; without color settings
            // those slots are empty. Texture, shimmer density, size, gloss and shimmer intensity
            // take the same slots as in createLipstickData below.
            ColorSettings cs = colorSettings;
            return new com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.YmkDatabaseQuery.LipstickResult.LipstickData(
                    patternGuid, paletteGuid, texture != null ? String.valueOf(texture) : "", "", "",
                    "", "", cs != null ? String.valueOf(Math.round(cs.getShimmerDensity())) : "",
                    cs != null ? String.valueOf(Math.round(cs.getShimmerSize())) : "", "", "",
                    cs != null ? String.valueOf(Math.round(cs.getGloss())) : "",
                    cs != null ? String.valueOf(Math.round(cs.getShimmerIntensity())) : "", "");
        }

        /** Lipstick data holding the texture values given (reflection is the shimmer color). */
        public static com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.YmkDatabaseQuery.LipstickResult.LipstickData createLipstickData(
                int gloss, int reflection, int texture, int shimmerDensity, int shimmerSize, int shimmerIntensity, int transparency) {
            // Every value is written as a string in its slot; pattern and palette stay empty.
            return new com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.YmkDatabaseQuery.LipstickResult.LipstickData(
                    "", "", String.valueOf(texture), "", "", "", String.valueOf(reflection), String.valueOf(shimmerDensity),
                    String.valueOf(shimmerSize), "", String.valueOf(transparency), String.valueOf(gloss), String.valueOf(shimmerIntensity), "");
        }
    }

    /**
     * The selection of a palette panel (its SKU).
     */
    public static class ColorState extends DataEditor {
        public ColorState(SkuMetadata metadata) {
            // Intensity mode starts as NORMAL.
            super(metadata);
        }

        public ColorState(ColorState other) {
            super(other);
            this.intensityMode = other.intensityMode;
        }

        @Override
        public ColorState copy() {
            return new ColorState(this);
        }

        private YMKPrimitiveData.FoundationIntensityMode intensityMode = YMKPrimitiveData.FoundationIntensityMode.NORMAL;

        public YMKPrimitiveData.FoundationIntensityMode getIntensityMode() {
            return intensityMode;
        }

        public void setIntensityMode(YMKPrimitiveData.FoundationIntensityMode intensityMode) {
            // Null falls back to NORMAL, so getIntensityMode never returns null.
            this.intensityMode = intensityMode != null ? intensityMode : YMKPrimitiveData.FoundationIntensityMode.NORMAL;
        }
    }

    public static class MakeupData extends DataEditor {
        public MakeupData() {
        }

        public MakeupData(DataEditor base) {
            super(base);
        }
    }

    public static class LipstickTextureInfo {
        private final float gloss;
        private final Object shimmerColor;
        private final float shimmerDensity;
        private final float shimmerSize;

        public LipstickTextureInfo(float gloss, Object shimmerColor, float shimmerDensity, float shimmerSize) {
            this.gloss = gloss;
            this.shimmerColor = shimmerColor;
            this.shimmerDensity = shimmerDensity;
            this.shimmerSize = shimmerSize;
        }

        public float getGloss() { return gloss; }
        public Object getShimmerColor() { return shimmerColor; }
        public float getShimmerDensity() { return shimmerDensity; }
        public float getShimmerSize() { return shimmerSize; }
    }

    public static class LipstickDataEditor extends DataEditor {
        private final Object textureType;
        private final LipstickTextureInfo textureInfo;

        public LipstickDataEditor(SkuMetadata metadata, String patternGuid, String paletteGuid, String styleKey,
                                  List<? extends YMKPrimitiveData.ColorPrimitive> colors, int intensity, Object textureType, LipstickTextureInfo textureInfo) {
            super(metadata, patternGuid, paletteGuid, null, styleKey, colors, intensity);
            this.textureType = textureType;
            this.textureInfo = textureInfo;
        }

        public Object getTextureType() { return textureType; }
        public LipstickTextureInfo getTextureInfo() { return textureInfo; }
    }

    public static class LipstickAdjustment {
        private final float colorValue;
        private final float highlight;
        private final float brightness;
        private final Object finish;

        public LipstickAdjustment(float colorValue, float highlight, float brightness, Object finish) {
            this.colorValue = colorValue;
            this.highlight = highlight;
            this.brightness = brightness;
            this.finish = finish;
        }

        public float getColorValue() { return colorValue; }
        public float getHighlight() { return highlight; }
        public float getBrightness() { return brightness; }
        public Object getFinish() { return finish; }
    }

    /**
     * An accessory (earrings, eyewear, hat, hair band, necklace) as placed on the photo.
     */
    public static class AccessoryEditCommand extends EditCommandState {
        private final Object adjustment;
        private final boolean[] flags;

        public AccessoryEditCommand(SkuMetadata metadata, String patternGuid, Object adjustment, boolean... flags) {
            // An accessory has no palette, SKU guid or colors of its own, and its intensity is
            // fixed at 100.
            super(metadata, patternGuid, null, null, null, 100);
            this.adjustment = adjustment;
            // The flags are cloned, so the caller's array does not reach the command; null gives
            // no flags.
            this.flags = flags != null ? flags.clone() : new boolean[0];
        }

        AccessoryEditCommand(AccessoryEditCommand other) {
            super(other);
            this.adjustment = other.adjustment;
            this.flags = other.flags;
        }

        @Override
        public AccessoryEditCommand copy() {
            return new AccessoryEditCommand(this);
        }

        public Object getAdjustment() { return adjustment; }

        public boolean getFlag(int i) {
            // An index at or past the flag count is false; a negative index throws
            // ArrayIndexOutOfBoundsException.
            return i < flags.length && flags[i];
        }
    }

    public static class EarringsEditCommand extends AccessoryEditCommand {
        public EarringsEditCommand(SkuMetadata metadata, String patternGuid, Object leftAdjustment, Object rightAdjustment,
                                   boolean a, boolean b, boolean c, boolean d) {
            // The four booleans become flags 0 to 3 in order.
            super(metadata, patternGuid, leftAdjustment, a, b, c, d);
        }
    }

    public static class EyeWearEditCommand extends AccessoryEditCommand {
        public EyeWearEditCommand(SkuMetadata metadata, String patternGuid, Object adjustment, boolean flag) {
            super(metadata, patternGuid, adjustment, flag);
        }
    }

    public static class HairBandEditCommand extends AccessoryEditCommand {
        public HairBandEditCommand(SkuMetadata metadata, String patternGuid, Object adjustment, boolean flag) {
            super(metadata, patternGuid, adjustment, flag);
        }

        HairBandEditCommand(HairBandEditCommand other) {
            super(other);
        }

        /** A copy that stays a HairBandEditCommand, as the getter of a copied center reads it. */
        @Override
        public HairBandEditCommand copy() {
            return new HairBandEditCommand(this);
        }
    }

    public static class HatEditCommand extends AccessoryEditCommand {
        public HatEditCommand(SkuMetadata metadata, String patternGuid, Object adjustment, boolean flag) {
            super(metadata, patternGuid, adjustment, flag);
        }
    }

    public static class NecklaceEditCommand extends AccessoryEditCommand {
        public NecklaceEditCommand(SkuMetadata metadata, String patternGuid, Object adjustment, boolean flag) {
            super(metadata, patternGuid, adjustment, flag);
        }

        NecklaceEditCommand(NecklaceEditCommand other) {
            super(other);
        }

        /** A copy that stays a NecklaceEditCommand, as the getter of a copied center reads it. */
        @Override
        public NecklaceEditCommand copy() {
            return new NecklaceEditCommand(this);
        }
    }

    public static class EarringsSetting extends AccessoryEditCommand {
        public EarringsSetting(DataEditor item, String paletteGuid, Object adjustment, Object textureAdjustment,
                               boolean a, boolean b, boolean c, boolean d) {
            // Metadata and pattern come from the item, or null and empty when there is none; the
            // palette is set afterwards.
            super(item != null ? item.getMetadata() : null, item != null ? item.getPatternGuid() : "", adjustment, a, b, c, d);
            setPaletteGuid(paletteGuid);
        }

        public EarringsSetting(SkuMetadata metadata, String patternGuid, Object adjustment, Object textureAdjustment,
                               boolean a, boolean b, boolean c, boolean d) {
            super(metadata, patternGuid, adjustment, a, b, c, d);
        }
    }

    public static class EyeWearSetting extends AccessoryEditCommand {
        public EyeWearSetting(DataEditor item, String paletteGuid, Object adjustment, boolean flag) {
            super(item != null ? item.getMetadata() : null, item != null ? item.getPatternGuid() : "", adjustment, flag);
            setPaletteGuid(paletteGuid);
        }

        public EyeWearSetting(SkuMetadata metadata, String patternGuid, Object adjustment, boolean flag) {
            super(metadata, patternGuid, adjustment, flag);
        }
    }

    public static class HatSetting extends AccessoryEditCommand {
        public HatSetting(DataEditor item, String paletteGuid, Object adjustment, boolean flag) {
            super(item != null ? item.getMetadata() : null, item != null ? item.getPatternGuid() : "", adjustment, flag);
            setPaletteGuid(paletteGuid);
        }

        public HatSetting(SkuMetadata metadata, String patternGuid, Object adjustment, boolean flag) {
            super(metadata, patternGuid, adjustment, flag);
        }
    }

    /**
     * A makeup feature setting with its adjustment.
     */
    public static class MakeupSetting extends DataEditor {
        private final Object adjustment;

        public MakeupSetting(SkuMetadata metadata, String patternGuid, String paletteGuid,
                             List<? extends YMKPrimitiveData.ColorPrimitive> colors, float intensity, String skuGuid,
                             Object adjustment, boolean a, boolean b) {
            // The intensity is rounded to an int; 49.5 gives 50.
            super(metadata, patternGuid, paletteGuid, skuGuid, colors, Math.round(intensity));
            this.adjustment = adjustment;
        }

        public Object getAdjustment() {
            return adjustment;
        }
    }

    public static class EditCommandState extends DataEditor {
        public EditCommandState() {
        }

        public EditCommandState(SkuMetadata metadata, String patternGuid, String paletteGuid, String skuGuid,
                                List<? extends YMKPrimitiveData.ColorPrimitive> colors, int intensity) {
            super(metadata, patternGuid, paletteGuid, skuGuid, colors, intensity);
        }

        public YMKPrimitiveData.Mask getEditedMask() { return getMask(); }

        /** An accessory is set (a pattern, palette or SKU). */
        public boolean hasChanges() { return !isEmpty(); }

        public EditCommandState(DataEditor other) {
            super(other);
            // Variant and position are taken only from another command state; from a plain editor
            // they stay null and NONE.
            if (other instanceof EditCommandState) {
                this.variant = ((EditCommandState) other).variant;
                this.position = ((EditCommandState) other).position;
            }
        }

        /** The variant of the accessory pattern (e.g. a frame color); null when it has none. */
        private String variant;
        private YMKPrimitiveData.Effect.Position position = YMKPrimitiveData.Effect.Position.NONE;

        public String getVariant() { return variant; }
        public void setVariant(String variant) { this.variant = variant; }
        public YMKPrimitiveData.Effect.Position getPosition() { return position; }
        public void setPosition(YMKPrimitiveData.Effect.Position position) { this.position = position; }
    }

    public static class EditData extends DataEditor {
        public EditData() {
        }

        public EditData(DataEditor other) {
            super(other);
        }
    }

    public static class TryOutData extends DataEditor {
        public TryOutData() {
        }

        public TryOutData(DataEditor other) {
            super(other);
        }
    }

    public static class HairItem extends DataEditor {
        public HairItem() {
        }

        public HairItem(DataEditor other) {
            super(other);
        }

        private boolean reversed;

        public List<String> getPaletteGuids() {
            List<String> guids = new ArrayList<>();
            // One palette guid, or none when the palette is empty.
            if (!TextUtils.isEmpty(getPaletteGuid())) {
                guids.add(getPaletteGuid());
            }
            return guids;
        }

        public List<Integer> getIntensities() {
            List<Integer> values = new ArrayList<>();
            // Reads each color's own intensity, in list order.
            for (YMKPrimitiveData.ColorPrimitive color : colors) {
                values.add(color.getIntensity());
            }
            return values;
        }

        public boolean isReversed() { return reversed; }

        public void setReversed(boolean reversed) { this.reversed = reversed; }
    }

    public static class DoubleEyelidItem extends DataEditor {
        public DoubleEyelidItem() {
        }

        public DoubleEyelidItem(DataEditor other) {
            super(other);
        }

        @Override
        public DoubleEyelidItem copy() {
            return new DoubleEyelidItem(this);
        }
    }

    public static class SkuSelection extends DataEditor {
        public SkuSelection() {
        }

        public SkuSelection(DataEditor other) {
            super(other);
        }
    }

    public static class FaceContourItem extends PatternItem {
        public FaceContourItem(SkuMetadata metadata, String patternGuid, String paletteGuid,
                               List<? extends YMKPrimitiveData.ColorPrimitive> colors, int x, String style, int colorIndex, int paletteColorIndex) {
            super(metadata, patternGuid, paletteGuid, colors, x, style, colorIndex, paletteColorIndex);
        }
    }

    /**
     * The pattern of the look applied to the photo.
     */
    public static class PatternEntry {
        private final String patternGuid;

        public PatternEntry(String patternGuid) {
            // Null becomes the empty string.
            this.patternGuid = patternGuid != null ? patternGuid : "";
        }

        public String getPatternId() {
            return getPatternGuid();
        }

        public String getPatternGuid() {
            return patternGuid;
        }
    }

    public PatternEntry getPatternEntry() {
        // The entry carries the look guid, not an editor's pattern.
        return new PatternEntry(lookGuid);
    }

    /**
     * Lipstick colour adjustments (each -100..100) as the lipstick editor sets them.
     */
    public static class LipstickEditData extends DataEditor {
        private final int[] adjustments;

        public LipstickEditData(int... adjustments) {
            // Order, as getLipstickData reads them: red, green, blue, tone, highlight, brightness,
            // finish. The values are cloned; null gives none.
            this.adjustments = adjustments != null ? adjustments.clone() : new int[0];
        }

        private LipstickEditData(LipstickEditData other) {
            super(other);
            this.adjustments = other.adjustments.clone();
            this.tone = other.tone;
            this.adjustment = other.adjustment;
        }

        @Override
        public LipstickEditData copy() {
            return new LipstickEditData(this);
        }

        /**
         * The look values in the stored lipstick data form: the color (red, green, blue as one color),
         * tone, highlight, brightness and finish (see LipstickData#getColorValue ...).
         */
        public static com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.YmkDatabaseQuery.LipstickResult.LipstickData createLipstickData(
                int red, int green, int blue, int cyanMagenta, int highMidLow, int brightDark, int semiGlossyMatte) {
            // Color.rgb packs the channels into one opaque ARGB int: (255, 0, 0) gives 0xFFFF0000,
            // written as "-65536".
            return toLipstickData(android.graphics.Color.rgb(red, green, blue), cyanMagenta, highMidLow, brightDark, semiGlossyMatte);
        }

        private static com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.YmkDatabaseQuery.LipstickResult.LipstickData toLipstickData(
                int color, int tone, int highlight, int brightness, int finish) {
            // Color, tone, highlight, brightness and finish take fixed slots; every other slot is
            // empty.
            return new com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.YmkDatabaseQuery.LipstickResult.LipstickData(
                    "", "", "", "", "", String.valueOf(color), String.valueOf(tone), String.valueOf(highlight),
                    String.valueOf(brightness), "", String.valueOf(finish), "", "", "");
        }

        private Integer tone;
        private LipstickAdjustment adjustment;

        public int getAdjustment(int i) {
            // A missing value reads as 0; a negative index throws ArrayIndexOutOfBoundsException.
            return i < adjustments.length ? adjustments[i] : 0;
        }

        public void setTone(int tone) {
            this.tone = tone;
        }

        public void setAdjustment(LipstickAdjustment adjustment) {
            this.adjustment = adjustment;
        }

        /** The look values set on the edit, else those it was created with. */
        public com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.YmkDatabaseQuery.LipstickResult.LipstickData getLipstickData() {
            // A set adjustment wins over the created values, and a set tone over the fourth value.
            // LipstickEditData(255, 0, 0, 10, 20, 30, 1) without either gives color -65536, tone
            // 10, highlight 20, brightness 30 and finish 1; a finish that is not a Number falls
            // back to the seventh value.
            int color = adjustment != null ? Math.round(adjustment.getColorValue())
                    : android.graphics.Color.rgb(getAdjustment(0), getAdjustment(1), getAdjustment(2));
            return toLipstickData(color, tone != null ? tone : getAdjustment(3),
                    adjustment != null ? Math.round(adjustment.getHighlight()) : getAdjustment(4),
                    adjustment != null ? Math.round(adjustment.getBrightness()) : getAdjustment(5),
                    adjustment != null && adjustment.getFinish() instanceof Number ? ((Number) adjustment.getFinish()).intValue() : getAdjustment(6));
        }
    }
}

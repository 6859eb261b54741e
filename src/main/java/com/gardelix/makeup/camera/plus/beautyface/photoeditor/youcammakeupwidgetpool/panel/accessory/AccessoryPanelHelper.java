/*
 * Gathers an accessory panel's edits for earrings, eyewear, hats, hair bands and necklaces, and
 * turns them into setting objects for the edit session. The apply and setup methods choose the
 * session the create methods read from and set the session type. One of them should therefore run
 * before any create call, or the create calls read the default new session. Placements come either
 * from the setters or, through refresh, from each accessory's drawing control, and the enabled
 * flags decide whether a placement is passed on. Pupil and camera flags are kept per style id, so
 * each style keeps its own flags.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.accessory;

import com.cyberlink.youcammakeup.jniproxy.BeautyAdjustment;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.Stylist;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.VenusHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.face.FaceDataUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.accessorypreviewview.AccessoryDrawingCtrl;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.accessorypreviewview.AccessoryDrawingCtrl.AccessoryType;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * What an accessory panel edits between the edit session and the drawing controls: the session it
 * works on, each accessory's placement, whether it is shown, and per style the flags that pin
 * earrings and eyewear to the pupils or a hat to the camera. The create methods turn that state
 * into the session's setting.
 */
final class AccessoryPanelHelper {
    /**
     * Positions of the four flags inside each style's array in pupilMatches; eyewear stores its
     * single flag in the LEFT_X slot.
     */
    private static final int LEFT_X = 0;
    private static final int LEFT_Y = 1;
    private static final int RIGHT_X = 2;
    private static final int RIGHT_Y = 3;

    /**
     * Starts as a fresh session until attach replaces it.
     */
    private DataEditCenter session = new DataEditCenter();
    /**
     * An absent key means no placement, and drawingOf passes null on for it.
     */
    private final Map<AccessoryType, BeautyAdjustment> drawings = new EnumMap<>(AccessoryType.class);
    /**
     * An absent key counts as enabled in drawingOf.
     */
    private final Map<AccessoryType, Boolean> enabled = new EnumMap<>(AccessoryType.class);
    /**
     * Keyed by style id; each value is a four-flag array indexed by the constants above.
     */
    private final Map<String, boolean[]> pupilMatches = new HashMap<>();
    private final Map<String, Boolean> hatToCamera = new HashMap<>();
    private String hairBandItemId = "";
    private boolean hairBandApplied;
    private boolean necklaceApplied;
    private boolean needsRefresh;
    private boolean stateLoaded;

    /** The accessory is taken from this session and drawn for this kind of session. */
    private void attach(DataEditCenter session, FaceDataUnit.SessionType sessionType) {
        this.session = session;
        // The session type is stored through a static call, not kept in this helper.
        VenusHelper.setSessionType(sessionType);
    }

    void applyEarrings(DataEditCenter session, FaceDataUnit.SessionType sessionType) {
        attach(session, sessionType);
    }

    void applyEyeWear(DataEditCenter session, FaceDataUnit.SessionType sessionType) {
        attach(session, sessionType);
    }

    void applyHat(DataEditCenter session, FaceDataUnit.SessionType sessionType) {
        attach(session, sessionType);
    }

    void setupHairBand(DataEditCenter session, FaceDataUnit.SessionType sessionType) {
        attach(session, sessionType);
    }

    void setupNecklace(DataEditCenter session, FaceDataUnit.SessionType sessionType) {
        attach(session, sessionType);
    }

    /** The accessory's drawing goes back to its saved placement. */
    private void refresh(AccessoryType type) {
        // Restore has to come first so that the stored setting is the restored placement. This
        // overwrites any placement given through the setters.
        AccessoryDrawingCtrl.getInstance(type).restore();
        drawings.put(type, AccessoryDrawingCtrl.getInstance(type).getDrawingSetting());
    }

    void refreshLeftEarring() {
        refresh(AccessoryType.LEFT_EARRING);
    }

    void refreshRightEarring() {
        refresh(AccessoryType.RIGHT_EARRING);
    }

    void refreshEyeWear() {
        refresh(AccessoryType.EYE_WEAR);
    }

    void refreshHat() {
        refresh(AccessoryType.HAT);
    }

    void refreshHairBand() {
        refresh(AccessoryType.HAIR_BAND);
    }

    void refreshNecklace() {
        refresh(AccessoryType.NECKLACE);
    }

    private boolean[] matchesOf(String styleGuid) {
        boolean[] matches = pupilMatches.get(styleGuid);
        // Created on first use with all flags false and kept in the map, so the setters write into
        // the same array later reads return. Reads also create an entry.
        if (matches == null) {
            matches = new boolean[4];
            pupilMatches.put(styleGuid, matches);
        }
        return matches;
    }

    void setMatchLeftPupilX(String styleGuid, boolean match) {
        matchesOf(styleGuid)[LEFT_X] = match;
    }

    void setMatchLeftPupilY(String styleGuid, boolean match) {
        matchesOf(styleGuid)[LEFT_Y] = match;
    }

    void setMatchRightPupilX(String styleGuid, boolean match) {
        matchesOf(styleGuid)[RIGHT_X] = match;
    }

    void setMatchRightPupilY(String styleGuid, boolean match) {
        matchesOf(styleGuid)[RIGHT_Y] = match;
    }

    /** Eyewear has one flag: it follows both pupils. */
    void setMatchEyeWearPupil(String patternGuid, boolean match) {
        // Unlike the earring setters, this takes a pattern id and looks up its style, the same
        // lookup createEyeWearSetting performs.
        matchesOf(Stylist.getStyleGuid(patternGuid))[LEFT_X] = match;
    }

    void setHatToCamera(String patternGuid, boolean toCamera) {
        // A style with no entry reads as not pinned to the camera in createHatSetting.
        hatToCamera.put(Stylist.getStyleGuid(patternGuid), toCamera);
    }

    /** The engine has to draw the accessory again before the next preview. */
    void setNeedsRefresh(boolean needsRefresh) {
        this.needsRefresh = needsRefresh;
    }

    /** The stored hair band or necklace state has been read into the panel. */
    void setStateLoaded(boolean stateLoaded) {
        this.stateLoaded = stateLoaded;
    }

    /** A null placement means the engine has no data for the accessory: it is dropped. */
    private void setDrawing(AccessoryType type, BeautyAdjustment drawing) {
        if (drawing == null) {
            // Removing the entry makes the accessory read as never placed, so drawingOf returns
            // null for it.
            drawings.remove(type);
        } else {
            drawings.put(type, drawing);
        }
    }

    void setLeftEarringDrawing(BeautyAdjustment drawing) {
        setDrawing(AccessoryType.LEFT_EARRING, drawing);
    }

    void setRightEarringDrawing(BeautyAdjustment drawing) {
        setDrawing(AccessoryType.RIGHT_EARRING, drawing);
    }

    void setEyeWearDrawing(BeautyAdjustment drawing) {
        setDrawing(AccessoryType.EYE_WEAR, drawing);
    }

    void setHatDrawing(BeautyAdjustment drawing) {
        setDrawing(AccessoryType.HAT, drawing);
    }

    void setHairBandDrawing(BeautyAdjustment drawing) {
        setDrawing(AccessoryType.HAIR_BAND, drawing);
    }

    void setNecklaceDrawing(BeautyAdjustment drawing) {
        setDrawing(AccessoryType.NECKLACE, drawing);
    }

    /**
     * Both earrings share one switch.
     */
    void setEarringsEnabled(boolean on) {
        enabled.put(AccessoryType.LEFT_EARRING, on);
        enabled.put(AccessoryType.RIGHT_EARRING, on);
    }

    void setEyeWearEnabled(boolean on) {
        enabled.put(AccessoryType.EYE_WEAR, on);
    }

    void setHatEnabled(boolean on) {
        enabled.put(AccessoryType.HAT, on);
    }

    void setHairBandEnabled(boolean on) {
        enabled.put(AccessoryType.HAIR_BAND, on);
    }

    void setNecklaceEnabled(boolean on) {
        enabled.put(AccessoryType.NECKLACE, on);
    }

    /** Disabled accessories keep no placement in the settings made from this state. */
    private BeautyAdjustment drawingOf(AccessoryType type) {
        Boolean on = enabled.get(type);
        // Only an explicit false hides the placement. The placement itself stays in drawings, so
        // enabling the accessory again brings it back.
        return on == null || on ? drawings.get(type) : null;
    }

    void updateHairBand(String itemId, boolean applied) {
        // Null becomes an empty id, so the hair band command never receives a null item id from
        // here.
        hairBandItemId = itemId == null ? "" : itemId;
        hairBandApplied = applied;
    }

    void updateNecklace(boolean applied) {
        necklaceApplied = applied;
    }

    DataEditCenter.EarringsSetting createEarringsSetting() {
        DataEditCenter.DataEditor item = session.getEarringsSetting();
        // Flags are looked up by the style of the session's current earring pattern. With no item,
        // an empty pattern id is looked up and the palette id passed is empty.
        boolean[] matches = matchesOf(Stylist.getStyleGuid(item == null ? "" : item.getPatternGuid()));
        return new DataEditCenter.EarringsSetting(item, item == null ? "" : item.getPaletteGuid(),
                drawingOf(AccessoryType.LEFT_EARRING), drawingOf(AccessoryType.RIGHT_EARRING),
                matches[LEFT_X], matches[LEFT_Y], matches[RIGHT_X], matches[RIGHT_Y]);
    }

    DataEditCenter.EyeWearSetting createEyeWearSetting() {
        DataEditCenter.DataEditor item = session.getEyeWearSetting();
        boolean[] matches = matchesOf(Stylist.getStyleGuid(item == null ? "" : item.getPatternGuid()));
        // Only the LEFT_X flag is passed, matching where setMatchEyeWearPupil writes.
        return new DataEditCenter.EyeWearSetting(item, item == null ? "" : item.getPaletteGuid(),
                drawingOf(AccessoryType.EYE_WEAR), matches[LEFT_X]);
    }

    DataEditCenter.HatSetting createHatSetting() {
        DataEditCenter.DataEditor item = session.getHatSetting();
        Boolean toCamera = hatToCamera.get(Stylist.getStyleGuid(item == null ? "" : item.getPatternGuid()));
        // A missing entry and a false entry both give false.
        return new DataEditCenter.HatSetting(item, item == null ? "" : item.getPaletteGuid(),
                drawingOf(AccessoryType.HAT), toCamera != null && toCamera);
    }

    DataEditCenter.HairBandEditCommand createHairBandCommand() {
        DataEditCenter.HairBandEditCommand state = session.getHairBandState();
        // Metadata comes from the session's stored state, or null if it has none. Item id,
        // placement and the applied flag come from this panel.
        return new DataEditCenter.HairBandEditCommand(state == null ? null : state.getMetadata(), hairBandItemId,
                drawingOf(AccessoryType.HAIR_BAND), hairBandApplied);
    }

    DataEditCenter.NecklaceEditCommand createNecklaceCommand() {
        DataEditCenter.NecklaceEditCommand state = session.getNecklaceState();
        // Unlike the hair band, the pattern id is taken from the session's stored state, and is
        // empty when there is none. Only the placement and the applied flag come from the panel.
        return new DataEditCenter.NecklaceEditCommand(state == null ? null : state.getMetadata(),
                state == null ? "" : state.getPatternGuid(), drawingOf(AccessoryType.NECKLACE), necklaceApplied);
    }
}

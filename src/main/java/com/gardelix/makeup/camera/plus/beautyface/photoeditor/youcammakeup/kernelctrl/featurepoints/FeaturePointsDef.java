/*
 * Names 64 facial landmark points and hands out fixed subsets of them grouped by face region. The
 * FeaturePoints enum fixes each landmark's identity and ordinal. Every static getter builds a new
 * mutable list of those constants, in an order chosen for that subset rather than in ordinal
 * order. FeatureSets is a separate enum that no getter here reads. The class keeps no state, so
 * the getters can be called in any order, and each returned list belongs to its caller.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.featurepoints;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import static com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.featurepoints.FeaturePointsDef.FeaturePoints.*;

/**
 * Holds only nested enums and static factory methods, so it is used without creating instances.
 */
public class FeaturePointsDef {

    /**
     * Declaration order sets each constant's ordinal, which the trailing comments record as 0 to
     * 63. Inserting or reordering a constant shifts every later ordinal, so those comments and
     * anything that indexes by ordinal would stop matching.
     */
    public enum FeaturePoints{
        LEFT_EYE_CENTER,//0
        LEFT_EYE_LEFT,//1
        LEFT_EYE_TOP,//2
        LEFT_EYE_RIGHT,//3
        LEFT_EYE_BOTTOM,//4
        RIGHT_EYE_CENTER,//5
        RIGHT_EYE_LEFT,//6
        RIGHT_EYE_TOP,//7
        RIGHT_EYE_RIGHT,//8
        RIGHT_EYE_BOTTOM,//9
        NOSE_TOP,//10
        NOSE_RIGHT,//11
        NOSE_BOTTOM,//12
        NOSE_LEFT,//13
        NOSE_BRIDGE_TOP,//14
        LEFT_SHAPE_TOP,//15
        LEFT_SHAPE_BOTTOM,//16
        RIGHT_SHAPE_TOP,//17
        RIGHT_SHAPE_BOTTOM,//18
        LEFT_EAR_TOP,//19
        LEFT_EAR_BOTTOM,//20
        RIGHT_EAR_TOP,//21
        RIGHT_EAR_BOTTOM,//22
        CHIN_CENTER,//23
        MOUTH_LEFT_CORNER,//24
        MOUTH_RIGHT_CORNER,//25
        MOUTH_TOP_LIP_1,//26
        MOUTH_TOP_LIP_2,//27
        MOUTH_BOTTOM_LIP_1,//28
        /**
         * MOUTH_BOTTOM_LIP_2 here and MOUTH_CENTER below are in none of the hand-written lists in
         * this class; callers get them only through getAllFeaturePoints.
         */
        MOUTH_BOTTOM_LIP_2,//29
        MOUTH_INTERP_TOP_LEFT,//30
        MOUTH_INTERP_TOP_RIGHT,//31
        MOUTH_INTERP_BOTTOM_LEFT,//32
        MOUTH_INTERP_BOTTOM_RIGHT,//33
        MOUTH_INTERP_LOWER_RIGHT,//34
        MOUTH_INTERP_LOWER_LEFT,//35
        MOUTH_INTERP_UPPER_RIGHT,//36
        MOUTH_INTERP_UPPER_LEFT,//37
        MOUTH_INTERP_INNER_RIGHT,//38
        MOUTH_INTERP_INNER_LEFT,//39
        MOUTH_CENTER,//40
        RIGHT_EYEBROW_LEFT,//41
        RIGHT_EYEBROW_TOP,// 42
        RIGHT_EYEBROW_RIGHT,//43
        /**
         * RIGHT_EYEBROW_BOTTOM and LEFT_EYEBROW_BOTTOM are also left out of every hand-written
         * list; the eyebrow groupings use the left, top and right points plus the BROW_3D points.
         */
        RIGHT_EYEBROW_BOTTOM,//44
        LEFT_EYEBROW_LEFT,//45
        LEFT_EYEBROW_TOP,//46
        LEFT_EYEBROW_RIGHT,//47
        LEFT_EYEBROW_BOTTOM,//48
        BROW_3D_RIGHT_OUTER,// 49
        BROW_3D_RIGHT_TOP_OUTER,// 50
        BROW_3D_RIGHT_TOP_MIDDLE,// 51
        BROW_3D_RIGHT_TOP_INNER,// 52
        BROW_3D_RIGHT_INNER,// 53
        BROW_3D_RIGHT_BOTTOM,// 54
        BROW_3D_LEFT_OUTER,// 55
        BROW_3D_LEFT_TOP_OUTER,// 56
        BROW_3D_LEFT_TOP_MIDDLE,// 57
        BROW_3D_LEFT_TOP_INNER,// 58
        BROW_3D_LEFT_INNER,// 59
        BROW_3D_LEFT_BOTTOM,// 60
        /**
         * The three forehead points appear only in the dense, full and all lists. The dense and
         * full lists order them LEFT, MIDDLE, RIGHT, which is ordinals 62, 61, 63.
         */
        FOREHEAD_MIDDLE,// 61
        FOREHEAD_LEFT,// 62
        FOREHEAD_RIGHT,// 63
    }

    /**
     * Twelve category constants. Nothing in this class maps a set to one of the point lists.
     */
    public enum FeatureSets {
        SKIN_SET,RESHAPE_SET, PIMPLE_SET, EYE_SET, CONTOUR_NOSE_SET, MOUTH_SET, EYEBROW_SET, LOOK_SET, FACE_TATTOO_SET, HAIR_SET, EYE_FEATURE_SET, ACCESSORY_SET
    }

    /**
     * Returns 55 points: every landmark except the two ear bottoms, MOUTH_BOTTOM_LIP_2,
     * MOUTH_CENTER, the two eyebrow bottoms and the three forehead points. Positions are not
     * ordinals. Index 1 holds RIGHT_EYE_CENTER (ordinal 5), and index 7 holds LEFT_EYE_LEFT
     * (ordinal 1), so a list position has to be mapped through the list itself.
     */
    public static List<FeaturePoints> getFaceFeaturePoints() {
        return Lists.newArrayList(
                LEFT_EYE_CENTER,
                RIGHT_EYE_CENTER,
                LEFT_SHAPE_TOP,
                LEFT_SHAPE_BOTTOM,
                RIGHT_SHAPE_TOP,
                RIGHT_SHAPE_BOTTOM,
                CHIN_CENTER,
                LEFT_EYE_LEFT,
                LEFT_EYE_RIGHT,
                LEFT_EYE_TOP,
                LEFT_EYE_BOTTOM,
                RIGHT_EYE_LEFT,
                RIGHT_EYE_RIGHT,
                RIGHT_EYE_TOP,
                RIGHT_EYE_BOTTOM,
                MOUTH_LEFT_CORNER,
                MOUTH_RIGHT_CORNER,
                MOUTH_TOP_LIP_1,
                MOUTH_INTERP_TOP_LEFT,
                MOUTH_INTERP_TOP_RIGHT,
                MOUTH_INTERP_BOTTOM_LEFT,
                MOUTH_INTERP_BOTTOM_RIGHT,
                MOUTH_INTERP_LOWER_RIGHT,
                MOUTH_INTERP_LOWER_LEFT,
                MOUTH_INTERP_UPPER_RIGHT,
                MOUTH_INTERP_UPPER_LEFT,
                MOUTH_TOP_LIP_2,
                MOUTH_BOTTOM_LIP_1,
                MOUTH_INTERP_INNER_RIGHT,
                MOUTH_INTERP_INNER_LEFT,
                NOSE_TOP,
                NOSE_RIGHT,
                NOSE_BOTTOM,
                NOSE_LEFT,
                NOSE_BRIDGE_TOP,
                LEFT_EAR_TOP,
                RIGHT_EAR_TOP,
                RIGHT_EYEBROW_LEFT,
                RIGHT_EYEBROW_TOP,
                RIGHT_EYEBROW_RIGHT,
                LEFT_EYEBROW_LEFT,
                LEFT_EYEBROW_TOP,
                LEFT_EYEBROW_RIGHT,
                BROW_3D_RIGHT_OUTER,// 49
                BROW_3D_RIGHT_TOP_OUTER,// 50
                BROW_3D_RIGHT_TOP_MIDDLE,// 51
                BROW_3D_RIGHT_TOP_INNER,// 52
                BROW_3D_RIGHT_INNER,// 53
                BROW_3D_RIGHT_BOTTOM,// 54
                BROW_3D_LEFT_OUTER,// 55
                BROW_3D_LEFT_TOP_OUTER,// 56
                BROW_3D_LEFT_TOP_MIDDLE,// 57
                BROW_3D_LEFT_TOP_INNER,// 58
                BROW_3D_LEFT_INNER,// 59
                BROW_3D_LEFT_BOTTOM// 60
        );
    }

    /**
     * Returns the five outline and chin points, in the same order they take at positions 2 through
     * 6 of getFaceFeaturePoints.
     */
    public static List<FeaturePoints> getShapeFeaturePoints() {
        return Lists.newArrayList(
                LEFT_SHAPE_TOP,
                LEFT_SHAPE_BOTTOM,
                RIGHT_SHAPE_TOP,
                RIGHT_SHAPE_BOTTOM,
                CHIN_CENTER);
    }

    /**
     * The list starts with capacity zero but can still grow. A new instance is made on each call,
     * so a caller that adds to it does not change what later calls return.
     */
    public static List<FeaturePoints> getEmptyFeaturePoints() {
        return new ArrayList<FeaturePoints>(0);
    }

    /**
     * Returns the ten eye points in declaration order. Here list index equals ordinal (0 through
     * 9), which most other lists in this class do not keep.
     */
    public static List<FeaturePoints> getEyeFeaturePoints() {
        return Lists.newArrayList(
                LEFT_EYE_CENTER,
                LEFT_EYE_LEFT,
                LEFT_EYE_TOP,
                LEFT_EYE_RIGHT,
                LEFT_EYE_BOTTOM,
                RIGHT_EYE_CENTER,
                RIGHT_EYE_LEFT,
                RIGHT_EYE_TOP,
                RIGHT_EYE_RIGHT,
                RIGHT_EYE_BOTTOM);
    }

    /**
     * Returns 17 points. The first 15 are ordinals 0 through 14 in order, so index equals ordinal
     * there. The ear tops, ordinals 19 and 21, then sit at positions 15 and 16, so the match
     * breaks at the end.
     */
    public static List<FeaturePoints> getEyeNoseEarFeaturePoints() {
        return Lists.newArrayList(
                LEFT_EYE_CENTER,
                LEFT_EYE_LEFT,
                LEFT_EYE_TOP,
                LEFT_EYE_RIGHT,
                LEFT_EYE_BOTTOM,
                RIGHT_EYE_CENTER,
                RIGHT_EYE_LEFT,
                RIGHT_EYE_TOP,
                RIGHT_EYE_RIGHT,
                RIGHT_EYE_BOTTOM,
                NOSE_TOP,
                NOSE_RIGHT,
                NOSE_BOTTOM,
                NOSE_LEFT,
                NOSE_BRIDGE_TOP,
                LEFT_EAR_TOP,
                RIGHT_EAR_TOP);
    }

    /**
     * Returns 15 mouth points in the same order they take at positions 15 through 29 of
     * getFaceFeaturePoints. MOUTH_TOP_LIP_2 (ordinal 27) comes after the interpolated points
     * (ordinals 30 to 37), so this order is not ordinal order either.
     */
    public static List<FeaturePoints> getMouthFeaturePoints() {
        return Lists.newArrayList(
                MOUTH_LEFT_CORNER,
                MOUTH_RIGHT_CORNER,
                MOUTH_TOP_LIP_1,
                MOUTH_INTERP_TOP_LEFT,
                MOUTH_INTERP_TOP_RIGHT,
                MOUTH_INTERP_BOTTOM_LEFT,
                MOUTH_INTERP_BOTTOM_RIGHT,
                MOUTH_INTERP_LOWER_RIGHT,
                MOUTH_INTERP_LOWER_LEFT,
                MOUTH_INTERP_UPPER_RIGHT,
                MOUTH_INTERP_UPPER_LEFT,
                MOUTH_TOP_LIP_2,
                MOUTH_BOTTOM_LIP_1,
                MOUTH_INTERP_INNER_RIGHT,
                MOUTH_INTERP_INNER_LEFT);
    }

    /**
     * Returns 20 points: the six left, top and right eyebrow points, all twelve BROW_3D points,
     * and then the two ear tops.
     */
    public static List<FeaturePoints> getEyebrowFeaturePoints() {
        return Lists.newArrayList(
                RIGHT_EYEBROW_LEFT,
                RIGHT_EYEBROW_TOP,
                RIGHT_EYEBROW_RIGHT,
                LEFT_EYEBROW_LEFT,
                LEFT_EYEBROW_TOP,
                LEFT_EYEBROW_RIGHT,
                BROW_3D_RIGHT_OUTER,// 49
                BROW_3D_RIGHT_TOP_OUTER,// 50
                BROW_3D_RIGHT_TOP_MIDDLE,// 51
                BROW_3D_RIGHT_TOP_INNER,// 52
                BROW_3D_RIGHT_INNER,// 53
                BROW_3D_RIGHT_BOTTOM,// 54
                BROW_3D_LEFT_OUTER,// 55
                BROW_3D_LEFT_TOP_OUTER,// 56
                BROW_3D_LEFT_TOP_MIDDLE,// 57
                BROW_3D_LEFT_TOP_INNER,// 58
                BROW_3D_LEFT_INNER,// 59
                BROW_3D_LEFT_BOTTOM,// 60
                LEFT_EAR_TOP,
                RIGHT_EAR_TOP);
    }

    /**
     * Returns 14 points: the eight eye corner points without the eye centers, the two top outline
     * points, and then the ear bottoms before the ear tops.
     */
    public static List<FeaturePoints> getEyeAndEarFeaturePoints() {
        return Lists.newArrayList(
                LEFT_EYE_LEFT,
                LEFT_EYE_TOP,
                LEFT_EYE_RIGHT,
                LEFT_EYE_BOTTOM,
                RIGHT_EYE_LEFT,
                RIGHT_EYE_TOP,
                RIGHT_EYE_RIGHT,
                RIGHT_EYE_BOTTOM,
                LEFT_SHAPE_TOP,
                RIGHT_SHAPE_TOP,
                LEFT_EAR_BOTTOM,
                RIGHT_EAR_BOTTOM,
                LEFT_EAR_TOP,
                RIGHT_EAR_TOP);
    }

    /**
     * Returns 60 points. These are the 55 of getFaceFeaturePoints in the same order, with
     * LEFT_EAR_BOTTOM and RIGHT_EAR_BOTTOM added right after the two ear tops and the forehead
     * points at the end. Positions 0 through 36 therefore line up with the face list, and later
     * ones are shifted.
     */
    public static List<FeaturePoints> getDenseFeaturePoints() {
        return Lists.newArrayList(
                LEFT_EYE_CENTER,
                RIGHT_EYE_CENTER,
                LEFT_SHAPE_TOP,
                LEFT_SHAPE_BOTTOM,
                RIGHT_SHAPE_TOP,
                RIGHT_SHAPE_BOTTOM,
                CHIN_CENTER,
                LEFT_EYE_LEFT,
                LEFT_EYE_RIGHT,
                LEFT_EYE_TOP,
                LEFT_EYE_BOTTOM,
                RIGHT_EYE_LEFT,
                RIGHT_EYE_RIGHT,
                RIGHT_EYE_TOP,
                RIGHT_EYE_BOTTOM,
                MOUTH_LEFT_CORNER,
                MOUTH_RIGHT_CORNER,
                MOUTH_TOP_LIP_1,
                MOUTH_INTERP_TOP_LEFT,
                MOUTH_INTERP_TOP_RIGHT,
                MOUTH_INTERP_BOTTOM_LEFT,
                MOUTH_INTERP_BOTTOM_RIGHT,
                MOUTH_INTERP_LOWER_RIGHT,
                MOUTH_INTERP_LOWER_LEFT,
                MOUTH_INTERP_UPPER_RIGHT,
                MOUTH_INTERP_UPPER_LEFT,
                MOUTH_TOP_LIP_2,
                MOUTH_BOTTOM_LIP_1,
                MOUTH_INTERP_INNER_RIGHT,
                MOUTH_INTERP_INNER_LEFT,
                NOSE_TOP,
                NOSE_RIGHT,
                NOSE_BOTTOM,
                NOSE_LEFT,
                NOSE_BRIDGE_TOP,
                LEFT_EAR_TOP,
                RIGHT_EAR_TOP,
                LEFT_EAR_BOTTOM,
                RIGHT_EAR_BOTTOM,
                RIGHT_EYEBROW_LEFT,
                RIGHT_EYEBROW_TOP,
                RIGHT_EYEBROW_RIGHT,
                LEFT_EYEBROW_LEFT,
                LEFT_EYEBROW_TOP,
                LEFT_EYEBROW_RIGHT,
                BROW_3D_RIGHT_OUTER,// 49
                BROW_3D_RIGHT_TOP_OUTER,// 50
                BROW_3D_RIGHT_TOP_MIDDLE,// 51
                BROW_3D_RIGHT_TOP_INNER,// 52
                BROW_3D_RIGHT_INNER,// 53
                BROW_3D_RIGHT_BOTTOM,// 54
                BROW_3D_LEFT_OUTER,// 55
                BROW_3D_LEFT_TOP_OUTER,// 56
                BROW_3D_LEFT_TOP_MIDDLE,// 57
                BROW_3D_LEFT_TOP_INNER,// 58
                BROW_3D_LEFT_INNER,// 59
                BROW_3D_LEFT_BOTTOM,// 60
                FOREHEAD_LEFT,
                FOREHEAD_MIDDLE,
                FOREHEAD_RIGHT);
    }

    /**
     * Has exactly the same 60 members as getDenseFeaturePoints, differing only in how the ears are
     * ordered. Dense has positions 35 to 38 as left top, right top, left bottom, right bottom;
     * here they are left top, left bottom, right top, right bottom. Pairing the two lists by
     * position swaps the entries at 36 and 37.
     */
    public static List<FeaturePoints> getFullFeaturePoints() {
        return Lists.newArrayList(
                LEFT_EYE_CENTER,
                RIGHT_EYE_CENTER,
                LEFT_SHAPE_TOP,
                LEFT_SHAPE_BOTTOM,
                RIGHT_SHAPE_TOP,
                RIGHT_SHAPE_BOTTOM,
                CHIN_CENTER,
                LEFT_EYE_LEFT,
                LEFT_EYE_RIGHT,
                LEFT_EYE_TOP,
                LEFT_EYE_BOTTOM,
                RIGHT_EYE_LEFT,
                RIGHT_EYE_RIGHT,
                RIGHT_EYE_TOP,
                RIGHT_EYE_BOTTOM,
                MOUTH_LEFT_CORNER,
                MOUTH_RIGHT_CORNER,
                MOUTH_TOP_LIP_1,
                MOUTH_INTERP_TOP_LEFT,
                MOUTH_INTERP_TOP_RIGHT,
                MOUTH_INTERP_BOTTOM_LEFT,
                MOUTH_INTERP_BOTTOM_RIGHT,
                MOUTH_INTERP_LOWER_RIGHT,
                MOUTH_INTERP_LOWER_LEFT,
                MOUTH_INTERP_UPPER_RIGHT,
                MOUTH_INTERP_UPPER_LEFT,
                MOUTH_TOP_LIP_2,
                MOUTH_BOTTOM_LIP_1,
                MOUTH_INTERP_INNER_RIGHT,
                MOUTH_INTERP_INNER_LEFT,
                NOSE_TOP,
                NOSE_RIGHT,
                NOSE_BOTTOM,
                NOSE_LEFT,
                NOSE_BRIDGE_TOP,
                LEFT_EAR_TOP,
                LEFT_EAR_BOTTOM,
                RIGHT_EAR_TOP,
                RIGHT_EAR_BOTTOM,
                RIGHT_EYEBROW_LEFT,
                RIGHT_EYEBROW_TOP,
                RIGHT_EYEBROW_RIGHT,
                LEFT_EYEBROW_LEFT,
                LEFT_EYEBROW_TOP,
                LEFT_EYEBROW_RIGHT,
                BROW_3D_RIGHT_OUTER,// 49
                BROW_3D_RIGHT_TOP_OUTER,// 50
                BROW_3D_RIGHT_TOP_MIDDLE,// 51
                BROW_3D_RIGHT_TOP_INNER,// 52
                BROW_3D_RIGHT_INNER,// 53
                BROW_3D_RIGHT_BOTTOM,// 54
                BROW_3D_LEFT_OUTER,// 55
                BROW_3D_LEFT_TOP_OUTER,// 56
                BROW_3D_LEFT_TOP_MIDDLE,// 57
                BROW_3D_LEFT_TOP_INNER,// 58
                BROW_3D_LEFT_INNER,// 59
                BROW_3D_LEFT_BOTTOM,// 60
                FOREHEAD_LEFT,
                FOREHEAD_MIDDLE,
                FOREHEAD_RIGHT);
    }

    /**
     * Builds the list from values(), which yields all 64 constants in declaration order, so index
     * equals ordinal throughout. This is the only getter that includes the mouth center, the
     * second bottom lip point and the eyebrow bottoms.
     */
    public static List<FeaturePoints> getAllFeaturePoints() {
        return Lists.newArrayList(FeaturePoints.values());
    }

}

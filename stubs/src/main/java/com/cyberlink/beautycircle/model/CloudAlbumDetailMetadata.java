// Replaces the BeautyCircle cloud-album model: what was applied to a saved photo, written as JSON.
package com.cyberlink.beautycircle.model;

import com.perfectcorp.model.Model;
import java.util.ArrayList;
import java.util.List;

public class CloudAlbumDetailMetadata extends Model {
    public String makeupVer;
    public String lookGuid;
    public String filterGuid;
    public String CoVer;
    public String CoGuid;
    public String actionType;
    public PhotoInfo photoInfo = new PhotoInfo();
    public ColorFeature blush;
    public ColorFeature skin_toner;
    public ColorFeature face_highlight;
    public ColorFeature face_contour;
    public ColorFeature face_art;
    public ColorFeature eye_shadow;
    public ColorFeature eye_line;
    public ColorFeature eye_lash;
    public ColorFeature eye_lid;
    public ColorFeature wig;
    public Eyebrow eye_brow;
    public EyeContact eye_contact;
    public Lipstick lipstick;
    public HairDye hair_dye;
    public Feature earrings;
    public Feature eye_wear;
    public Feature hair_band;
    public Feature hat;
    public Feature necklace;

    public static class Size extends Model {
        public int width;
        public int height;
    }

    public static class PhotoInfo extends Model {
        public Size before = new Size();
        public Size after = new Size();
    }

    public static class Item extends Model {
        public String skuId;
        public String skuItemId;
    }

    public static class Color extends Model {
        public String rgb;
        public int intensity;
        public int shimmer;
    }

    public static class Feature extends Model {
        public String skuId;
        public String skuItemId;
        public String skuSetId;
        public String styleGuid;
        public List<String> patternGuids;
        public List<Item> items;
    }

    public static class ColorFeature extends Feature {
        public List<Color> colors = new ArrayList<>();
    }

    public static class Eyebrow extends ColorFeature {
        public int hiddenIntensity;
        public int browdefinition;
        public int browcurvature;
        public int browthickness;
        public int browpositionx;
        public int browpositiony;
    }

    public static class EyeContact extends ColorFeature {
        public int radius;
    }

    public static class Lipstick extends ColorFeature {
    }

    public static class HairDye extends ColorFeature {
    }
}

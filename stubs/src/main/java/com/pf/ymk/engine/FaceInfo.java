// Stand-in for the native face engine; plain Java, no native code.
package com.pf.ymk.engine;

import com.cyberlink.youcammakeup.jniproxy.FaceRect;
import com.cyberlink.youcammakeup.jniproxy.IntVector;

/** What the engine learnt about one face: its rectangle, attributes and fitted models (none by default). */
public class FaceInfo {
    private final FaceRect face;
    private final Attributes attributes = new Attributes();
    private ModelData shapeData;
    private ModelData hairData;
    private ModelData eyeData;
    private ModelData lipData;

    public FaceInfo(FaceRect face) {
        this.face = face;
    }

    public FaceRect getFace() {
        return face;
    }

    public Attributes getAttributes() {
        return attributes;
    }

    public ModelData getShapeData() {
        return shapeData;
    }

    public void setShapeData(ModelData shapeData) {
        this.shapeData = shapeData;
    }

    public ModelData getHairData() {
        return hairData;
    }

    public void setHairData(ModelData hairData) {
        this.hairData = hairData;
    }

    public ModelData getEyeData() {
        return eyeData;
    }

    public void setEyeData(ModelData eyeData) {
        this.eyeData = eyeData;
    }

    public ModelData getLipData() {
        return lipData;
    }

    public void setLipData(ModelData lipData) {
        this.lipData = lipData;
    }

    public static class Attributes {
        private final IntVector hairColor = new IntVector();

        /** The measured hair colour as red, green, blue; empty when not measured. */
        public IntVector getHairColor() {
            return hairColor;
        }
    }

    /** A model file the engine fitted to the face. */
    public static class ModelData {
        private final String path;

        public ModelData(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }
    }
}

/*
 * Prepares the native engine by asking it which model versions it expects, extracting the matching
 * bundled model assets into the app's private files directory, and handing the resulting paths
 * back to that same engine. Two lazily initialized holders carry the shared state:
 * ModelConfig.instance is built first (create engine, read versions, ensure each file on disk),
 * and VenusHolder.instance then registers those paths with the engine. Each model file is cached
 * under its versioned name, so a version change extracts the new file and deletes older copies
 * with the same prefix and suffix.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.core;

import android.content.Context;

import com.cyberlink.youcammakeup.jniproxy.HairDyeParams;
import com.pf.common.AppContext;
import com.pf.common.utility.AssetUtils;
import com.pf.common.debug.NotAnError;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.Log;
import com.pf.common.utility.ThrowableUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.zip.ZipException;

/**
 * Each instance describes one model file; the subclasses fix the prefix and suffix and pick which
 * engine-reported version becomes the file name.
 */
public class ModelFile {
    private static final String TAG = "VenusModel";
    /**
     * Holds the version string passed to the constructor, used unchanged as the asset name under
     * model/ and as the file name on disk; prefix and suffix serve only to recognize older copies.
     */
    private final String fileName;
    private final String prefix;
    private final String suffix;

    private ModelFile(String prefix, String suffix, String version) {
        this.prefix = prefix;
        this.suffix = suffix;
        this.fileName = version;
    }

    /**
     * Returns the model's absolute path, extracting it only when no file of that name exists; an
     * existing file is reused without any content check, so cleanup and copying happen only on a
     * miss. A copy failure becomes an unchecked RuntimeException, which aborts config creation.
     */
    private static String ensureModelFile(ModelFile modelFile) {
        Context context = AppContext.getContext();
        String assetName = "model/" + modelFile.fileName;
        // The directory string ends in a slash, so this yields
        // <filesDir>/venus_model_6/<fileName>.
        String modelPath = getModelDirectory(context) + modelFile.fileName;
        File targetFile = new File(modelPath);
        if (!targetFile.exists()) {
            clearLegacyModelDirs(context, modelFile);
            try {
                extractAsset(context, assetName, targetFile);
            } catch (IOException e) {
                throw new RuntimeException("Cannot copy model. fileName=" + modelFile.fileName, e);
            }
        }
        return modelPath;
    }

    // Removes model folders of older layouts and outdated files of the same model.
    private static void clearLegacyModelDirs(Context context, ModelFile newestModel) {
        // Removes the unversioned folder; the loop below removes venus_model_2 through
        // venus_model_5, four folders, while the current venus_model_6 is left in place.
        FileUtils2.delete(new File(resolveAppPath(context, "venus_model/")));
        int version = 2;
        while (version < 6) {
            FileUtils2.delete(new File(resolveAppPath(context, "venus_model_" + version)));
            version++;
        }
        deleteStaleModels(context, newestModel);
    }

    /**
     * Only files in the current directory matching the model's prefix and suffix but not its exact
     * name are removed; e.g. with fileName YMK_Davinci_b.cade, a leftover YMK_Davinci_a.cade is
     * deleted and other models' files are untouched.
     */
    private static void deleteStaleModels(Context context, final ModelFile newestModel) {
        deleteFilesMatching(new File(getModelDirectory(context)), new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith(newestModel.prefix) && name.endsWith(newestModel.suffix) && !name.equals(newestModel.fileName);
            }
        });
    }

    private static void deleteFilesMatching(File folder, FilenameFilter filter) {
        // listFiles returns null when the folder does not exist yet or cannot be read, in which
        // case nothing is deleted.
        File[] filesToDelete = folder.listFiles(filter);
        if (filesToDelete != null) {
            deleteFiles(filesToDelete);
        }
    }

    private static void deleteFiles(File... files) {
        for (File file : files) {
            Log.debug(TAG, "deleteFile=" + file.getAbsolutePath());
            // A false result with the file already gone counts as success; a real failure is only
            // logged, so cleanup never blocks extraction.
            if (!file.delete() && file.exists()) {
                Log.warn(TAG, "Delete file failed. file=" + file.getAbsolutePath());
            }
        }
    }

    private static String getModelDirectory(Context context) {
        return resolveAppPath(context, "venus_model_6/");
    }

    /**
     * dirName is appended as given, so callers decide whether a trailing slash is present.
     */
    static String resolveAppPath(Context context, String dirName) {
        return context.getFilesDir().getAbsolutePath() + "/" + dirName;
    }

    static void extractAsset(Context context, String assetName, File targetFile) throws IOException {
        File parentDir = targetFile.getParentFile();
        // The parent is created before copying; if it is neither a directory nor creatable, the
        // copy is not attempted.
        if (!parentDir.isDirectory() && !parentDir.mkdirs()) {
            throw new IOException("Could not create directory at " + parentDir.getAbsolutePath());
        }
        // Retry on ZipException; the last attempt lets the exception through.
        int retry = 0;
        // Up to five attempts swallow ZipException, then a sixth runs unguarded, six in all; any
        // other IOException ends the method at once. If the first two attempts fail and the third
        // succeeds, it returns after the third.
        while (retry < 5) {
            try {
                AssetUtils.copyToFile(context, assetName, targetFile);
                return;
            } catch (ZipException e) {
                retry++;
            }
        }
        AssetUtils.copyToFile(context, assetName, targetFile);
    }

    public static VenusEngine getVenusEngine() {
        // The first call loads VenusHolder, whose initializer pulls ModelConfig.instance (engine,
        // versions, extracted files) before registering paths; JVM class initialization makes this
        // happen once and blocks concurrent callers until it finishes.
        return VenusHolder.instance;
    }

    public static ModelConfig getConfig() {
        // Returns the config without registering paths, so the engine held here has no paths set
        // until getVenusEngine has been called.
        return ModelConfig.instance;
    }

    public static void setHairDyeLivePaths() {
        ModelConfig config = getConfig();
        // A false result is only logged, with NotAnError attached for a stack trace; callers are
        // not told.
        if (!getVenusEngine().setHairDyeLiveModelPaths(config.hairDyePath)) {
            Log.error(TAG, "SetHairDyeLiveModelPaths failed: " + config.hairDyePath, new NotAnError());
        }
    }

    private static final class RegressorModel extends ModelFile {
        RegressorModel(ModelVersions modelVersions) {
            super("YMK_Venus_", ".regressor", modelVersions.regressorVersion);
        }
    }

    private static final class AcneSegModel extends ModelFile {
        private AcneSegModel(ModelVersions modelVersions) {
            super("acne_seg_init_net_", ".bin", modelVersions.acneSegVersion);
        }
    }

    private static final class AcneLevelModel extends ModelFile {
        private AcneLevelModel(ModelVersions modelVersions) {
            super("acne_level_init_net_", ".bin", modelVersions.acneLevelVersion);
        }
    }

    private static final class CadeModel extends ModelFile {
        CadeModel(ModelVersions modelVersions) {
            super("YMK_Davinci_", ".cade", modelVersions.cadeVersion);
        }
    }

    private static final class SegModel extends ModelFile {
        private SegModel(ModelVersions modelVersions) {
            super("seg_init_net_", "_android.bin", modelVersions.hairDyeVersion);
        }
    }

    private static final class ModelVersions {
        final String cadeVersion;
        final String classifierVersion;
        final String acneSegVersion;
        final String acneLevelVersion;
        final String hairDyeVersion;
        final String regressorVersion;

        ModelVersions(VenusEngine venus) {
            int result;
            HairDyeParams cadeRegressorClassifier = new HairDyeParams();
            // A non-zero result means failure and is reported in hex; on success slots 0, 1 and 2
            // hold the cade, regressor and classifier versions in that order.
            result = venus.getInternalModelVersion(cadeRegressorClassifier);
            if (result != 0) {
                // Any failure here is thrown during ModelConfig class initialization, so that
                // class cannot be used afterwards in this process.
                throw new RuntimeException("GetInternalModelVersion failed. result=" + Integer.toHexString(result));
            }
            this.cadeVersion = cadeRegressorClassifier.get(0);
            this.regressorVersion = cadeRegressorClassifier.get(1);
            this.classifierVersion = cadeRegressorClassifier.get(2);

            HairDyeParams hairDye = new HairDyeParams();
            boolean hairColorResult = venus.getHairColorModelVersion(hairDye);
            if (!hairColorResult) {
                throw new RuntimeException("GetHairColorModelVersion failed.");
            }
            this.hairDyeVersion = hairDye.get(0);

            HairDyeParams acne = new HairDyeParams();
            boolean acneResult = venus.getAcneDetectionModelVersion(acne);
            if (!acneResult) {
                throw new RuntimeException("GetAcneDetectionModelVersion failed.");
            }
            // For acne detection, slot 0 is the segmentation version and slot 1 the level version.
            this.acneSegVersion = acne.get(0);
            this.acneLevelVersion = acne.get(1);
            Log.debug(ModelFile.TAG, "cade=" + this.cadeVersion + ",  regressor=" + this.regressorVersion + ", classifier=" + this.classifierVersion + ", hairDye=" + this.hairDyeVersion + ", acneSeg=" + this.acneSegVersion + ", acneLevel=" + this.acneLevelVersion);
        }
    }

    private static class VenusHolder {
        static final VenusEngine instance = initVenus();

        private static VenusEngine initVenus() {
            ModelConfig config = ModelFile.getConfig();
            VenusEngine venus = config.venus;
            try {
                // This call is guarded only by the catch, which logs and rethrows any Throwable,
                // while the two boolean setters below just log a false result and continue.
                venus.setInternalModelPaths(config.cadePath, config.regressorPath, config.classifierPath);
                if (!venus.setHairDyeModelPaths(config.hairDyePath)) {
                    Log.error(ModelFile.TAG, "", new NotAnError("SetHairDyeModelPaths failed" + config.hairDyePath));
                }
                if (!venus.setAcneDetectionModelPaths(config.acneSegPath, config.acneLevelPath)) {
                    Log.error(ModelFile.TAG, "", new NotAnError("SetAcneDetectionModelPaths failed" + config.acneSegPath));
                }
                return venus;
            } catch (Throwable t) {
                Log.error(ModelFile.TAG, "BaseVenus.SetInternalModelPaths()", t);
                throw ThrowableUtils.propagate(t);
            }
        }
    }

    private static class ModelConfig {
        /**
         * Built on first access of ModelConfig by createConfig, in the order engine, versions,
         * then files.
         */
        static final ModelConfig instance = createConfig();
        final String acneLevelPath;
        final String acneSegPath;
        final String cadePath;
        final String classifierPath;
        final String hairDyePath;
        final String regressorPath;
        final VenusEngine venus;

        private ModelConfig(VenusEngine venus, String cadePath, String regressorPath, String classifierPath, String hairDyePath, String acneSegPath, String acneLevelPath) {
            this.venus = venus;
            this.cadePath = cadePath;
            this.regressorPath = regressorPath;
            this.classifierPath = classifierPath;
            this.hairDyePath = hairDyePath;
            this.acneSegPath = acneSegPath;
            this.acneLevelPath = acneLevelPath;
        }

        // Falls back to a plain VenusEngine when the factory cannot be loaded.
        private static VenusEngine createVenusEngine() {
            try {
                // Reflectively calls a static no-argument newInstance; any failure, including a
                // missing class, falls back to a plain engine, which cannot supply a classifier
                // path through ModelPathProvider.
                return (VenusEngine) Class.forName("com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.core.VenusFactory").getDeclaredMethod("newInstance", new Class[0]).invoke(null, new Object[0]);
            } catch (Throwable t) {
                Log.warn(ModelFile.TAG, "newInstance", t);
                return new VenusEngine();
            }
        }

        private static String queryModelPath(VenusEngine venus, ModelVersions versions) {
            String path = "";
            // The classifier path comes from the engine itself when it implements
            // ModelPathProvider, not from an extracted asset; otherwise path is returned
            // unchanged.
            if (venus instanceof ModelPathProvider) {
                return ((ModelPathProvider) venus).resolveModelPath(versions.classifierVersion);
            }
            return path;
        }

        private static ModelConfig createConfig() {
            VenusEngine venus = createVenusEngine();
            // Versions must come from this same engine before any file is ensured, since each file
            // name is its reported version.
            ModelVersions versions = new ModelVersions(venus);
            String cade;
            String regressor;
            String classifier;
            String hairDye;
            String acneSeg;
            String acneLevel;
            try {
                cade = ModelFile.ensureModelFile(new CadeModel(versions));
                regressor = ModelFile.ensureModelFile(new RegressorModel(versions));
                classifier = ModelConfig.queryModelPath(venus, versions);
                hairDye = ModelFile.ensureModelFile(new SegModel(versions));
                acneSeg = ModelFile.ensureModelFile(new AcneSegModel(versions));
                acneLevel = ModelFile.ensureModelFile(new AcneLevelModel(versions));
            } catch (Throwable e) {
                // Any failure, checked or not, is rethrown, so a partly prepared config is never
                // built.
                throw ThrowableUtils.propagate(e);
            }
            return new ModelConfig(venus, cade, regressor, classifier, hairDye, acneSeg, acneLevel);
        }
    }
}

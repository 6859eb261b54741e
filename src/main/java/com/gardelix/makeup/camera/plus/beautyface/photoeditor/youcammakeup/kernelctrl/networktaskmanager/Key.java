/*
 * Groups request constants by nesting. Status is reached as Key.Init.Parameter.Status through
 * classes that cannot be instantiated, because each has only a private constructor.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager;

/**
 * Names of request parameters and their fixed values.
 */
public final class Key {

    private Key() {
    }

    public static final class Init {
        private Init() {
        }

        public static final class Parameter {
            private Parameter() {
            }

            /**
             * How this init request compares with the one sent before.
             */
            public enum Status {
                NEW, SAME, UPDATE
            }
        }
    }
}

/*
 * Holds the app's custom permission names as string constants for use in code.
 */
package com.prirotor.camera;

public final class Manifest {
    public static final class permission {
        public static final String MMOAUTH_CALLBACK = "com.prirotor.camera.permission.MMOAUTH_CALLBACK";
        public static final String MM_MESSAGE = "com.prirotor.camera.permission.MM_MESSAGE";
    }
}

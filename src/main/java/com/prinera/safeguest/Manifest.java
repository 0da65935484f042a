/*
 * Holds permission name strings as constants in the nested permission class.
 */
package com.prinera.safeguest;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.prinera.safeguest.permission.C2D_MESSAGE";
        public static final String MODIFY_AUDIO_SETTINGS="MODIFY_AUDIO_SETTINGS";
    }
}

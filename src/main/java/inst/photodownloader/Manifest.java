/*
 * Exposes the app's custom C2D_MESSAGE permission name as a constant.
 */
package inst.photodownloader;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "inst.photodownloader.permission.C2D_MESSAGE";
    }
}

/*
 * Declares the Java entry points of a native communication library; every method is static and
 * native, so the matching library must be loaded before any call, or the JVM throws
 * UnsatisfiedLinkError. Judging by their signatures, the ComBuilder methods return outgoing
 * messages as byte arrays, ComTools check and measure a received array, and ComParser parses it
 * and returns VarValue results.
 */
package com.lornenix.nemoview.NativeWrappers;

import com.lornenix.nemoview.VarValue;

public class CommJenney {
    public static native void init();

    public static native byte[] ComBuilder_GetStatus();

    public static native byte[] ComBuilder_GetValue();

    public static native byte[] ComBuilder_GetPreviousValues();

    public static native byte[] ComBuilder_Config();

    public static native byte[] ComBuilder_VarType();

    public static native byte ComBuilder_counter();

    public static native boolean ComTools_CheckHeader(byte[] message);

    public static native boolean ComTools_CheckCrc(byte[] message);

    public static native int ComTools_GetMsgSize(byte[] message);

    public static native int ComTools_GetHeaderOffsetSize(byte[] message);

    public static native byte ComParser_counter(byte[] message);

    public static native boolean ComParser_ParsMessage(byte[] message);

    public static native VarValue ComParser_GetMesure();

    public static native VarValue ComParser_GetPreviousMesures();

    public static native void ComBuilder_free(long handle);

    public static native double HCHO_setValue(long handle, double value, char type);
}

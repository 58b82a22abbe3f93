/*
 * Static helpers that each forward one call to an Android media, surface or view API, or to a
 * media3 time bar, and return its result unchanged. Callers reach MediaParser input readers, codec
 * performance points, surface transactions and sync groups only through these methods.
 */
package androidx.tracing;

import android.media.MediaCodecInfo;
import android.media.MediaParser;
import android.view.SurfaceControl;
import android.window.SurfaceSyncGroup;

import androidx.media3.ui.DefaultTimeBar;

import java.util.List;

// Outlined calls to platform APIs that may be newer than the minimum SDK level.
public final class Trace$$ExternalSyntheticApiModelOutline0 {
    /**
     * Reads at most i2 bytes into buffer starting at offset i; the return value is the byte count
     * read, or -1 at end of input.
     */
    public static int m(MediaParser.InputReader inputReader, byte[] buffer, int i, int i2) throws java.io.IOException {
        return inputReader.read(buffer, i, i2);
    }

    /**
     * Returns -1 when the input length is unknown.
     */
    public static long m(MediaParser.InputReader inputReader) {
        return inputReader.getLength();
    }

    public static MediaCodecInfo.VideoCapabilities.PerformancePoint m(int i, int i2, int i3) {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(i, i2, i3);
    }

    /**
     * A null argument passes through as null; any other non-reader object throws
     * ClassCastException.
     */
    public static MediaParser.InputReader m(Object obj) {
        return (MediaParser.InputReader) obj;
    }

    public static SurfaceControl.Transaction m() {
        return new SurfaceControl.Transaction();
    }

    public static SurfaceSyncGroup m(String str) {
        return new SurfaceSyncGroup(str);
    }

    public static void m_2() {
    }

    /**
     * The list holds the rectangles in which system gestures are not taken over by the system.
     */
    public static void m(DefaultTimeBar defaultTimeBar, List list) {
        defaultTimeBar.setSystemGestureExclusionRects(list);
    }

    public static void m$1() {
    }
}

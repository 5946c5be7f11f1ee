/*
 * Stand-in for the native screen recorder, which grabs the device's screen in the recorder
 * process. No screen or native library is here: it keeps what it is handed, start and stop
 * answer 0, and exit ends the process with its status, as the recorder process does.
 */
package com.duowan.asc;

import android.view.Surface;

import java.io.FileDescriptor;

public class ScreenRecorder {

    static FileDescriptor memoryFile;
    static int            memorySize;
    static int            bufferCount;
    static Surface        inputSurface;
    static int            pid;
    static String         name;

    public static void setMemory (FileDescriptor memoryFile, int memorySize, int bufferCount) {
        ScreenRecorder.memoryFile = memoryFile;
        ScreenRecorder.memorySize = memorySize;
        ScreenRecorder.bufferCount = bufferCount;
    }

    public static void setInputSurface (Surface surface) {
        inputSurface = surface;
    }

    public static int start (int pid, String name) {
        ScreenRecorder.pid = pid;
        ScreenRecorder.name = name;
        return 0;
    }

    public static int stop () {
        return 0;
    }

    public static void exit (int status) {
        System.exit (status);
    }
}

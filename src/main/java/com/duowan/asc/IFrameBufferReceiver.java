/*
 * Calls a recorder makes on a client app's receiver to learn the shared memory size, memory file
 * and input surface.
 */
package com.duowan.asc;

import android.os.IInterface;
import android.os.RemoteException;
import android.view.Surface;

import java.io.FileDescriptor;

public interface IFrameBufferReceiver extends IInterface {

    int getMemorySize() throws RemoteException;

    FileDescriptor getMemoryFile() throws RemoteException;

    Surface getInputSurface() throws RemoteException;
}

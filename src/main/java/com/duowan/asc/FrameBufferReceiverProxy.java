/*
 * Client-side binder proxy for IFrameBufferReceiver. Each getter writes the interface token into a
 * fresh Parcel and sends a blocking transaction with its own code to the remote binder. It then
 * rethrows any exception the remote side wrote and reads the answer from the reply. The memory
 * file and the surface are optional, so each arrives behind an int flag, and nonzero means a
 * payload follows. asInterface decides whether callers get this proxy or the local object itself.
 */
package com.duowan.asc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.view.Surface;

import java.io.FileDescriptor;

public class FrameBufferReceiverProxy implements IFrameBufferReceiver {

    private static final String DESCRIPTOR = "com.duowan.asc.IFrameBufferReceiver";

    /**
     * These codes must match the receiving side's onTransact; the test Receiver answers 1 with the
     * size, 2 with the file and any other code with the surface.
     */
    private static final int TRANSACTION_getMemorySize = 1;
    private static final int TRANSACTION_getMemoryFile = 2;
    private static final int TRANSACTION_getInputSurface = 3;

    private IBinder remote;

    /**
     * Kept so that the received descriptor stays open while this receiver is held.
     */
    private ParcelFileDescriptor memoryFile;

    private FrameBufferReceiverProxy(IBinder remote) {
        this.remote = remote;
    }

    /**
     * Cast an IBinder object into an IFrameBufferReceiver, generating a proxy if needed.
     */
    public static IFrameBufferReceiver asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }

        // A binder living in this process returns its own IFrameBufferReceiver here, so calls skip
        // parceling; only a binder from another process is wrapped.
        IInterface local = binder.queryLocalInterface(DESCRIPTOR);
        if (local instanceof IFrameBufferReceiver) {
            return (IFrameBufferReceiver) local;
        }

        return new FrameBufferReceiverProxy(binder);
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    @Override
    public int getMemorySize() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            remote.transact(TRANSACTION_getMemorySize, data, reply, 0);
            reply.readException();
            return reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public FileDescriptor getMemoryFile() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            remote.transact(TRANSACTION_getMemoryFile, data, reply, 0);
            reply.readException();
            // Each call replaces the held descriptor, so only the latest stays referenced; a zero
            // flag clears it and yields null.
            memoryFile = reply.readInt() != 0 ? reply.readFileDescriptor() : null;
            return memoryFile != null ? memoryFile.getFileDescriptor() : null;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public Surface getInputSurface() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            remote.transact(TRANSACTION_getInputSurface, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0 ? Surface.CREATOR.createFromParcel(reply) : null;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}

/*
 * Binder stub that decodes incoming parcels into calls on the abstract controller methods. Each
 * known transaction enforces the interface token, reads arguments in a fixed order, calls the
 * method and writes a no-exception marker followed by the int result. The interface query returns
 * the descriptor, and other codes go to Binder.
 */
package com.duowan.asc;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class ScreenRecorderControllerStub extends Binder
        implements IScreenRecorderController {

    /**
     * Clients must write this same token first, or enforceInterface throws SecurityException.
     */
    private static final String DESCRIPTOR = "com.duowan.asc.IScreenRecorderController";

    /**
     * These codes must match the ones the client side sends for each call.
     */
    private static final int TRANSACTION_setFrameBufferReceiver = 1;
    private static final int TRANSACTION_exit = 2;
    private static final int TRANSACTION_start = 3;
    private static final int TRANSACTION_stop = 4;
    private static final int TRANSACTION_getVersion = 5;

    /**
     * Construct the stub and attach it to the interface.
     */
    public ScreenRecorderControllerStub() {
        // Registers this object under DESCRIPTOR so a local queryLocalInterface with it returns
        // this object directly.
        this.attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        switch (code) {
            // Binder's built-in query asking which interface this object implements.
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                break;

            case TRANSACTION_setFrameBufferReceiver:
                data.enforceInterface(DESCRIPTOR);
                // The incoming binder is wrapped so the controller can call back into the remote
                // receiver.
                IFrameBufferReceiver frameBufferReceiver = FrameBufferReceiverProxy.asInterface(data
                        .readStrongBinder());
                int result = this.setFrameBufferReceiver(frameBufferReceiver);
                reply.writeNoException();
                reply.writeInt(result);
                break;

            case TRANSACTION_exit:
                data.enforceInterface(DESCRIPTOR);
                int status = data.readInt();
                result = this.exit(status);
                reply.writeNoException();
                reply.writeInt(result);
                break;

            case TRANSACTION_start:
                data.enforceInterface(DESCRIPTOR);
                // Arguments are read in the order the client writes them: pid first, then name.
                int pid = data.readInt();
                String name = data.readString();
                result = this.start(pid, name);
                reply.writeNoException();
                reply.writeInt(result);
                break;

            case TRANSACTION_stop:
                data.enforceInterface(DESCRIPTOR);
                result = this.stop();
                reply.writeNoException();
                reply.writeInt(result);
                break;

            case TRANSACTION_getVersion:
                data.enforceInterface(DESCRIPTOR);
                result = this.getVersion();
                reply.writeNoException();
                reply.writeInt(result);
                break;

            default:
                // Binder handles its own built-in codes here and returns false for unknown ones.
                return super.onTransact(code, data, reply, flags);
        }

        return true;
    }
}

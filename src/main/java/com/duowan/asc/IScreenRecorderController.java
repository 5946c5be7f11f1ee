/*
 * Binder interface of the recorder process; clients reach these methods by transaction codes 1 to
 * 5 in declaration order, as the controller test does.
 */
package com.duowan.asc;

import android.os.IInterface;
import android.os.RemoteException;

public interface IScreenRecorderController extends IInterface {

    int setFrameBufferReceiver(IFrameBufferReceiver frameBufferReceiver) throws RemoteException;

    int exit(int status) throws RemoteException;

    int start(int pid, String name) throws RemoteException;

    int stop() throws RemoteException;

    int getVersion() throws RemoteException;
}

/*
 * Serializes binder callers' access to one screen recorder using a three-state claim: IDLE, then
 * PREPARED, then OCCUPIED. A caller first passes a frame buffer receiver, which records that
 * caller's pid/uid as owner and hands either a shared memory file or an input surface to
 * ScreenRecorder. The same pid/uid must then call start and later stop, which return the state to
 * IDLE. A PREPARED claim older than MAX_PREPARE_TIME_IN_MS can be taken over by anyone. A death
 * recipient on the receiver's binder clears the claim and stops an active recording. Start, stop
 * and exit go to the context when one is set, otherwise to the static ScreenRecorder.
 */
package com.duowan.asc;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import java.io.FileDescriptor;

public class ScreenRecorderController extends ScreenRecorderControllerStub {

    private static final String TAG = "Video Recorder - Screen Recorder Controller";

    /**
     * Lifetime of a PREPARED claim; prepared at uptime 5000 ms, another setFrameBufferReceiver or
     * exit is refused until uptime 6000 ms.
     */
    private static long     MAX_PREPARE_TIME_IN_MS = 1000;
    private static int      IDLE                   = 0;
    private static int      PREPARED               = 1;
    private static int      OCCUPIED               = 2;

    /**
     * One shared instance, so unlinkToDeath with this same object detaches whichever receiver it
     * was linked to.
     */
    private FrameBufferReceiverDeathRecipient deathRecipient = new FrameBufferReceiverDeathRecipient();

    /**
     * Replaced on each accepted setFrameBufferReceiver and set to null only by the death
     * recipient.
     */
    private IFrameBufferReceiver              frameBufferReceiver;
    private IScreenRecorderContext            context;

    private int                               versionCode;

    /**
     * Guards state, ownerPid, ownerUid, prepareTime and the frameBufferReceiver reference.
     */
    private Object                            lock;
    private int                               state;
    /**
     * -1 in both owner fields means no owner.
     */
    private int                               ownerPid;
    private int                               ownerUid;
    /**
     * Uptime of the latest accepted prepare; 0 when no claim is held.
     */
    private long                              prepareTime;

    public ScreenRecorderController () {
        frameBufferReceiver = null;

        context = null;

        versionCode = 0;

        lock = new Object ();
        state = IDLE;
        ownerPid = -1;
        ownerUid = -1;
        prepareTime = 0;
    }

    public IFrameBufferReceiver getFrameBufferReceiver() {
        return frameBufferReceiver;
    }

    public void setContext(IScreenRecorderContext context) {
        this.context = context;
    }

    public void setVersion(int version) {
        versionCode = version;

    }

    @Override
    public int getVersion() {
        return versionCode;
    }

    /**
     * Returns -1 when refused or when a remote call fails, otherwise 0, including when the memory
     * file is null or the surface is missing or invalid.
     */
    @Override
    public int setFrameBufferReceiver(IFrameBufferReceiver frameBufferReceiver) {

        synchronized (lock) {
            long now = SystemClock.uptimeMillis();

            if (state == OCCUPIED) {
                Log.e (TAG, "Failed to set Frame Buffer Receiver, Screen Recorder is occupied by user (uid: "
                    + ownerUid + ", pid: " + ownerPid + ")");
                return -1;
            } else if (state == PREPARED && now < prepareTime + MAX_PREPARE_TIME_IN_MS) {
                Log.e (TAG, "Failed to set Frame Buffer Receiver, Screen Recorder is prepared by user (uid: "
                    + ownerUid + ", pid: " + ownerPid + ")");
                return -1;
            }

            prepareTime = now;
            ownerPid = Binder.getCallingPid ();
            ownerUid = Binder.getCallingUid ();
            state = PREPARED;

            // Unlinking the outgoing receiver keeps its later death from wiping the new owner's
            // claim.
            if (this.frameBufferReceiver != null) {
                try {
                    this.frameBufferReceiver.asBinder().unlinkToDeath(deathRecipient, 0);
                } catch (Exception e) {
                }
            }

            this.frameBufferReceiver = frameBufferReceiver;
        }

        // The remote calls below run without holding lock, so the other methods are not blocked
        // while the receiver answers.
        Log.i (TAG, "Screen Recorder prepare by user (uid: " + ownerUid + ", pid: " + ownerPid + ")");

        try {
            // linkToDeath throws RemoteException if the receiver has already died, which resets
            // the claim in the catch below.
            frameBufferReceiver.asBinder().linkToDeath(deathRecipient, 0);

            int memorySize = frameBufferReceiver.getMemorySize ();

            // A positive size selects the shared memory path; zero or a negative size selects the
            // input surface path.
            if (memorySize > 0) {
                FileDescriptor memoryFile = frameBufferReceiver.getMemoryFile ();

                if (memoryFile != null) {
                    ScreenRecorder.setMemory (memoryFile, memorySize, 3);
                } else {
                    Log.e (TAG, "Failed to get memory file");
                }
            } else {
                Surface surface = frameBufferReceiver.getInputSurface ();
                if (surface != null && surface.isValid ()) {
                    Log.i (TAG, "Set input surface");
                    ScreenRecorder.setInputSurface (surface);
                } else if (surface == null) {
                    Log.e (TAG, "Surface is null");
                } else {
                    Log.e (TAG, "Surface is not valid");
                }
            }
        } catch (RemoteException e) {
            Log.e (TAG, "Exception occurs while getting memory file");
            synchronized (lock) {
                // Resets only if no other caller installed a different receiver meanwhile, so that
                // caller's claim survives.
                if (this.frameBufferReceiver == frameBufferReceiver) {
                    prepareTime = 0;
                    ownerPid = -1;
                    ownerUid = -1;
                    state = IDLE;
                }
            }
            return -1;
        }

        return 0;
    }

    /**
     * Ownership is not checked, so any caller may exit while the recorder is IDLE or its PREPARED
     * claim has expired; state is left unchanged.
     */
    @Override
    public int exit (int status) {
        synchronized (lock) {
            long now = SystemClock.uptimeMillis();

            if (state == OCCUPIED) {
                Log.i (TAG, "Faied to exit Screen Recorder, which is started by user (uid: " + ownerUid + ", pid: "
                    + ownerPid + ")");
                return -1;
            } else if (state == PREPARED && now < prepareTime + MAX_PREPARE_TIME_IN_MS) {
                Log.e (TAG, "Failed to exit Screen Recorder, which is prepared by other user (uid: " + ownerUid
                    + ", pid: " + ownerPid + ")");
                return -1;
            }
        }

        if (context != null) {
            context.exit (status);
        } else {
            ScreenRecorder.exit (status);
        }

        return 0;
    }

    /**
     * Needs PREPARED held by the calling pid/uid; the prepare window is not rechecked, so a late
     * start succeeds if nobody took over.
     */
    @Override
    public int start (int pid, String name) {
        int result = -1;

        synchronized (lock) {
            if (state == IDLE) {
                Log.e (TAG, "Failed to start Screen Recorder, which is not prepared");
                return result;
            } else if (state == OCCUPIED) {
                Log.e (TAG, "Failed to start Screen Recorder, which is started by other user (uid: " + ownerUid
                    + ", pid: " + ownerPid + ")");
                return result;
            }

            int callingPid = Binder.getCallingPid();
            int callingUid = Binder.getCallingUid();

            if (callingPid != ownerPid || callingUid != ownerUid) {
                Log.e (TAG, "Failed to start Screen Recorder, which is prepared by other user (uid: " + ownerUid
                    + ", pid: " + ownerPid + ")");
                return result;
            }

            // Set inside the lock before delegating so concurrent calls already see OCCUPIED.
            state = OCCUPIED;
        }

        Log.i (TAG, "Start Record");

        if (this.context != null) {
            result = this.context.start(pid, name);
        } else {
            result = ScreenRecorder.start(pid, name);
        }
        // Any nonzero result drops the claim entirely, so the caller must prepare again before
        // retrying.
        if (result != 0) {
            synchronized (lock) {
                prepareTime = 0;
                ownerPid = -1;
                ownerUid = -1;
                state = IDLE;
            }
        }

        return result;
    }

    /**
     * Only the pid/uid that started recording can stop it.
     */
    @Override
    public int stop () {
        int result = -1;

        synchronized (lock) {
            if (state == IDLE || state == PREPARED) {
                Log.e (TAG, "Failed to stop Screen Recorder, which is not started");
                return result;
            }

            int callingPid = Binder.getCallingPid();
            int callingUid = Binder.getCallingUid();

            if (callingPid != ownerPid || callingUid != ownerUid) {
                Log.e (TAG, "Failed to stop Screen Recorder, which is started by other user (uid: " + ownerUid
                    + ", pid: " + ownerPid + ")");
                return result;
            }
        }

        if (this.context != null) {
            result = this.context.stop ();
        } else {
            result = ScreenRecorder.stop();
        }

        // A failed stop leaves the state OCCUPIED, so the owner can call stop again.
        if (result == 0) {
            synchronized (lock) {
                state = IDLE;
                ownerPid = -1;
                ownerUid = -1;
                prepareTime = 0;

                // The receiver reference is kept but unlinked, so its death after a stop no longer
                // changes state.
                if (this.frameBufferReceiver != null) {
                    try {
                        this.frameBufferReceiver.asBinder().unlinkToDeath(deathRecipient, 0);
                    } catch (Exception e) {
                    }
                }
            }
        }

        return result;
    }

    private class FrameBufferReceiverDeathRecipient implements IBinder.DeathRecipient {
        @Override
        public void binderDied () {
            Log.e (TAG, "Frame Buffer Receiver (uid: " + ownerUid + ", pid: " + ownerPid + ") is dead");

            synchronized (lock) {
                // If the current receiver is still alive, the notification came from an earlier
                // one and the current claim is left alone.
                if (frameBufferReceiver != null && frameBufferReceiver.asBinder().isBinderAlive()) {
                    return;
                }

                // Stops under the lock so no start or stop interleaves with the reset below.
                if (state == OCCUPIED) {
                    if (context != null) {
                        context.stop ();
                    } else {
                        ScreenRecorder.stop ();
                    }
                }

                state = IDLE;
                ownerPid = -1;
                ownerUid = -1;
                prepareTime = 0;

                frameBufferReceiver = null;
            }
        }
    }
}

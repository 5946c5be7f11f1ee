/*
 * Drives ScreenRecorderController through raw binder transactions under Robolectric, playing both
 * a client app's frame-buffer receiver and a recording context. ShadowBinder sets the calling pid
 * and uid each transaction sees, and ShadowSystemClock moves time forward so that a preparation
 * that was never started can lapse. The tests pin down ownership: one caller prepares, only that
 * caller may start, and only the starter may stop. Exit is refused while busy, and either the
 * receiver's death or a failed start frees the recorder. ScreenRecorder's static fields show what
 * the controller handed over.
 */
package com.duowan.asc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.view.Surface;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecorderControllerTest {

    private static final String DESCRIPTOR = "com.duowan.asc.IScreenRecorderController";

    private final ScreenRecorderController controller = new ScreenRecorderController();
    private final Receiver receiver = new Receiver();
    private final Context context = new Context();

    /** The client app's frame-buffer receiver, answering the proxy's transactions. */
    static class Receiver extends Binder {
        int memorySize;
        ParcelFileDescriptor memoryFile;
        Surface surface;
        /**
         * linkToDeath stores the controller's recipient so a test can fire binderDied by hand;
         * unlinkToDeath nulls it so a test can see the link dropped.
         */
        IBinder.DeathRecipient recipient;
        boolean dead;

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            data.enforceInterface("com.duowan.asc.IFrameBufferReceiver");
            reply.writeNoException();
            if (code == 1) {
                reply.writeInt(memorySize);
            } else if (code == 2) {
                // The flag goes before the descriptor because the proxy reads a descriptor only
                // after a nonzero flag.
                reply.writeInt(memoryFile != null ? 1 : 0);
                if (memoryFile != null) {
                    reply.writeFileDescriptor(memoryFile.getFileDescriptor());
                }
            } else {
                reply.writeInt(surface != null ? 1 : 0);
                if (surface != null) {
                    surface.writeToParcel(reply, 0);
                }
            }
            return true;
        }

        @Override
        public void linkToDeath(IBinder.DeathRecipient recipient, int flags) {
            this.recipient = recipient;
        }

        @Override
        public boolean unlinkToDeath(IBinder.DeathRecipient recipient, int flags) {
            this.recipient = null;
            return true;
        }

        @Override
        public boolean isBinderAlive() {
            return !dead;
        }
    }

    /**
     * Logs each delegated call as a string so tests can compare exact sequences; start returns
     * startResult, 0 unless a test sets it.
     */
    static class Context implements IScreenRecorderContext {
        final List<String> calls = new ArrayList<>();
        int startResult;

        public int start(int pid, String name) {
            calls.add("start " + pid + " " + name);
            return startResult;
        }

        public int stop() {
            calls.add("stop");
            return 0;
        }

        public void exit(int status) {
            calls.add("exit " + status);
        }
    }

    @Before
    public void setUp() {
        // ScreenRecorder's fields are static and outlive each test, so they are cleared before
        // every one; name is cleared so a test can tell whether ScreenRecorder.start ran.
        ScreenRecorder.setMemory(null, 0, 0);
        ScreenRecorder.setInputSurface(null);
        ScreenRecorder.name = null;
        caller(100);
        controller.setContext(context);
    }

    private static void caller(int pid) {
        // The uid follows from the pid: caller(100) gives uid 10100, caller(200) gives 10200.
        ShadowBinder.setCallingPid(pid);
        ShadowBinder.setCallingUid(pid + 10000);
    }

    /**
     * Writes the token, then each argument in order: IBinder as a strong binder, Integer as an
     * int, anything else cast to String; call(3, 1234, "game") sends start for pid 1234.
     */
    private int call(int code, Object... args) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            for (Object arg : args) {
                if (arg instanceof IBinder) {
                    data.writeStrongBinder((IBinder) arg);
                } else if (arg instanceof Integer) {
                    data.writeInt((Integer) arg);
                } else {
                    data.writeString((String) arg);
                }
            }
            // The code must be handled; readException rethrows any exception the controller wrote
            // before the int result is read.
            assertTrue(controller.transact(code, data, reply, 0));
            reply.readException();
            return reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    private int prepare() throws Exception {
        return call(1, receiver);
    }

    private int start() throws Exception {
        return call(3, 1234, "game");
    }

    @Test
    public void interfaceQueryAnswersDescriptor() throws Exception {
        Parcel reply = Parcel.obtain();
        // The interface query answers the descriptor; an unknown code such as 99 must return
        // false.
        assertTrue(controller.transact(IBinder.INTERFACE_TRANSACTION, Parcel.obtain(), reply, 0));
        assertEquals(DESCRIPTOR, reply.readString());
        assertFalse(controller.transact(99, Parcel.obtain(), Parcel.obtain(), 0));
    }

    @Test
    public void versionIsWhatCreatorSet() throws Exception {
        controller.setVersion(42);
        assertEquals(42, call(5));
    }

    @Test
    public void prepareHandsMemoryFileToRecorder() throws Exception {
        receiver.memorySize = 4096;
        receiver.memoryFile = ParcelFileDescriptor.createPipe()[0];

        assertEquals(0, prepare());
        assertTrue(ScreenRecorder.memoryFile.valid());
        assertEquals(4096, ScreenRecorder.memorySize);
        // Three buffers of the receiver's 4096-byte size are expected, plus a death link on the
        // receiver.
        assertEquals(3, ScreenRecorder.bufferCount);
        assertNotNull(receiver.recipient);
    }

    @Test
    public void prepareHandsInputSurfaceToRecorder() throws Exception {
        receiver.surface = new Surface(new SurfaceTexture(1));

        assertEquals(0, prepare());
        assertNotNull(ScreenRecorder.inputSurface);
        assertTrue(ScreenRecorder.inputSurface.isValid());
        assertNull(ScreenRecorder.memoryFile);
        receiver.surface.release();
    }

    @Test
    public void startRecordsTheNamedApp() throws Exception {
        // With no context, start is expected to reach ScreenRecorder directly.
        controller.setContext(null);
        prepare();
        assertEquals(0, start());
        assertEquals(1234, ScreenRecorder.pid);
        assertEquals("game", ScreenRecorder.name);
    }

    @Test
    public void stopFreesRecorderAndDropsDeathLink() throws Exception {
        prepare();
        start();
        assertEquals(0, call(4));
        assertNull(receiver.recipient);
        // Pid 200 prepares at once without advancing the clock, showing stop freed the recorder.
        caller(200);
        assertEquals(0, prepare());
    }

    @Test
    public void exitGoesToContext() throws Exception {
        assertEquals(0, call(2, 7));
        assertEquals(List.of("exit 7"), context.calls);
    }

    @Test
    public void receiverDeathStopsRecordingAndFreesRecorder() throws Exception {
        prepare();
        start();
        receiver.dead = true;
        receiver.recipient.binderDied();
        assertEquals(List.of("start 1234 game", "stop"), context.calls);
        caller(200);
        assertEquals(0, prepare());
    }

    @Test
    public void contextTakesStartAndStop() throws Exception {
        prepare();
        assertEquals(0, start());
        assertEquals(0, call(4));
        assertEquals(List.of("start 1234 game", "stop"), context.calls);
        // setUp cleared name, so null shows start went to the context, not ScreenRecorder.
        assertNull(ScreenRecorder.name);
    }

    @Test
    public void prepareIsRefusedWhilePreparedOrRecording() throws Exception {
        assertEquals(0, prepare());
        // While pid 100's preparation is fresh, both another caller and pid 100 itself are
        // refused.
        caller(200);
        assertEquals(-1, prepare());
        caller(100);
        assertEquals(-1, prepare());

        // After 1000 ms without a start the preparation lapses, so pid 200 takes over and pid 100
        // can no longer start.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        caller(200);
        assertEquals(0, prepare());
        caller(100);
        assertEquals(-1, start());
        caller(200);
        assertEquals(0, start());

        // A started recording does not lapse: prepare stays refused 1000 ms later.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        assertEquals(-1, prepare());
    }

    @Test
    public void startIsRefusedUnlessPreparedByCaller() throws Exception {
        assertEquals(-1, start());
        prepare();
        caller(200);
        assertEquals(-1, start());
        caller(100);
        assertEquals(0, start());
        assertEquals(-1, start());
        assertEquals(List.of("start 1234 game"), context.calls);
    }

    @Test
    public void failedStartFreesRecorder() throws Exception {
        context.startResult = -5;
        prepare();
        // The context's failure code comes back unchanged and the recorder is freed.
        assertEquals(-5, start());
        caller(200);
        assertEquals(0, prepare());
    }

    @Test
    public void stopIsRefusedUnlessStartedByCaller() throws Exception {
        assertEquals(-1, call(4));
        prepare();
        assertEquals(-1, call(4));
        start();
        caller(200);
        assertEquals(-1, call(4));
        // While pid 100 records, pid 200 can neither stop nor prepare.
        assertEquals(-1, prepare());
        assertEquals(List.of("start 1234 game"), context.calls);
        caller(100);
        assertEquals(0, call(4));
    }

    @Test
    public void exitIsRefusedWhilePreparedOrRecording() throws Exception {
        prepare();
        assertEquals(-1, call(2, 7));
        start();
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        assertEquals(-1, call(2, 7));
        assertEquals(List.of("start 1234 game"), context.calls);
    }

    @Test
    public void receiverDeathWhilePreparedDoesNotStop() throws Exception {
        prepare();
        receiver.dead = true;
        // Death before start frees the recorder without calling stop on the context.
        receiver.recipient.binderDied();
        caller(200);
        assertEquals(0, prepare());
        assertTrue(context.calls.isEmpty());
    }

    @Test
    public void prepareWithoutMemoryFileOrSurfaceHandsNothing() throws Exception {
        receiver.memorySize = 4096;
        assertEquals(0, prepare());
        // A size alone hands no file; the second prepare, after the lapse, has neither file nor
        // surface.
        receiver.memorySize = 0;
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        assertEquals(0, prepare());
        assertNull(ScreenRecorder.memoryFile);
        assertNull(ScreenRecorder.inputSurface);
    }
}

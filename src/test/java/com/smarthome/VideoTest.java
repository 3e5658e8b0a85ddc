package com.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.smarthome.proto.DsProtocol;
import com.smarthome.stub.GatewayCamera;
import com.smarthome.stub.GatewayState;
import com.smarthome.stub.GatewayWire;
import com.smarthome.wheel.WheelView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/** The camera page (VideoActivity) opened from a camera tile, against the gateway's camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    /**
     * Serials of the logged-in account, the front camera, the desk plug and the two cameras added
     * in startStandIns. MASTER is also passed to addDevice for both added cameras.
     */
    private static final long MASTER = 100000000001L, FRONT = 100000000002L, PLUG = 100000000003L,
            HALL = 100000000009L, PORCH = 100000000010L;

    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startStandIns() throws Exception {
        StandIns.start();
        // The two cameras are added under the state's monitor, like every other change in these
        // tests.
        GatewayState s = StandIns.gateway.state();
        synchronized (s) {
            // Two shared PTZ cameras (modules 101-140): an H.264 camera with sound, talk, flip, motion
            // detection and manual frame rate, and a version-1 AES JPEG camera at 25 frames a second.
            s.addDevice(HALL, 3, "Hall Cam", MASTER, MASTER, "123456",
                    new GatewayState.Module(101, 0x0F, "Hall Cam")).camera.encrypt = -123;
            GatewayState.Camera porch = s.addDevice(PORCH, 3, "Porch Cam", MASTER, MASTER, "123456",
                    new GatewayState.Module(102, 0x01, "Porch Cam")).camera;
            // The encrypt values and the porch camera's 25 fps are set on the camera record that
            // addDevice returns, after it is created.
            porch.encrypt = -126;
            porch.fps = 25;
        }
    }

    /** The cameras' settings as seeded, before each test. */
    @Before
    public void resetCameras() {
        // Resets quality, rate, size, flip, motion detection and position of the three cameras
        // tested. Fields outside this list, such as direct and the account password, are put back
        // by the tests that change them, in their finally blocks.
        change(() -> {
            for (long sn : new long[] {FRONT, HALL, PORCH}) {
                GatewayState.Camera c = cam(sn);
                c.quality = 1;
                // The porch camera is seeded at 25 fps and the others at 5, so a rate set by an
                // earlier test does not carry over.
                c.fps = sn == PORCH ? 25 : 5;
                c.width = 320;
                c.height = 240;
                c.flip = false;
                c.sensitEnable = false;
                c.pan = 0;
                c.tilt = 0;
            }
        });
    }

    @AfterClass
    public static void stopStandIns() {
        StandIns.stop();
    }

    /** Live JPEG video (version 0, UDP); leaving the page stops the camera. */
    @Test
    public void watchJpegVideoFromTheCameraTile() throws Exception {
        // Front Door Cam is the version-0 JPEG camera, so it shows no viewer count and no mute
        // button.
        ActivityController<VideoActivity> c = open(devices(), "Front Door Cam");
        VideoActivity v = c.get();
        assertEquals("Front Door Cam", text(v, R.id.text_title_camera));
        waitForFrame(v);
        assertEquals(320, frame(v).getWidth());
        assertEquals(240, frame(v).getHeight());
        assertEquals(View.GONE, v.findViewById(R.id.err_label).getVisibility());
        assertEquals(v.getString(R.string.camera_general_short), text(v, R.id.camra_quality));
        assertEquals(View.GONE, v.findViewById(R.id.text_client_num).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.Button_mute).getVisibility());
        GatewayCamera.Stream st = stream(FRONT);
        assertTrue(st.framesSent() > 0);
        assertFalse(st.overTcp());

        close(c);
        await("StopCamera", () -> stream(FRONT) == null);
    }

    /** Live H.264 video (version 1, AES, decoded by the H264Decode stand-in) with the viewer count. */
    @Test
    public void watchH264Video() throws Exception {
        ActivityController<VideoActivity> c = open(devices(), "Hall Cam");
        VideoActivity v = c.get();
        waitForFrame(v);
        assertEquals(320, frame(v).getWidth());
        assertEquals(v.getString(R.string.quality_264_SD_short), text(v, R.id.camra_quality));
        // The viewer label shows the count for this single client, and the mute button appears for
        // this camera with sound.
        assertEquals("1人", text(v, R.id.text_client_num));
        assertEquals(View.VISIBLE, v.findViewById(R.id.Button_mute).getVisibility());
        close(c);
    }

    /** Pan and tilt from the PTZ pad, and by a swipe on the picture, of a JPEG camera go to the gateway as CmdVideoRoll. */
    @Test
    public void panAndTiltThroughTheGateway() throws Exception {
        ActivityController<VideoActivity> c = open(devices(), "Porch Cam");
        VideoActivity v = c.get();
        waitForFrame(v);
        // Toolbar item 1 is the PTZ pad, and the toolbar is hidden while the pad popup shows.
        tool(v, 1);
        View pad = shadowOf(app).getLatestPopupWindow().getContentView();
        assertEquals(View.GONE, v.findViewById(R.id.toolbar).getVisibility());
        press(pad.findViewById(R.id.RelativeLayout_popcloud_left));
        press(pad.findViewById(R.id.RelativeLayout_popcloud_bottom));
        await("pan and tilt", () -> locked(() -> cam(PORCH).pan == 1 && cam(PORCH).tilt == -1));

        // Tapping the pad's own area closes the popup and brings the toolbar back.
        pad.findViewById(R.id.RelativeLayout_pop_video_cloud).performClick();
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
        assertEquals(View.VISIBLE, v.findViewById(R.id.toolbar).getVisibility());

        // A leftward swipe from x 200 to 20 on the picture steps pan back from 1 to 0.
        swipe(picture(v), 200, 20);
        await("panned back by the swipe", () -> locked(() -> cam(PORCH).pan == 0));
        close(c);
    }

    /** An H.264 camera is steered on its own channel: steps every 100 ms while a direction is held. */
    @Test
    public void panAndTiltOnTheCameraChannel() throws Exception {
        ActivityController<VideoActivity> c = open(devices(), "Hall Cam");
        VideoActivity v = c.get();
        waitForFrame(v);
        tool(v, 1);
        View right = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.RelativeLayout_popcloud_right);
        // Holding right lowers pan step by step; reaching -2 takes at least two steps while the
        // finger stays down.
        touch(right, MotionEvent.ACTION_DOWN);
        await("steps to the right", () -> locked(() -> cam(HALL).pan <= -2));
        // After release, settled waits until pan holds still over three frames. Five more frames
        // without change show that stepping stopped with the release.
        touch(right, MotionEvent.ACTION_UP);
        int pan = settled(HALL, () -> cam(HALL).pan);
        afterFrames(HALL, 5);
        assertEquals(pan, (int) locked(() -> cam(HALL).pan));
        close(c);
    }

    /** The quality dialog sets the level; the manual frame-rate page sets size and rate. */
    @Test
    public void setQualityAndFrameRate() throws Exception {
        ActivityController<VideoActivity> c = open(devices(), "Hall Cam");
        VideoActivity v = c.get();
        waitForFrame(v);
        // Toolbar item 0 opens the quality dialog, whose fourth item is the manual page; item 2
        // selects HD for this H.264 camera.
        tool(v, 0);
        ShadowAlertDialog quality = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(v.getString(R.string.video_setquality_manual), quality.getItems()[3].toString());
        quality.clickOnItem(2);
        assertEquals(v.getString(R.string.quality_264_HD_short), text(v, R.id.camra_quality));
        await("quality 2", () -> locked(() -> cam(HALL).quality == 2));

        tool(v, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        View page = shadowOf(app).getLatestPopupWindow().getContentView();
        // The mid size radio leads to 640x480, and wheel position 1 leads to 10 fps, as the awaits
        // below check.
        page.findViewById(R.id.radioButton_framerate_mid).performClick();
        page.findViewById(R.id.RelativeLayout_frame_set).performClick();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        ((WheelView) shadowOf(rate).getView()).setCurrentItem(1);
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper's pending work so the wheel dialog's choice reaches the page's
        // label before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("10", text(page, R.id.text_frame_set));
        // The Save button is found by searching the popup's view tree for its label.
        button(page, v.getString(R.string.save)).performClick();
        await("640x480 at 10 fps", () -> locked(() -> cam(HALL).fps == 10 && cam(HALL).width == 640 && cam(HALL).height == 480));
        await("the setting confirmed", () -> v.getString(R.string.video_setquality_ok).equals(ShadowToast.getTextOfLatestToast()));
        // The new size must reach the picture as well, as a frame 640 pixels wide.
        await("a 640x480 frame", () -> frame(v) != null && frame(v).getWidth() == 640);
        close(c);
    }

    /** The settings dialog of a flip-capable camera flips the image and turns motion detection on. */
    @Test
    public void flipAndMotionDetection() throws Exception {
        ActivityController<VideoActivity> c = open(devices(), "Front Door Cam");
        VideoActivity v = c.get();
        waitForFrame(v);
        // Toolbar item 3 is the settings dialog: item 0 flips, item 1 toggles motion detection and
        // item 2 captures a snapshot.
        tool(v, 3);
        ShadowAlertDialog settings = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(v.getString(R.string.camera_open_motion_detection), settings.getItems()[1].toString());
        settings.clickOnItem(0);
        await("flipped", () -> locked(() -> cam(FRONT).flip));

        tool(v, 3);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        await("motion detection on", () -> locked(() -> cam(FRONT).sensitEnable));
        // With detection on, the same dialog offers to close it, so the label of item 1 follows
        // the camera state.
        tool(v, 3);
        assertEquals(v.getString(R.string.camera_close_motion_detection),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[1].toString());
        // No item is chosen here, so the dialog is dismissed by hand before the page closes.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        close(c);
    }

    /** Listen to the camera, talk to it (holding the talk slot), and mute it. */
    @Test
    public void talkListenAndMute() throws Exception {
        // heard counts the audio bytes played, and loudest keeps the greatest sample magnitude
        // seen, which separates the camera's sound from silence.
        AtomicLong heard = new AtomicLong();
        AtomicInteger loudest = new AtomicInteger();
        ShadowAudioTrack.OnAudioDataWrittenListener ear = (track, data, format) -> {
            heard.addAndGet(data.length);
            // Samples are 16-bit little-endian: the low byte is taken unsigned and the high byte
            // shifted; the cast to short restores the sign. For example, bytes 0x70 and 0x17 give
            // 6000.
            for (int i = 0; i + 1 < data.length; i += 2) loudest.accumulateAndGet(Math.abs((short) ((data[i] & 0xFF) | (data[i + 1] << 8))), Math::max);
        };
        ShadowAudioTrack.addAudioDataListener(ear);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long t;

            @Override
            public int readInByteArray(byte[] buf, int off, int len, boolean blocking) {
                // Sleeps for the real time the buffer covers: len bytes are len/2 samples at 8
                // samples per millisecond. For example, 320 bytes is 160 samples, or 20 ms.
                SystemClock.sleep(len / 16);
                for (int i = 0; i + 1 < len; i += 2, t++) {
                    int s = (int) (6000 * Math.sin(2 * Math.PI * 300 * t / 8000.0));
                    buf[off + i] = (byte) s;
                    buf[off + i + 1] = (byte) (s >> 8);
                }
                return len;
            }
        });
        // c starts null so the finally block closes only a page that was opened; it always removes
        // the listener and the microphone source.
        ActivityController<VideoActivity> c = null;
        try {
            c = open(devices(), "Hall Cam");
            VideoActivity v = c.get();
            waitForFrame(v);
            // The level passes 4000 only once sound from the camera is played, not merely when the
            // page has opened.
            await("the camera's tone played", () -> loudest.get() > 4000);

            // Toolbar item 4 shows the talk bar. Holding it claims the talk slot for this client's
            // id and sends microphone samples.
            tool(v, 4);
            View bar = v.findViewById(R.id.RelativeLayout_record);
            assertEquals(View.VISIBLE, bar.getVisibility());
            int id = stream(HALL).clientId;
            touch(bar, MotionEvent.ACTION_DOWN);
            assertEquals(v.getString(R.string.video_stop_mic), text(v, R.id.TextView_voice));
            await("talk at the camera", () -> locked(() -> cam(HALL).talkHolder == id && cam(HALL).talkSamples > 4000));
            touch(bar, MotionEvent.ACTION_UP);
            assertEquals(v.getString(R.string.video_down_say), text(v, R.id.TextView_voice));
            // Releasing the bar gives the slot back, so talkHolder returns to 0.
            await("talk slot released", () -> locked(() -> cam(HALL).talkHolder == 0));

            // Muting is checked by count: after 25 audio datagrams let the mute take effect, a
            // further 25 must add no bytes to heard.
            v.findViewById(R.id.Button_mute).performClick();
            afterAudio(HALL, 25);
            long muted = heard.get();
            afterAudio(HALL, 25);
            assertEquals(muted, heard.get());
        } finally {
            ShadowAudioTrack.removeAudioDataListener(ear);
            ShadowAudioRecord.clearSource();
            if (c != null) close(c);
        }
    }

    /** A snapshot of the shown H.264 frame (settings dialog, capture) goes to storage as ihome/<date>/cap<time>.jpg. */
    @Test
    public void takeSnapshotToStorage() throws Exception {
        // Storage is marked mounted so capture is allowed; unsupportedToolsRefuse sets it
        // unmounted for its own case.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<VideoActivity> c = open(devices(), "Hall Cam");
        VideoActivity v = c.get();
        waitForFrame(v);
        tool(v, 3);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(v.getString(R.string.cap_complete), ShadowToast.getTextOfLatestToast());
        // The file lands under the app's external files directory, in ihome/ followed by today's
        // date in yyyyMMdd form.
        File dir = new File(v.getExternalFilesDir(null), "ihome/" + new SimpleDateFormat("yyyyMMdd").format(new Date()));
        File[] shots = dir.listFiles((d, name) -> name.startsWith("cap") && name.endsWith(".jpg"));
        assertNotNull(shots);
        assertEquals(1, shots.length);
        byte[] jpeg = Files.readAllBytes(shots[0].toPath());
        // The first two bytes are the JPEG start marker, and the image keeps the stream's
        // 320-pixel width.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        assertEquals(320, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
        // The last broadcast must be the media-mounted intent sent after the capture.
        Intent scan = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(Intent.ACTION_MEDIA_MOUNTED, scan.getAction());
        close(c);
    }

    /** The appliance bar of the video page switches a plug and presses a TV remote's key. */
    @Test
    public void controlAppliancesFromTheVideoPage() throws Exception {
        ActivityController<VideoActivity> c = open(devices(), "Front Door Cam");
        VideoActivity v = c.get();
        waitForFrame(v);
        // Toolbar item 2 opens the appliance list. Tapping a row opens a second list popup with
        // that device's actions.
        tool(v, 2);
        row(shadowOf(app).getLatestPopupWindow(), "Desk Plug").performClick();
        PopupWindow second = shadowOf(app).getLatestPopupWindow();
        row(second, v.getString(R.string.switch_plug_off)).performClick();
        // The plug is looked up by serial in the shared state and must end up off.
        await("plug off", () -> locked(() -> !StandIns.gateway.state().devices.get(PLUG).plug.on));

        // Back returns to the appliance list, which is again the latest popup, where the TV is
        // chosen.
        second.getContentView().findViewById(R.id.Button_pop_horizontalimage_back).performClick();
        row(shadowOf(app).getLatestPopupWindow(), "Living TV").performClick();
        PopupWindow keys = shadowOf(app).getLatestPopupWindow();
        // The TV's key rows can appear after the popup, so the row lookup itself is awaited.
        await("the TV's keys", () -> row(keys, "TV key 34") != null);
        row(keys, "TV key 34").performClick();
        // sentCodes records the codes the gateway sent; the key's entry starts with the remote and
        // key numbers.
        await("the key sent", () -> locked(() -> StandIns.gateway.state().sentCodes.stream().anyMatch(s -> s.startsWith("remote 1 key 34 "))));
        close(c);
    }

    /** A camera that offers a direct address is probed (cmd 175) and then watched over TCP. */
    @Test
    public void cameraAddressProbeLeadsToTcpVideo() throws Exception {
        // direct is set before the device list opens, and the finally block turns it off again
        // because resetCameras does not touch it.
        change(() -> cam(FRONT).direct = true);
        try {
            DeviceActivity devices = devices();
            await("the probed address rated", () -> rate(FRONT) > 0);
            assertTrue(locked(() -> cam(FRONT).probes) > 0);
            ActivityController<VideoActivity> c = open(devices, "Front Door Cam");
            VideoActivity v = c.get();
            waitForFrame(v);
            assertTrue(stream(FRONT).overTcp());
            // a direct link shows the labels in green
            Spanned label = (Spanned) ((TextView) v.findViewById(R.id.camra_quality)).getText();
            ForegroundColorSpan[] green = label.getSpans(0, label.length(), ForegroundColorSpan.class);
            // The alpha byte is masked off so only the colour is compared.
            assertEquals(0x7CFC00, green[0].getForegroundColor() & 0xFFFFFF);
            close(c);
        } finally {
            change(() -> cam(FRONT).direct = false);
        }
    }

    /** A camera password that no longer matches is reported as such, without a retry; with no video the tools refuse. */
    @Test
    public void wrongCameraPasswordStopsWithoutRetry() throws Exception {
        // The account record is fetched and the list opened with the right password; the digest is
        // changed only afterwards, before the camera page opens.
        GatewayState.Account a = StandIns.gateway.state().account(MASTER);
        DeviceActivity devices = devices();
        change(() -> a.pwdMd5 = GatewayWire.pwdDigest("changed"));
        try {
            ActivityController<VideoActivity> c = open(devices, "Front Door Cam");
            VideoActivity v = c.get();
            // The expected label comes from the page's own getErrStr, so the check does not depend
            // on its wording.
            String wrong = v.getErrStr(3, v.getString(R.string.info_openfail));
            await("the password error", () -> wrong.equals(text(v, R.id.err_label)));
            // With the stream closed and no frame shown, each tool refuses with its own toast.
            await("the stream closed", () -> stream(FRONT) == null);
            assertNull(frame(v));
            tool(v, 3);
            assertEquals(v.getString(R.string.cap_no_wait), ShadowToast.getTextOfLatestToast());
            tool(v, 2);
            assertEquals(v.getString(R.string.cap_no_application), ShadowToast.getTextOfLatestToast());
            tool(v, 4);
            assertEquals("视频还未显示，无法进行语音对讲", ShadowToast.getTextOfLatestToast());
            close(c);
        } finally {
            change(() -> a.pwdMd5 = GatewayWire.pwdDigest("123456"));
        }
    }

    /** With video, a fixed camera has no PTZ, a JPEG camera no talk, and no storage means no snapshot. */
    @Test
    public void unsupportedToolsRefuse() throws Exception {
        // With storage unmounted, capture refuses with SD_no. On Front Door Cam, PTZ and talk are
        // refused too, and the talk bar stays hidden.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        ActivityController<VideoActivity> c = open(devices(), "Front Door Cam");
        VideoActivity v = c.get();
        waitForFrame(v);
        tool(v, 1);
        assertEquals(v.getString(R.string.err_no_controller), ShadowToast.getTextOfLatestToast());
        tool(v, 4);
        assertEquals(v.getString(R.string.video_nosupport_vol), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, v.findViewById(R.id.RelativeLayout_record).getVisibility());
        tool(v, 3);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(v.getString(R.string.SD_no), ShadowToast.getTextOfLatestToast());
        close(c);
    }

    /* ------------------------------------------------------------------ helpers */

    /** StandIns.waitFor with room for a loaded machine: runs the main looper until the condition holds, for at most 45 s. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 45000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** Logs in to the home gateway and opens the device list (the first tab). */
    static DeviceActivity devices() throws Exception {
        // Each call logs in again through StandIns and builds a fresh device list, with the tab
        // host as its context.
        MyTabHost tabs = StandIns.login("100000000001", "123456");
        return Robolectric.buildActivity(DeviceActivity.class, new Intent(tabs, DeviceActivity.class)).setup().get();
    }

    /** Taps the tile of the device list and starts the page it opens. */
    private ActivityController<VideoActivity> open(DeviceActivity devices, String title) throws Exception {
        GridView grid = devices.findViewById(R.id.GridView_pagestyle_list);
        // A one-element array lets the lambda store the position it finds, since captured locals
        // must be effectively final.
        int[] pos = {-1};
        await(title + " tile", () -> (pos[0] = tile(grid, title)) >= 0);
        // Drained so the next read returns the activity the tile tap starts, not one left by login
        // or earlier screens.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // drop what earlier screens started
        }
        grid.getAdapter().getView(pos[0], null, grid).findViewById(R.id.RelativeLayout_menustyle_img).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), next.getComponent().getClassName());
        // setup takes the page through create, start and resume before it is returned.
        return Robolectric.buildActivity(VideoActivity.class, next).setup();
    }

    /**
     * Index of the first item whose title matches, or -1 while the list has no such tile yet.
     */
    private static int tile(GridView grid, String title) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (title.equals(((Map<?, ?>) grid.getAdapter().getItem(i)).get("title"))) return i;
        }
        return -1;
    }

    /**
     * Pause, stop and destroy, in that order, as the page would pass through them when left.
     */
    private static void close(ActivityController<VideoActivity> c) {
        c.pause().stop().destroy();
    }

    /** The picture shown in the camera area, or null. */
    private static Bitmap frame(VideoActivity v) {
        // Null until a frame has been set, and for any drawable that is not a bitmap.
        Drawable d = picture(v).getDrawable();
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    /**
     * The first ImageView child of the camera area is taken as the picture; null if there is none.
     */
    private static ImageView picture(VideoActivity v) {
        ViewGroup content = v.findViewById(R.id.camera_content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof ImageView) return (ImageView) content.getChildAt(i);
        }
        return null;
    }

    private static void waitForFrame(VideoActivity v) throws InterruptedException {
        await("a video frame", () -> frame(v) != null);
    }

    private static void tool(VideoActivity v, int index) {
        GridView bar = v.findViewById(R.id.toolbar);
        // Clicks the toolbar at position index, passing the same number as the item id.
        bar.performItemClick(null, index, index);
    }

    private static String text(VideoActivity v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event at (1, 1) whose down time and event time are both now.
        MotionEvent e = MotionEvent.obtain(now, now, action, 1, 1, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A quick horizontal swipe from x0 to x1. */
    private static void swipe(View v, float x0, float x1) {
        long t = SystemClock.uptimeMillis();
        // Three events: down at x0, move at the midpoint and up at x1, 10 ms apart on the event
        // clock, all at y 100. For example, 200 to 20 passes 110.
        float[] xs = {x0, (x0 + x1) / 2, x1};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            MotionEvent e = MotionEvent.obtain(t, t + 10 * i, actions[i], xs[i], 100, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    private static void press(View v) {
        touch(v, MotionEvent.ACTION_DOWN);
        touch(v, MotionEvent.ACTION_UP);
    }

    /** The item of a horizontal list popup whose title is name, or null. */
    private static View row(PopupWindow pop, String name) {
        // The horizontal list's first child holds the item views, so only items already laid out
        // are searched.
        ViewGroup list = pop.getContentView().findViewById(R.id.HorizontialListView_pop_horizontalimage);
        ViewGroup items = (ViewGroup) list.getChildAt(0);
        for (int i = 0; i < items.getChildCount(); i++) {
            View item = items.getChildAt(i);
            if (name.equals(((TextView) item.findViewById(R.id.movie_text)).getText().toString())) return item;
        }
        return null;
    }

    /**
     * Depth-first search of the view tree for a Button with exactly this text; null if none.
     */
    private static Button button(View root, String label) {
        if (root instanceof Button && label.equals(((Button) root).getText().toString())) return (Button) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Button b = button(((ViewGroup) root).getChildAt(i), label);
                if (b != null) return b;
            }
        }
        return null;
    }

    /**
     * Runs read under the gateway state's monitor and returns its value.
     */
    private static <T> T locked(Supplier<T> read) {
        synchronized (StandIns.gateway.state()) {
            return read.get();
        }
    }

    /**
     * Applies a change to the gateway state under the same monitor that locked uses.
     */
    private static void change(Runnable change) {
        synchronized (StandIns.gateway.state()) {
            change.run();
        }
    }

    private static GatewayState.Camera cam(long sn) {
        return StandIns.gateway.state().devices.get(sn).camera;
    }

    /** The stand-in's open stream of a camera, or null. */
    private static GatewayCamera.Stream stream(long sn) {
        // Matches streams by device serial. If one camera has several streams, whichever the map
        // yields first is returned.
        for (GatewayCamera.Stream st : StandIns.gateway.camera().streams().values()) {
            if (st.device.sn == sn) return st;
        }
        return null;
    }

    private static void afterFrames(long sn, int n) throws InterruptedException {
        GatewayCamera.Stream st = stream(sn);
        // The target is fixed from the current count; for example, 40 sent with n 5 waits for 45.
        // The camera's stream must be open when this is called.
        int until = st.framesSent() + n;
        await(n + " more frames", () -> st.framesSent() >= until);
    }

    private static void afterAudio(long sn, int n) throws InterruptedException {
        GatewayCamera.Stream st = stream(sn);
        // Same as afterFrames, but it counts audio datagrams.
        int until = st.audioSent() + n;
        await(n + " more audio datagrams", () -> st.audioSent() >= until);
    }

    /** A value of the camera's state once it stopped changing for a few frames. */
    private static int settled(long sn, Supplier<Integer> read) throws InterruptedException {
        // Repeats until two reads taken three frames apart agree; if the value changed, the newer
        // read starts another round.
        int last;
        do {
            last = locked(read);
            afterFrames(sn, 3);
        } while (last != locked(read));
        return last;
    }

    /** The rate the app measured for the first probed address of a camera, 0 when none. */
    @SuppressWarnings("unchecked")
    private static double rate(long sn) {
        // The app keeps its probe results in ObjectMap under CameraIpList; the list is locked
        // while it is scanned.
        List<DsProtocol.CameraIpList> lists = (List<DsProtocol.CameraIpList>) ObjectMap.getInstance().get("CameraIpList");
        if (lists == null) return 0;
        synchronized (lists) {
            for (DsProtocol.CameraIpList l : lists) {
                // Only the first address's rate counts, and entries without addresses are skipped.
                if (l.devSn == sn && l.IpList != null && !l.IpList.isEmpty()) return l.IpList.get(0).rate;
            }
        }
        return 0;
    }
}

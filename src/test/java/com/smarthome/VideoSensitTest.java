package com.smarthome;

import static com.smarthome.VideoTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.smarthome.stub.GatewayState;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/** Motion-detection settings of a camera (VideoSensitActivity), opened from the security tab. */
@RunWith(RobolectricTestRunner.class)
public class VideoSensitTest {
    /**
     * Serial of the camera under test. openFromSecurityTab checks that the security tab passes
     * this value as the sn extra, and cam() looks the camera up by it.
     */
    private static final long CAM = 100000000002L;

    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startStandIns() throws Exception {
        StandIns.start();
    }

    @AfterClass
    public static void stopStandIns() {
        StandIns.stop();
    }

    /** Detection on with high sensitivity, recording and SMS to a chosen contact; the page shows it all again. */
    @Test
    public void setSensitivityAlarmActionsAndSmsContacts() throws Exception {
        Intent open = openFromSecurityTab();
        ActivityController<VideoSensitActivity> sc = Robolectric.buildActivity(VideoSensitActivity.class, open).setup();
        VideoSensitActivity s = sc.get();
        assertEquals("Front Door Cam", text(s, R.id.text_viede_sensit_title));
        // The task ends when both of the page's replies are in; the contact list comes with one of them.
        await("the page loaded", () -> s.myTask.getStatus() == AsyncTask.Status.FINISHED
                && ReflectionHelpers.getField(s, "phone_list") != null);
        // Before any change the seeded camera shows low sensitivity with detection off, and the
        // detail area is hidden.
        assertEquals(s.getString(R.string.low), text(s, R.id.textView_viede_sensit_setting_value));
        CheckBox detect = s.findViewById(R.id.checkbox_sensit_switch);
        assertFalse(detect.isChecked());
        assertEquals(View.GONE, s.findViewById(R.id.RelativeLayout_viede_sensit_content).getVisibility());

        // Ticking detection reveals the detail settings. The sensitivity row is the value label's
        // parent, and item 0 of its dialog selects high.
        detect.performClick();
        assertEquals(View.VISIBLE, s.findViewById(R.id.RelativeLayout_viede_sensit_content).getVisibility());
        ((View) s.findViewById(R.id.textView_viede_sensit_setting_value).getParent()).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(s.getString(R.string.high), text(s, R.id.textView_viede_sensit_setting_value));
        // Turns on the recording and SMS alarm actions, so the save below must carry vcr and
        // message as true.
        s.findViewById(R.id.checkBox_viede_sensit_action_vcr).performClick();
        s.findViewById(R.id.checkBox_viede_sensit_action_set_sms).performClick();

        // SMS contacts: the account's phone book, tick one number
        s.onClickSMSContactSelect(null);
        // The contact pick is only recorded as a started intent, so the picker is built by hand
        // from that intent while the settings page is paused and stopped as if covered.
        Intent pick = shadowOf(app).getNextStartedActivity();
        assertEquals(DeviceSecurityContactsListActivity.class.getName(), pick.getComponent().getClassName());
        sc.pause().stop();
        ActivityController<DeviceSecurityContactsListActivity> cc = Robolectric.buildActivity(DeviceSecurityContactsListActivity.class, pick).setup();
        ListView list = cc.get().findViewById(R.id.listview_pagestyleContacts_list);
        // The account's phone book holds two numbers. The second one is ticked, and its toast
        // confirms the gateway stored it.
        await("the phone book", () -> list.getAdapter().getCount() == 2);
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("13800000002", text(second, R.id.text_contacts_title));
        second.findViewById(R.id.check_select_numbers).performClick();
        await("the SMS contact saved", () -> cc.get().getString(R.string.safe_contact_ok).equals(ShadowToast.getTextOfLatestToast()));
        // The first number was already an alarm phone, so ticking the second yields both, in this
        // order.
        assertEquals("[13800000001, 13800000002]", locked(() -> cam().alarmPhones.toString()));
        cc.pause().stop().destroy();

        // Bringing the settings page back starts its task again, and save is called only after
        // that task has finished.
        sc.restart().resume();
        await("the page reloaded", () -> s.myTask.getStatus() == AsyncTask.Status.FINISHED);
        s.onClickSave(null);
        await("saved", () -> s.isFinishing());
        assertEquals(s.getString(R.string.info_save), ShadowToast.getTextOfLatestToast());
        // High sensitivity is stored as 30 in the camera state, with detection, recording and SMS
        // all on.
        assertTrue(locked(() -> cam().sensitEnable && cam().sensit == 30 && cam().vcr && cam().message));
        assertEquals("[13800000001, 13800000002]", locked(() -> cam().alarmPhones.toString()));
        sc.pause().stop().destroy();

        // A new page built from the same intent must show the saved choices, which shows they are
        // read back rather than kept in the earlier page's widgets.
        VideoSensitActivity again = Robolectric.buildActivity(VideoSensitActivity.class, open).setup().get();
        await("the saved settings", () -> again.getString(R.string.high).equals(text(again, R.id.textView_viede_sensit_setting_value)));
        assertTrue(((CheckBox) again.findViewById(R.id.checkbox_sensit_switch)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.checkBox_viede_sensit_action_vcr)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.checkBox_viede_sensit_action_set_sms)).isChecked());
    }

    /** Logs in, taps "motion detection" on the security tab and returns the page it opens. */
    private Intent openFromSecurityTab() throws Exception {
        // Logging in yields the tab host, which serves as the context for the security tab's
        // intent.
        MyTabHost tabs = StandIns.login("100000000001", "123456");
        SecurityActivity sec = Robolectric.buildActivity(SecurityActivity.class, new Intent(tabs, SecurityActivity.class)).setup().get();
        // Waits until MdDev holds exactly one camera before the grid is searched.
        await("the cameras with motion detection", () -> sec.MdDev.size() == 1);
        GridView grid = sec.findViewById(R.id.GridView_pagestyle_list);
        // pos stays -1 if no grid item has the motion-detection title; if several match, the last
        // one wins.
        int pos = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (sec.getString(R.string.motion_detection).equals(((Map<?, ?>) grid.getAdapter().getItem(i)).get("title"))) pos = i;
        }
        // Draining the started-activity queue makes the next read return the activity started by
        // the tap below.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // drop what earlier screens started
        }
        grid.getAdapter().getView(pos, null, grid).findViewById(R.id.RelativeLayout_menustyle_img).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoSensitActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(CAM, next.getLongExtra("sn", 0));
        return next;
    }

    /**
     * Reads a TextView's text from either a view tree or an activity, so the same helper serves
     * the settings page and a phone-book row.
     */
    private static String text(Object root, int id) {
        View v = root instanceof View ? ((View) root).findViewById(id) : ((android.app.Activity) root).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    /**
     * Read this only inside locked, since checks compare several of its fields at once.
     */
    private static GatewayState.Camera cam() {
        return StandIns.gateway.state().devices.get(CAM).camera;
    }

    /**
     * Holds the gateway state's monitor while reading, so the reads of one check are not
     * interleaved with other code that locks the same object.
     */
    private static <T> T locked(java.util.function.Supplier<T> read) {
        synchronized (StandIns.gateway.state()) {
            return read.get();
        }
    }
}

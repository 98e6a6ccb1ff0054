/*
 * Drives the WalkTracker plugin as the web layer would: each call is posted as JSON to the
 * WebView's bridge interface, the loopers are idled, and the JavaScript the bridge evaluates in
 * answer is parsed back into a reply. A counter gives each call its callbackId, and every reply
 * must carry the latest one. Permissions are either granted up front or answered through the
 * activity's permission-result path. The service that start asks for is only recorded by
 * Robolectric, so tests that need it running build it by hand from the recorded intent. The static
 * running flag and the stored walk are shared with WalkTrackingService, which is how status, stop
 * and clear are checked.
 */
package de.lorrovik.app;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.location.LocationManager.GPS_PROVIDER;
import static de.lorrovik.app.WalkTrackingServiceTest.ID;
import static de.lorrovik.app.WalkTrackingServiceTest.OTHER;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

/** Sends each call as the web layer does, through the bridge of the started MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class WalkTrackerPluginTest {
    private Application app;
    private ShadowLocationManager gps;
    private MainActivity activity;
    /**
     * Number of the last posted call; post pre-increments it, so the first call carries callbackId
     * "1".
     */
    private int calls;

    @Before
    public void setUp() {
        // The running flag is static and outlives each test in the same process, so it is reset
        // before any status call reads it.
        WalkTrackingService.running = false;
        app = RuntimeEnvironment.getApplication();
        gps = shadowOf(app.getSystemService(LocationManager.class));
        // start rejects a walk while the GPS provider is off, so every test except gpsOffRejects
        // needs it on.
        gps.setProviderEnabled(GPS_PROVIDER, true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the bridge's plugin thread, then the main thread. */
    private void idle() {
        // Plugin calls run on the bridge's own looper and post their results back, so that looper
        // must drain before the main one.
        for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject reply() throws Exception {
        idle();
        // The bridge answers a call by evaluating a script in the WebView, so the reply is
        // whatever it evaluated last.
        String script = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        // The reply object is taken as the text between the first '(' and the last ')' of that
        // script.
        JSONObject reply = new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
        // This fails if the reply belongs to an earlier call, for example when the latest call is
        // still waiting on a permission prompt.
        assertEquals(String.valueOf(calls), reply.getString("callbackId"));
        return reply;
    }

    private void post(String method, String options) {
        MessageHandler bridge = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        // The options text is inserted as it is, so it must already be valid JSON, such as "{}" or
        // the object that options builds.
        bridge.postMessage("{\"callbackId\":\"" + ++calls + "\",\"pluginId\":\"WalkTracker\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        // Idles without reading a reply, so a call that stops at a permission prompt can be
        // answered before reply is read.
        idle();
    }

    private JSONObject send(String method, String options) throws Exception {
        post(method, options);
        return reply();
    }

    private JSONObject start(String id) throws Exception {
        return send("start", options(id));
    }

    private static String options(String id) {
        // The id is not escaped, which is enough for the hex ids and the plain strings these tests
        // use.
        return "{\"id\":\"" + id + "\"}";
    }

    private String error(JSONObject reply) throws Exception {
        return reply.getJSONObject("error").getString("message");
    }

    /** Answers the pending permission request as Android does. */
    private void answer(boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // New int arrays hold zeros, and zero is PERMISSION_GRANTED, so a granted answer needs no
        // fill.
        int[] results = new int[request.requestedPermissions.length];
        // Granting in the shadow application as well keeps later permission checks consistent with
        // the answer being delivered.
        if (granted) shadowOf(app).grantPermissions(request.requestedPermissions);
        else Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        Intent intent = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // Delivers the result under the key Activity uses for permission requests, so it takes the
        // same route a real system dialog answer would.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, intent);
    }

    private void grantAll() {
        // Granting every permission before start lets the call answer at once instead of
        // prompting.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, POST_NOTIFICATIONS);
    }

    /** Starts a walk through the bridge and lets Android run the service that it asks for. */
    private ServiceController<WalkTrackingService> startWalk(String id) throws Exception {
        grantAll();
        assertTrue(start(id).getBoolean("success"));
        // Builds the service from the intent the plugin handed to Android, then creates it and
        // delivers the command with start id 1.
        return Robolectric.buildService(WalkTrackingService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    private JSONObject status() throws Exception {
        return send("status", "{}").getJSONObject("data");
    }

    @Test
    public void startRunsServiceForWalk() throws Exception {
        grantAll();
        assertTrue(start(ID).getBoolean("success"));
        // The plugin only asks Android to start the service, so the recorded intent is checked for
        // its target class and its id extra.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(WalkTrackingService.class.getName(), service.getComponent().getClassName());
        assertEquals(ID, service.getStringExtra("id"));
    }

    @Test
    public void statusShowsStoredWalkWithRunningFlag() throws Exception {
        JSONObject none = status();
        assertFalse(none.getBoolean("active"));
        // With nothing stored, status still returns an empty points array rather than leaving the
        // field out.
        assertEquals(0, none.getJSONArray("points").length());
        startWalk(ID);
        JSONObject walk = status();
        assertEquals(ID, walk.getString("id"));
        assertTrue(walk.getBoolean("active"));
        assertTrue(walk.has("started"));
        // A new process has no running service, whatever the file says.
        WalkTrackingService.running = false;
        // active must come from the running flag and not from the stored walk, which still names
        // this walk.
        assertFalse(status().getBoolean("active"));
    }

    @Test
    public void stopHaltsServiceAndKeepsPoints() throws Exception {
        startWalk(ID);
        // One fix is recorded first, so the test can show that stopping keeps it.
        WalkTrackingServiceTest.fix(gps, 12, 1000);
        assertTrue(send("stop", "{}").getBoolean("success"));
        // No location listener may remain once stop has returned success.
        assertTrue(gps.getLocationUpdateListeners().isEmpty());
        assertEquals(WalkTrackingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        JSONObject walk = status();
        assertFalse(walk.getBoolean("active"));
        assertEquals(1, walk.getJSONArray("points").length());
    }

    @Test
    public void clearDeletesWalkForGood() throws Exception {
        ServiceController<WalkTrackingService> service = startWalk(ID);
        WalkTrackingServiceTest.fix(gps, 12, 1000);
        assertTrue(send("clear", "{}").getBoolean("success"));
        // The service is destroyed after clear, so the check that follows also covers its
        // teardown, which must not write the walk back.
        service.destroy();
        JSONObject walk = status();
        assertFalse(walk.has("id"));
        assertEquals(0, walk.getJSONArray("points").length());
        assertFalse(new File(app.getNoBackupFilesDir(), "active-walk.json").exists());
    }

    @Test
    public void rejectsMissingOrMalformedId() throws Exception {
        // A call with no id and one whose id is only upper-cased both get the same error and start
        // no service.
        assertEquals("Ungültige Runde", error(send("start", "{}")));
        assertEquals("Ungültige Runde", error(start(ID.toUpperCase())));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void permissionAnswers() throws Exception {
        // Nothing is granted yet, so start stops at the location prompt and sends no reply until
        // it is answered.
        post("start", options(ID));
        answer(false);
        assertEquals("Bitte genauen Standort für die Gassi-Aufzeichnung erlauben.", error(reply()));
        post("start", options(ID));
        answer(true);
        // Once location is granted, start asks for the notification permission in a request of its
        // own.
        assertArrayEquals(new String[] {POST_NOTIFICATIONS}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        answer(false);
        // Denying notifications still lets the walk start, so that permission is optional and
        // location is not.
        assertTrue(reply().getBoolean("success"));
        assertEquals(ID, shadowOf(app).getNextStartedService().getStringExtra("id"));
    }

    @Test
    public void gpsOffRejects() throws Exception {
        gps.setProviderEnabled(GPS_PROVIDER, false);
        grantAll();
        // Even with every permission granted, a disabled GPS provider refuses the start.
        assertEquals("Bitte GPS in den Standort-Einstellungen einschalten.", error(start(ID)));
    }

    @Test
    public void storedWalkWithPointsBlocksAnotherId() throws Exception {
        // The walk for OTHER has no points yet, so starting ID next replaces it instead of being
        // refused.
        startWalk(OTHER);
        startWalk(ID);
        WalkTrackingServiceTest.fix(gps, 12, 1000);
        // Once ID has a point, a start for any other id is refused, while a start for ID itself
        // still succeeds.
        assertEquals("Bitte die gespeicherte Runde zuerst beenden.", error(start(OTHER)));
        assertTrue(start(ID).getBoolean("success"));
    }
}

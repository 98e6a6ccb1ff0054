/*
 * Runs WalkTrackingService directly from hand-built intents and checks what it shows in its
 * foreground notification and what it writes to the stored walk that snapshot reads back.
 * Simulated GPS fixes are fed through the shadow location manager, and the main looper's clock is
 * moved forward to pass the service's 5 s interval and its 12 hour limit. Some tests write the
 * walk file themselves with AtomicFile to set up a stored walk before the service starts. Tests
 * are isolated by resetting the static running flag, while each test otherwise starts from a fresh
 * application.
 */
package de.lorrovik.app;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class WalkTrackingServiceTest {
    /**
     * Two distinct ids of the form the service accepts, also used by WalkTrackerPluginTest.
     */
    static final String ID = "0123456789abcdef0123456789abcdef";
    static final String OTHER = "fedcba9876543210fedcba9876543210";
    private Application app;
    private ShadowLocationManager gps;

    @Before
    public void setUp() {
        // Robolectric keeps statics between tests; a service left running must not pass for a new one.
        WalkTrackingService.running = false;
        app = RuntimeEnvironment.getApplication();
        gps = shadowOf(app.getSystemService(LocationManager.class));
        // The GPS provider must be enabled before a service starts;
        // gpsSwitchedOffStopsAndKeepsPoints turns it off later to trigger a stop.
        gps.setProviderEnabled(GPS_PROVIDER, true);
    }

    /** Feeds one GPS fix taken at the given second, then lets the 5 s minimum time pass. */
    static void fix(ShadowLocationManager gps, float accuracy, long seconds) {
        Location location = new Location(GPS_PROVIDER);
        location.setLatitude(52.5);
        location.setLongitude(13.4);
        location.setAccuracy(accuracy);
        // The fix time is given in milliseconds, yet the point comes back with t equal to the
        // seconds passed in, for example 1000 for a fix at 1,000,000 ms.
        location.setTime(seconds * 1000);
        // Stamps the fix with the current elapsed realtime, as a fix from a real receiver carries.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        gps.simulateLocation(location);
        // Moving the clock on by 5 s keeps the next simulated fix outside the 5000 ms interval the
        // service requests.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    private ServiceController<WalkTrackingService> start(String id) {
        Intent intent = new Intent(app, WalkTrackingService.class).putExtra("id", id);
        // Creates the service and delivers the intent with start id 1, as a first start would.
        return Robolectric.buildService(WalkTrackingService.class, intent).create().startCommand(0, 1);
    }

    private JSONArray points() throws Exception {
        // Reads the points back through snapshot, the same stored walk the plugin's status
        // reports.
        return WalkTrackingService.snapshot(app).getJSONArray("points");
    }

    @Test
    public void recordsFixesUnderOngoingNotification() throws Exception {
        ServiceController<WalkTrackingService> service = start(ID);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("walk-tracking", notification.getChannelId());
        // The small icon must resolve to an existing drawable, not just carry a resource id.
        assertNotNull(app.getDrawable(notification.getSmallIcon().getResId()));
        assertEquals(R.drawable.ic_stat_wuff, notification.getSmallIcon().getResId());
        assertEquals("LorroVik – Jetzt unterwegs", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Private GPS-Aufzeichnung läuft. Zum Speichern App öffnen.", notification.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("GPS stoppen", notification.actions[0].title);
        // The foreground type must be location, and fixes are requested every 5000 ms.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION, service.get().getForegroundServiceType());
        assertEquals(5000, gps.getLocationRequests(GPS_PROVIDER).get(0).getIntervalMillis());
        assertTrue(WalkTrackingService.running);

        // A fix of 12 m accuracy at second 1000 is stored with lat, lng, accuracy, t in seconds,
        // and mock false.
        fix(gps, 12, 1000);
        JSONObject walk = WalkTrackingService.snapshot(app);
        assertEquals(ID, walk.getString("id"));
        assertTrue(walk.getBoolean("active"));
        assertTrue(walk.has("started"));
        JSONObject point = walk.getJSONArray("points").getJSONObject(0);
        assertEquals(52.5, point.getDouble("lat"), 0);
        assertEquals(13.4, point.getDouble("lng"), 0);
        assertEquals(12, point.getDouble("accuracy"), 0);
        assertEquals(1000, point.getLong("t"));
        assertFalse(point.getBoolean("mock"));
    }

    @Test
    public void malformedIdStopsAndRecordsNothing() throws Exception {
        // "ABC" is not in the accepted id form, so the service stops itself without writing a
        // walk.
        assertTrue(shadowOf(start("ABC").get()).isStoppedBySelf());
        assertFalse(WalkTrackingService.snapshot(app).has("id"));
    }

    @Test
    public void stopActionKeepsPointsInactive() throws Exception {
        ServiceController<WalkTrackingService> service = start(ID);
        fix(gps, 12, 1000);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // Replays the intent saved in the notification's first action into the same service as
        // start id 2, the same path a tap on its stop button takes.
        service.withIntent(shadowOf(notification.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Destroying the service clears the running flag, while the walk stays stored but inactive
        // with its point.
        service.destroy();
        assertFalse(WalkTrackingService.running);
        assertFalse(WalkTrackingService.snapshot(app).getBoolean("active"));
        assertEquals(1, points().length());
    }

    @Test
    public void dropsInaccurateAndCloseFixes() throws Exception {
        start(ID);
        // Trace: 1000 at 12 m is kept; 1010 at 41 m is over the accuracy limit; 1004 is only 4 s
        // after the last kept fix; 1005 at 40 m is 5 s after it and kept, so 2 points with the
        // last at t 1005.
        fix(gps, 12, 1000);
        fix(gps, 41, 1010);
        fix(gps, 12, 1004);
        fix(gps, 40, 1005);
        assertEquals(2, points().length());
        assertEquals(1005, points().getJSONObject(1).getLong("t"));
    }

    @Test
    public void ignoresFixesOfStoppedOrAnotherWalk() throws Exception {
        start(ID);
        // Once the stored walk is marked stopped, fixes still reaching the listener are not
        // recorded.
        WalkTrackingService.markStopped(app);
        fix(gps, 12, 1000);
        assertEquals(0, points().length());
        // The file now holds another walk, recorded by another instance that is not listening.
        app.getSystemService(LocationManager.class).removeUpdates(start(OTHER).get());
        // This fix reaches only the ID instance, and it is dropped because the stored walk belongs
        // to OTHER.
        fix(gps, 12, 1010);
        assertEquals(0, points().length());
    }

    @Test
    public void sameIdResumesAndNewIdStartsEmpty() throws Exception {
        start(ID);
        fix(gps, 12, 1000);
        long started = WalkTrackingService.snapshot(app).getLong("started");
        // Starting again with the same id resumes the stored walk, keeping its points and its
        // start time.
        start(ID);
        assertEquals(1, points().length());
        assertEquals(started, WalkTrackingService.snapshot(app).getLong("started"));
        // A different id replaces the stored walk with an empty one for that id.
        start(OTHER);
        assertEquals(OTHER, WalkTrackingService.snapshot(app).getString("id"));
        assertEquals(0, points().length());
    }

    private void store(JSONArray points, long started) throws Exception {
        // Writes the walk file in the no-backup directory the way the service stores it, so a test
        // can set up a walk before the service starts.
        AtomicFile file = new AtomicFile(new File(app.getNoBackupFilesDir(), "active-walk.json"));
        FileOutputStream output = file.startWrite();
        output.write(new JSONObject().put("id", ID).put("points", points).put("started", started).toString().getBytes(StandardCharsets.UTF_8));
        file.finishWrite(output);
    }

    @Test
    public void stopsTwelveHoursAfterWalkStarted() throws Exception {
        ServiceController<WalkTrackingService> service = start(ID);
        // One second short of 12 hours the service is still running; the last second makes it stop
        // itself.
        shadowOf(getMainLooper()).idleFor(Duration.ofHours(12).minusSeconds(1));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Resuming a walk that started 12 hours ago stops at once.
        store(new JSONArray(), System.currentTimeMillis() - 43_200_000L);
        assertTrue(shadowOf(start(ID).get()).isStoppedBySelf());
    }

    @Test
    public void stopsAtTenThousandPoints() throws Exception {
        JSONArray points = new JSONArray();
        // Fills the walk with exactly 10,000 points, with t from 0 to 49,995 in steps of 5.
        for (int i = 0; i < 10_000; i++) points.put(new JSONObject().put("t", i * 5));
        store(points, System.currentTimeMillis());
        ServiceController<WalkTrackingService> service = start(ID);
        // Starting on a walk that already holds 10,000 points does not stop the service; only the
        // next fix does.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        fix(gps, 12, 60_000);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // The fix that triggers the stop is not appended, so the count stays at 10,000.
        assertEquals(10_000, points().length());
    }

    @Test
    public void gpsSwitchedOffStopsAndKeepsPoints() throws Exception {
        ServiceController<WalkTrackingService> service = start(ID);
        fix(gps, 12, 1000);
        gps.setProviderEnabled(GPS_PROVIDER, false);
        // Idling delivers the provider-disabled callback, which makes the service stop itself.
        shadowOf(getMainLooper()).idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // After a GPS switch-off the walk is stored as inactive, and the fix recorded earlier is
        // kept.
        assertFalse(WalkTrackingService.snapshot(app).getBoolean("active"));
        assertEquals(1, points().length());
    }
}

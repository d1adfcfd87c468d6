/*
 * Exercises the app's account, scan upload, findings sync, quiz and hall of fame flows against a
 * live Parse backend, through the real SDK under Robolectric. setUp initializes Parse through
 * SplashActivity, then logs out and clears LandingPage's static login and findings state. Helpers
 * create users and cloud or local findings directly, write the "sharedPrefs" entries the app
 * reads, and drive activities by typing into views and clicking. await polls a condition while
 * draining the main looper, because the app's SDK calls complete in the background. Results are
 * checked by querying the server again and through preferences, dialogs, toasts and the activities
 * started next.
 */
package my.tensorflow.lite.examples.classification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The jobs that go through the Parse backend, each through the real SDK against the local server
 * (server/start.sh): account, scans, findings, quiz and hall of fame.
 */
@RunWith(RobolectricTestRunner.class)
public class ParseJobsTest {
    /**
     * Passes the password rule; signUpRefusesAWeakPasswordAndATakenName shows a weaker one being
     * refused. user, storeLogin and loggedIn share it so that they can log the same users in.
     */
    private static final String PASSWORD = "Fungi#2024x";
    /**
     * Robolectric's application, the same one the activities use, so the preferences written here
     * are the ones they read.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The app initializes Parse as it starts (SplashActivity); later starts keep that setup.
        Robolectric.buildActivity(SplashActivity.class).create();
        // Granted on the shadow application, so permission checks by the app succeed.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // LandingPage keeps login state and finding lists in static fields that would carry over
        // between tests. Clearing them together with the SDK session makes each test start logged
        // out with nothing loaded.
        ParseUser.logOut();
        LandingPage.loggedIn = false;
        LandingPage.cloudFindings = null;
        LandingPage.localFindings = null;
        LandingPage.loadedUser = "";
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
    }

    /**
     * Same polling as ForumJobsTest.waitFor: a 20-second limit, draining the main looper, then a
     * 50 ms sleep.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    /**
     * Reruns the query until it finds at least one object and returns the first, which catches
     * objects that the app saves in the background.
     */
    private static <T extends ParseObject> T awaitFirst(ParseQuery<T> query) throws Exception {
        List<T> found = new ArrayList<>();
        await(() -> {
            found.addAll(query.find());
            return !found.isEmpty();
        });
        return found.get(0);
    }

    /** The activity of this class started next, waiting for it. */
    private Intent started(Class<?> activity) throws Exception {
        // Intents are taken from the application's queue in order, and those for other activities
        // are dropped. A later call therefore cannot see intents that an earlier one consumed.
        Intent[] found = new Intent[1];
        await(() -> {
            Intent intent;
            while (found[0] == null && (intent = shadowOf(app).getNextStartedActivity()) != null) {
                if (intent.getComponent().getClassName().equals(activity.getName())) found[0] = intent;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * unique("") gives only the nanoTime digits; tests use that as a userID.
     */
    private static String unique(String prefix) {
        return prefix + System.nanoTime();
    }

    /** A user signed up before the test, logged out again. */
    private static String user() throws ParseException {
        ParseUser user = new ParseUser();
        String name = unique("user");
        user.setUsername(name);
        user.setPassword(PASSWORD);
        user.setEmail(name + "@example.org");
        // signUp logs the user in, and the following logOut leaves the test logged out, so the app
        // has to log in itself. The email is the address passwordResetMailsTheUser enters.
        user.signUp();
        ParseUser.logOut();
        return name;
    }

    /** The login as LoginActivity keeps it for the next start: the SDK's session, no password. */
    private void storeLogin(String name) throws ParseException {
        ParseUser.logIn(name, PASSWORD);
        // Only the username and the auto-logon flag go into preferences; tests elsewhere assert
        // that no "password" key is stored.
        prefs().edit().putString("username", name).putBoolean("switch_autologon", true).commit();
    }

    /**
     * A user who logged in earlier in this run of the app and has auto-logon off, so that
     * LandingPage starts without logging in again.
     */
    private void loggedIn(String name) throws ParseException {
        ParseUser.logIn(name, PASSWORD);
        LandingPage.loggedIn = true;
        // Unlike storeLogin, switch_autologon is not set.
        prefs().edit().putString("username", name).commit();
    }

    private static String message(Dialog dialog) {
        // Reads the AlertDialog's message view and throws if the dialog has none.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static boolean dialogSays(String text) {
        // Searches every dialog shown so far, not only the latest, because another dialog can open
        // after the one sought.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (message != null && text.contentEquals(message.getText())) return true;
        }
        return false;
    }

    private static byte[] jpeg(int colour) {
        // A small 8 by 6 solid-colour JPEG at quality 90; the tests check only that image data
        // exists.
        Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** A finding as LandingPage.uploadFinding stores it. */
    private static ParseObject cloudFinding(String creator, String recog, String name) throws ParseException {
        // Every field except the image is stored as a string, and the creator decides whose
        // findings it is. Most tests pass an empty name; one passes a name that the sync should
        // replace.
        ParseObject finding = new ParseObject("Findings");
        finding.put("creator", creator);
        finding.put("recogstr", recog);
        finding.put("time", "1717236000000");
        finding.put("latitude", "47.37");
        finding.put("longitude", "8.54");
        finding.put("nr", "0");
        finding.put("name", name);
        finding.put("rotation", "1");
        finding.put("image", new ParseFile("image.jpg", jpeg(Color.rgb(128, 45, 0))));
        finding.save();
        return finding;
    }

    private static String recog(String path) {
        // Example: recog("/p.jpg") gives "/p.jpg;(47.37,8.54);Boletus edulis:71.20 ;Tylopilus
        // felleus:20.10 ;", the photo path first. Local and cloud findings are matched on this
        // string, as in the whereStartsWith query further down.
        return path + ";(47.37,8.54);Boletus edulis:71.20 ;Tylopilus felleus:20.10 ;";
    }

    /** A finding that a scan stored on the device as finding number n, with its photo. */
    private String localFinding(int n, String date) throws Exception {
        // Each finding gets its own temporary directory, and the date is used only in the photo's
        // file name.
        File photo = new File(Files.createTempDirectory("fungi").toFile(), "fungus_" + date + ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(jpeg(Color.rgb(0, 255, 210)));
        }
        prefs().edit().putString(Integer.toString(n), recog(photo.getPath())).putInt("\u00b0" + n, 1)
                .putInt("enr", n + 1).commit();
        return recog(photo.getPath());
    }

    private static ParseObject fetch(ParseObject object) throws ParseException {
        // Blocking refetch by class and id; it throws if the object was deleted.
        return ParseQuery.getQuery(object.getClassName()).get(object.getObjectId());
    }

    private static void type(View screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private SignupActivity signUp(String name, String password) {
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        View screen = signup.getWindow().getDecorView();
        type(screen, R.id.username, name);
        type(screen, R.id.email, name + "@example.org");
        type(screen, R.id.password, password);
        // Both password fields get the same value, so only the password rule or the server can
        // refuse the signup.
        type(screen, R.id.passwordagain, password);
        signup.findViewById(R.id.signup).performClick();
        return signup;
    }

    private LoginActivity logIn(String name, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login.getWindow().getDecorView(), R.id.username, name);
        type(login.getWindow().getDecorView(), R.id.password, password);
        login.findViewById(R.id.login).performClick();
        return login;
    }

    private static int countUsers(String name) throws ParseException {
        // Counts users on the server by username: 0 after a refusal or removal, 1 when a name is
        // taken.
        return ParseUser.getQuery().whereEqualTo("username", name).count();
    }

    @Test
    public void signUpCreatesTheUserAndLogsIn() throws Exception {
        String name = unique("signup");
        signUp(name, PASSWORD);

        // The flag is set when the signup completes in the background.
        await(() -> prefs().getBoolean("is_logged_in", false));
        // The welcome dialog stays until its button opens the next screen.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertFalse(i.getComponent().getClassName().equals(Settings.class.getName()));
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The welcome dialog's button leads to LogoutActivity.
        started(LogoutActivity.class);
        assertEquals(name, ParseUser.getCurrentUser().getUsername());
        assertEquals(name + "@example.org", ParseUser.getCurrentUser().getEmail());
        // The password must not be kept in preferences.
        assertFalse(prefs().contains("password"));
    }

    @Test
    public void signUpRefusesAWeakPasswordAndATakenName() throws Exception {
        String weak = unique("weak");
        // This password is refused before any user is created: the dialog is read without waiting,
        // and the count stays 0.
        signUp(weak, "fungi2024");
        assertEquals(app.getString(R.string.invalid_pwd), message(ShadowDialog.getLatestDialog()));
        assertEquals(0, countUsers(weak));

        String taken = user();
        signUp(taken, PASSWORD);
        // The taken name is refused by the server, so its toast arrives asynchronously; no one is
        // logged in, and the server still has one user with that name.
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.this_username_is_already_taken), ShadowToast.getTextOfLatestToast());
        assertNull(ParseUser.getCurrentUser());
        assertEquals(1, countUsers(taken));
    }

    @Test
    public void logInKeepsTheLoginForTheNextStart() throws Exception {
        String name = user();
        logIn(name, PASSWORD);

        await(() -> prefs().getBoolean("is_logged_in", false));
        assertEquals(name, ParseUser.getCurrentUser().getUsername());
        assertEquals(name, prefs().getString("username", ""));
        assertTrue(prefs().getBoolean("switch_autologon", false));
        assertFalse(prefs().contains("password"));
        // The latest dialog's appcompat title view carries the success title.
        assertEquals(app.getString(R.string.successful_login), ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }

    @Test
    public void logInWithAWrongPasswordIsRefused() throws Exception {
        String name = user();
        // Set to true first, so that the failed login has to clear it.
        prefs().edit().putBoolean("is_logged_in", true).commit();
        logIn(name, "Wrong#2024x");

        // A refused login goes on to LandingPage; the toast carries the server's error text.
        started(LandingPage.class);
        assertNull(ParseUser.getCurrentUser());
        assertFalse(prefs().getBoolean("is_logged_in", true));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Invalid username/password"));
    }

    @Test
    public void passwordResetMailsTheUser() throws Exception {
        String name = user();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.reset_passwd).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edittext_username_email)).setText(name + "@example.org");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.password_reset_instructions_sent_to_your_email), ShadowToast.getTextOfLatestToast());
        // The backend's mail stand-in records each mail it would send.
        String mails = new String(Files.readAllBytes(Paths.get("server/var/mails.log")));
        // The mail log is read relative to the working directory and must name the recipient and
        // contain the username.
        assertTrue(mails.contains("\"to\":\"" + name + "@example.org\""));
        assertTrue(mails.contains("your username is '" + name + "'"));
    }

    @Test
    public void logOutEndsTheSession() throws Exception {
        String name = user();
        // The session token is kept, to show below that the server has revoked it.
        String session = ParseUser.logIn(name, PASSWORD).getSessionToken();
        prefs().edit().putBoolean("is_logged_in", true).putBoolean("switch_autologon", true).commit();
        LogoutActivity logout = Robolectric.buildActivity(LogoutActivity.class).setup().get();
        logout.findViewById(R.id.logout).performClick();

        await(() -> !prefs().getBoolean("is_logged_in", true));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        started(Settings.class);
        assertNull(ParseUser.getCurrentUser());
        assertFalse(prefs().getBoolean("is_logged_in", true));
        assertFalse(prefs().getBoolean("switch_autologon", true));
        try {
            // become with the old token has to fail with INVALID_SESSION_TOKEN, which shows that
            // logout ended the session on the server and not only on the device.
            ParseUser.become(session);
            throw new AssertionError("the session still works");
        } catch (ParseException e) {
            assertEquals(ParseException.INVALID_SESSION_TOKEN, e.getCode());
        }
    }

    @Test
    public void removeAccountDeletesTheUserAndItsFindings() throws Exception {
        String name = user();
        cloudFinding(name, recog("/fungus_2024-06-01-10-00-00.jpg"), "");
        cloudFinding(name, recog("/fungus_2024-06-02-10-00-00.jpg"), "");
        // Another user's finding, which removal must leave alone.
        ParseObject othersFinding = cloudFinding(user(), recog("/fungus_2024-06-03-10-00-00.jpg"), "");
        // more than the 100 a query gives at once
        List<ParseObject> more = new ArrayList<>();
        // With the two findings above, this user has 102 findings, so removal is checked beyond
        // the first page of results.
        for (int i = 0; i < 100; i++) more.add(new ParseObject("Findings"));
        for (ParseObject finding : more) finding.put("creator", name);
        ParseObject.saveAll(more);
        // Settings is left to log in from the stored login; the test waits on its loggedIn field
        // before clicking.
        storeLogin(name);
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        await(() -> settings.loggedIn);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.switch_logon).getVisibility());
        settings.findViewById(R.id.button_remove_account).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // logOut runs after the message, so the counts below are queried without the removed
        // user's session.
        await(() -> dialogSays(app.getString(R.string.the_account_has_been_deleted)));
        ParseUser.logOut();
        assertEquals(0, countUsers(name));
        assertEquals(0, ParseQuery.getQuery("Findings").whereEqualTo("creator", name).count());
        // fetch throws if the other user's finding was deleted too.
        assertNotNull(fetch(othersFinding));
    }

    @Test
    public void startLogsInWithTheStoredLogin() throws Exception {
        String name = user();
        storeLogin(name);
        // Nothing is logged in before the start, so LandingPage has to log in itself from the
        // username and auto-logon flag.
        Robolectric.buildActivity(LandingPage.class).setup();

        await(() -> LandingPage.loggedIn && prefs().getBoolean("is_logged_in", false));
        assertEquals(name, ParseUser.getCurrentUser().getUsername());
    }

    /**
     * Saves a flash camera shot as the app does when saving scans is on. Below Android 10 the scan
     * is uploaded with the photo (CameraActivity.saveImageFile); from 10 on only the legacy branch
     * of saveEditedImage uploads, which that version never takes: the save runs as below 10.
     */
    private ParseObject saveScan(ParseQuery<ParseObject> uploaded) throws Exception {
        // The scan also writes files, so storage permissions are granted on top of the network
        // ones from setUp.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        prefs().edit().putBoolean("switch1", true).commit();
        Bitmap shot = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        // A 480 by 640 solid-colour shot stands in for the flash camera's picture.
        shot.eraseColor(Color.rgb(128, 45, 0));
        SplashActivity.splashBitmap = shot;
        // As the flash camera hands its shot over for evaluation.
        int sdk = Build.VERSION.SDK_INT;
        // The version is changed only while the activity is set up; the finally block restores it
        // even if setup throws, so later tests see the real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            Robolectric.buildActivity(ClassifierActivity.class, new Intent(app, ClassifierActivity.class).putExtra("*", "FlashEval")).setup();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }

        ParseObject scan = awaitFirst(uploaded);
        String stored = prefs().getString("0", "");
        // The stored recog string's index of its first ';' is used on both strings, so the part
        // before it, the photo path, must match in the upload too.
        assertEquals(stored.substring(0, stored.indexOf(';')), scan.getString("recogstr").substring(0, stored.indexOf(';')));
        // The greedy pattern keeps the text in the last parentheses: "Steinpilz (Boletus edulis)
        // essbar" gives "Boletus edulis".
        assertEquals(CameraActivity.detectedNames[0].replaceAll(".*\\((.*)\\).*", "$1"), scan.getString("Latin_name1"));
        assertTrue(scan.getParseFile("image").getData().length > 0);
        return scan;
    }

    @Test
    public void savedScanIsUploadedWithItsPhoto() throws Exception {
        String userId = unique("");
        // Without a login, the upload is found by this userID in the scan's firtslogintime field.
        prefs().edit().putString("userID", userId).commit();
        saveScan(ParseQuery.getQuery("Mushroom_scans").whereEqualTo("firtslogintime", userId));
    }

    @Test
    public void savedScanOfALoggedInUserGoesToTheirFindings() throws Exception {
        String name = user();
        ParseUser.logIn(name, PASSWORD);
        // With a login, the same save is expected under Findings with this user as creator.
        prefs().edit().putString("username", name).putBoolean("is_logged_in", true).commit();
        saveScan(ParseQuery.getQuery("Findings").whereEqualTo("creator", name));
    }

    @Test
    public void myFindingsAreSyncedWithTheCloudAndAQueuedDeletionIsFlagged() throws Exception {
        String name = user();
        loggedIn(name);
        // Finding 0 exists only on the device.
        String onlyLocal = localFinding(0, "2024-06-21-10-00-00");
        // The last finding here is in the cloud too, and the server gives it before the one
        // only in the cloud.
        String known = localFinding(1, "2024-06-20-10-00-00");
        // "c1" holds the local name of finding 1; the sync is expected to copy it over the cloud's
        // "old name".
        prefs().edit().putString("c1", "Cep").commit();
        ParseObject knownInCloud = cloudFinding(name, known, "old name");
        ParseObject onlyInCloud = cloudFinding(name, recog("/fungus_2024-06-01-10-00-00.jpg"), "");
        // Finding in the cloud whose deletion is queued below; it is expected to be flagged rather
        // than removed.
        ParseObject deleted = cloudFinding(name, recog("/fungus_2024-05-01-10-00-00.jpg"), "");
        // A deletion the list could not send is queued as "d<n>", "db" the count.
        prefs().edit().putString("d0", deleted.getObjectId()).putInt("db", 1).commit();
        LandingPage landing = Robolectric.buildActivity(LandingPage.class).setup().get();
        await(() -> prefs().getBoolean("is_logged_in", false));

        landing.findViewById(R.id.myfindings_field).performClick();
        // The myfindings field opens ResultsView with "findings" in its "!" extra.
        assertEquals("findings", started(ResultsView.class).getStringExtra("!"));
        // The finding only in the cloud is listed with its photo, the one only here is uploaded,
        // the one in both gets the name given here.
        await(() -> {
            for (ParseRecord record : LandingPage.localFindings) {
                if (onlyInCloud.getObjectId().equals(record.objectId) && record.bitmap != null) return true;
            }
            return false;
        });
        // Found by the recog prefix of the device-only finding, which must have been uploaded
        // under this user.
        ParseObject uploaded = awaitFirst(ParseQuery.getQuery("Findings").whereStartsWith("recogstr", onlyLocal));
        assertEquals(name, uploaded.getString("creator"));
        // The uploaded finding keeps its new id, which its delete and rename in the list send.
        await(() -> uploaded.getObjectId().equals(prefs().getString("oid0", "")));
        for (ParseRecord record : LandingPage.localFindings) {
            if (record.recogString.startsWith(onlyLocal)) assertEquals(uploaded.getObjectId(), record.objectId);
        }
        // The name set on the device replaces the cloud's "old name".
        await(() -> "Cep".equals(fetch(knownInCloud).getString("name")));
        // A queued deletion sets deleted to "X" on the server object.
        await(() -> "X".equals(fetch(deleted).getString("deleted")));
        // The queue count drops to 0 and its entry is removed once the deletion is sent.
        assertEquals(0, prefs().getInt("db", -1));
        assertFalse(prefs().contains("d0"));
    }

    /** The list of my findings of a logged-in user, on a fast connection. */
    private ResultsView findingsList(ParseObject inCloud) throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).setLinkDownstreamBandwidthKbps(50000);
        shadowOf(capabilities).setLinkUpstreamBandwidthKbps(20000);
        // The shadow network reports 50000 kbps down and 20000 up for the active network.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // A device with free memory: the list adds rows only while some is left.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 1 GiB available out of 4 GiB.
        memory.availMem = 1L << 30;
        memory.totalMem = 4L << 30;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // Links local finding 0 to the cloud object.
        prefs().edit().putString("oid0", inCloud.getObjectId()).commit();
        LandingPage landing = Robolectric.buildActivity(LandingPage.class).setup().get();
        await(() -> prefs().getBoolean("is_logged_in", false));
        landing.findViewById(R.id.myfindings_field).performClick();
        // Robolectric only records the started intent, so the test builds the ResultsView from it.
        ResultsView list = Robolectric.buildActivity(ResultsView.class, started(ResultsView.class)).setup().get();
        // A progress dialog that exists and is no longer showing is taken as the end of the load.
        await(() -> list.progressDialog != null && !list.progressDialog.isShowing());
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        // An exact 1080 by 30000 layout makes the RecyclerView create view holders; without
        // layout, row would find no holder and fail.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(30000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 30000);
        return list;
    }

    private static View row(ResultsView list) {
        // The holder of adapter position 0, available only after findingsList has laid the list
        // out.
        return ((RecyclerView) list.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(0).itemView;
    }

    @Test
    public void findingRenamedInTheListIsRenamedInTheCloud() throws Exception {
        String name = user();
        loggedIn(name);
        String recog = localFinding(0, "2024-06-20-10-00-00");
        ParseObject inCloud = cloudFinding(name, recog, "");
        ResultsView list = findingsList(inCloud);

        row(list).findViewById(R.id.result_item_rename).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The rename dialog's first EditText takes the new name.
        findEditText(dialog.getWindow().getDecorView()).setText("Birthday find");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        await(() -> "Birthday find".equals(fetch(inCloud).getString("name")));
        // The finding and its row still draw its photo.
        assertFalse(LandingPage.localFindings.get(0).bitmap.isRecycled());
    }

    @Test
    public void findingDeletedFromTheListIsFlaggedInTheCloud() throws Exception {
        String name = user();
        loggedIn(name);
        String recog = localFinding(0, "2024-06-20-10-00-00");
        ParseObject inCloud = cloudFinding(name, recog, "");
        ResultsView list = findingsList(inCloud);

        row(list).findViewById(R.id.result_item_delete).performClick();

        // Deleting from the list flags the cloud finding with "X" instead of removing it.
        await(() -> "X".equals(fetch(inCloud).getString("deleted")));
        // The local entry under key "0" is removed as well.
        assertFalse(prefs().contains("0"));
        // The next visit from the landing page lists it no more.
        assertEquals(0, ((RecyclerView) findingsList(inCloud).findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    private static EditText findEditText(View view) {
        // Depth-first, returning the first EditText found or null if there is none.
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void quizEndUploadsTheResultsAndTheHallOfFameScore() throws Exception {
        String userId = unique("");
        String player = unique("player");
        prefs().edit().putString("userID", userId).putString("current_player", player).commit();
        // The player is set empty here, and the test expects the name from current_player in the
        // uploaded results.
        ResultsView.currentPlayer = "";
        ResultsView.answerLog = "Boletus edulis;Boletus edulis;\n";
        // The quiz is placed one minute in the past, which the score check below depends on.
        ResultsView.quizStartTime = System.currentTimeMillis() - 60000;
        // As the quiz ends: 8 of 10 right.
        Robolectric.buildActivity(QuizFinal.class, new Intent(app, QuizFinal.class).putExtra("r", "8").putExtra("g", "10")).setup();

        ParseObject results = awaitFirst(ParseQuery.getQuery("QuizResults").whereEqualTo("UserID", userId));
        // The results text must contain the player between semicolons and end with the answer log.
        assertTrue(results.getString("R").contains(";" + player + ";"));
        assertTrue(results.getString("R").endsWith("Boletus edulis;Boletus edulis;\n"));
        ParseObject score = awaitFirst(ParseQuery.getQuery("HallOfFame").whereEqualTo("username", player));
        // 80% in about a minute at the first level.
        assertTrue(score.getInt("score") > 1300 && score.getInt("score") <= 1334);
        // The score is stored under the same userID as the results.
        assertEquals(userId, score.getString("UserID"));
    }

    @Test
    public void hallOfFameShowsTheWeeksTopTenByScore() throws Exception {
        // Scores above any a quiz can reach, so these lead the week's table.
        List<ParseObject> entries = new ArrayList<>();
        String run = unique("");
        // Eleven entries with scores from 2,000,000,000 to 2,000,000,010.
        for (int i = 0; i < 11; i++) {
            ParseObject entry = new ParseObject("HallOfFame");
            entry.put("username", "p" + i + "-" + run);
            entry.put("score", 2_000_000_000 + i);
            entry.put("locale", "CH");
            entries.add(entry);
        }
        ParseObject.saveAll(entries);
        try {
            HallOfFameActivity hallOfFame = Robolectric.buildActivity(HallOfFameActivity.class).setup().get();
            TableLayout table = hallOfFame.findViewById(R.id.table_layout);
            await(() -> table.getChildCount() > 0);

            // A header row and ten ranked rows, so the lowest of the eleven, p0, is left out.
            assertEquals(11, table.getChildCount());
            for (int rank = 1; rank <= 10; rank++) {
                TableRow row = (TableRow) table.getChildAt(rank);
                assertEquals(Integer.toString(rank), ((TextView) row.getChildAt(0)).getText().toString());
                // Rank r shows entry 11 - r with score 2,000,000,000 + 11 - r: rank 1 is p10 with
                // 2,000,000,010, rank 10 is p1 with 2,000,000,001.
                assertEquals("p" + (11 - rank) + "-" + run, ((TextView) row.getChildAt(1)).getText().toString());
                assertEquals(Integer.toString(2_000_000_000 + 11 - rank), ((TextView) row.getChildAt(2)).getText().toString());
            }
        } finally {
            // Deleted even when an assertion fails, so these scores do not lead the table in later
            // runs.
            ParseObject.deleteAll(entries);
        }
    }

    @Test
    public void aLocalFindingTheCloudHoldsUnderAnotherNameTakesItsObjectId() throws Exception {
        String name = user();
        // As uploadFinding stored it while the app was logged in under another name.
        ParseObject inCloud = cloudFinding(user(), localFinding(0, "2024-06-20-10-00-00") + ";;;;;;;;;", "");
        loggedIn(name);
        LandingPage landing = Robolectric.buildActivity(LandingPage.class).setup().get();
        await(() -> prefs().getBoolean("is_logged_in", false));

        landing.findViewById(R.id.myfindings_field).performClick();
        started(ResultsView.class);
        // The local finding takes the cloud object's id even though the creators differ, both in
        // preferences and in the loaded list.
        assertEquals(inCloud.getObjectId(), prefs().getString("oid0", ""));
        assertEquals(inCloud.getObjectId(), LandingPage.localFindings.get(0).objectId);
    }
}

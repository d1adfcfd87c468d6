/*
 * Drives the results screen and its neighbours end to end: ranked scan results with their
 * warnings, the details page, the guide, search, stored findings, the quiz and its premium lock.
 * Two shadows fix the outside answers. HostCheck makes the reachability task return a host or
 * nothing, and Billing makes PremiumHelper report a purchase only when a test pays. setUp resets
 * those flags, the fake memory figures and the static quiz and findings state, because static
 * fields keep their values between tests in one sandbox. The helpers work through the main looper:
 * started polls queued starts, open builds the activity from that intent, row lays the list out to
 * reach any row, and await waits for background loads.
 */
package my.tensorflow.lite.examples.classification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.zipoapps.premiumhelper.PremiumHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The jobs of the results screen: scan results, details, guide, search, findings and the quiz. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ResultsJobsTest.HostCheck.class, ResultsJobsTest.Billing.class},
    instrumentedPackages = {"my.tensorflow.lite.examples.classification", "com.zipoapps.premiumhelper"})
public class ResultsJobsTest {

  /** The host check answers as the test says, so no run depends on this machine's network. */
  @Implements(ConnectivityCheckTask.class)
  public static class HostCheck extends ShadowPausedAsyncTask<String, Void, String> {
    /**
     * Static so the test body can flip it while the task runs. setUp clears it before every test.
     */
    static boolean reachable;

    @Implementation
    protected String doInBackground(String... hosts) {
      // The first host is returned when reachable and the empty string when not. The details test
      // relies on the empty answer leaving the page unloaded.
      return reachable ? hosts[0] : "";
    }
  }

  /** Billing answers unpaid unless the test itself pays. */
  @Implements(PremiumHelper.class)
  public static class Billing {
    static boolean paid;

    @Implementation
    protected boolean hasActivePurchase() {
      // Static for the same reason as reachable. It is false unless a test sets it, so every test
      // starts out unpaid.
      return paid;
    }
  }

  // Every preference, start and system service these tests read goes through this one application
  // object.
  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() {
    // Shadow flags are static, so a test that paid or made the host reachable would otherwise leak
    // that state into the next one.
    HostCheck.reachable = false;
    Billing.paid = false;
    // A device with free memory: the findings list adds rows only while some is left.
    ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
    // 1L << 30 is 1 GiB free out of 4 GiB, enough that memory never stops the findings list early.
    memory.availMem = 1L << 30;
    memory.totalMem = 4L << 30;
    shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
    // The quiz state HallOfFameActivity resets, and no findings loaded yet.
    ResultsView.quizLimit = 0;
    // The question list is nulled so the next quiz builds a fresh one instead of continuing an old
    // one.
    ResultsView.questionList = null;
    ResultsView.currentPlayer = "";
    ResultsView.correctAnswerIndex = -1;
    ResultsView.showingWrongAnswer = false;
    ResultsView.selectedFindingId = -1;
    ResultsView.selectedPosition = -1;
    // Cleared so no test finds findings, or a user, loaded by an earlier test.
    LandingPage.cloudFindings = null;
    LandingPage.localFindings = null;
    LandingPage.loadedUser = "";
  }

  private SharedPreferences prefs() {
    return app.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
  }

  private static void idle() {
    // Runs every task that is due on the paused main looper, so clicks and posted updates take
    // effect before the next check.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void await(BooleanSupplier done) throws Exception {
    // Waits up to 20 seconds. Between polls it runs the main looper and sleeps 20 ms, so
    // background threads can finish and post their results.
    long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
    while (!done.getAsBoolean()) {
      // Fails with "timed out" as soon as the deadline passes while the condition is still false.
      assertTrue("timed out", System.nanoTime() < end);
      idle();
      Thread.sleep(20);
    }
  }

  /** The activity of this class started last; other starts are dropped. */
  private Intent started(Class<?> activity) throws Exception {
    long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
    while (System.nanoTime() < end) {
      Intent intent;
      // Reads the starts queued on the application and drops each one that targets another class.
      while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
        if (intent.getComponent() != null && intent.getComponent().getClassName().equals(activity.getName())) {
          // Once a match is found, the rest of the queue is emptied, so a later call sees only
          // starts made after this point.
          while (shadowOf(app).getNextStartedActivity() != null) { }
          return intent;
        }
      }
      // When no match is queued yet, the looper runs and the loop waits, since some starts are
      // posted by background work.
      idle();
      Thread.sleep(20);
    }
    // If no match turns up within 20 seconds, the test fails with the missing activity's name.
    throw new AssertionError(activity.getSimpleName() + " was not started");
  }

  private <T extends Activity> T open(Class<T> activity) throws Exception {
    // Built from the intent that started it, so the new activity sees the same extras the app
    // passed.
    return Robolectric.buildActivity(activity, started(activity)).setup().get();
  }

  private static ResultsView results(Intent intent) {
    return Robolectric.buildActivity(ResultsView.class, intent).setup().get();
  }

  private static int rowCount(Activity list) {
    // Counts every adapter item, including rows that are not laid out on screen.
    return ((RecyclerView) list.findViewById(R.id.recyclerView)).getAdapter().getItemCount();
  }

  /** Lays the list out tall enough for every row and gives the row at the position. */
  private static View row(Activity list, int position) {
    // Runs pending tasks first, so adapter changes from the last click are applied before the
    // layout.
    idle();
    RecyclerView view = list.findViewById(R.id.recyclerView);
    // An exact 30000-pixel height lets the RecyclerView bind every row.
    // findViewHolderForAdapterPosition returns null for a row that was not laid out, so a shorter
    // list would fail here.
    view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(30000, View.MeasureSpec.EXACTLY));
    view.layout(0, 0, 1080, 30000);
    return view.findViewHolderForAdapterPosition(position).itemView;
  }

  private static String text(View view, int id) {
    return ((TextView) view.findViewById(id)).getText().toString();
  }

  private static String text(Activity activity, int id) {
    return text(activity.getWindow().getDecorView(), id);
  }

  private static int drawable(View view, int id) {
    // Gives the resource id the shown drawable came from, so rows can be compared with R.drawable
    // constants.
    return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
  }

  private static AlertDialog dialog() {
    // The most recently created dialog, which the rename, search and quiz tests answer in turn.
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  private static String dialogText(int id) {
    return ((TextView) dialog().findViewById(id)).getText().toString();
  }

  private static void answer(AlertDialog dialog, String input) {
    // Takes the first text field found, searching depth-first from the dialog's root view.
    EditText field = findEditText(dialog.getWindow().getDecorView());
    field.setText(input);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // The positive click's effects are only visible once the looper has run.
    idle();
  }

  private static EditText findEditText(View view) {
    // Depth-first search that returns the first EditText it meets, or null when the tree has none.
    if (view instanceof EditText) return (EditText) view;
    if (view instanceof android.view.ViewGroup) {
      android.view.ViewGroup group = (android.view.ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        EditText found = findEditText(group.getChildAt(i));
        if (found != null) return found;
      }
    }
    return null;
  }

  // Results as ClassifierActivity and CameraActivity.openResultsView hand them over.
  private Intent scanResults(String... labelsAndScores) {
    Intent intent = new Intent(app, ResultsView.class);
    // The arguments come in label/score pairs. For three pairs this writes r0..r2 and c0..c2 and
    // sets "x" to "3". An unpaired last argument is dropped, because length / 2 rounds down.
    for (int i = 0; i < labelsAndScores.length / 2; i++) {
      intent.putExtra("r" + i, labelsAndScores[2 * i]).putExtra("c" + i, labelsAndScores[2 * i + 1]);
    }
    // Marks a new scan and clears the selection, so the list is built from these extras alone.
    ResultsView.freshStart = true;
    ResultsView.selectedPosition = -1;
    return intent.putExtra("x", Integer.toString(labelsAndScores.length / 2));
  }

  @Test
  public void scanResultsAreRankedWarnOfADeadlyOneAndOpenTheirDetails() throws Exception {
    ResultsView results = results(scanResults(
        "Wiesenchampignon (Agaricus campestris) essbar", "62,40 ",
        "Gruener Knollenblaetterpilz (Amanita phalloides) toedlich giftig", "30,10 ",
        "Gallenroehrling (Tylopilus felleus) ungeniessbar", "4,00 "));

    // All three pairs become rows, in the order their scores rank them.
    assertEquals(3, rowCount(results));
    View top = row(results, 0);
    assertTrue(text(top, R.id.result_item_title).contains(app.getString(R.string.Agaricus_campestris)));
    // The score is handed over as "62,40 " and shown as "62.40 %", with a decimal point and a
    // percent sign.
    assertEquals("62.40 %", text(top, R.id.result_item_details));
    assertEquals(R.drawable._agaricus_campestris, drawable(top, R.id.result_item_image));
    assertEquals(R.drawable.essbar, drawable(top, R.id.result_item_edibility));
    // The edible top row warns of the deadly one below it, and of its own low score.
    String warning = text(top, R.id.result_item_warning);
    assertTrue(warning, warning.contains(app.getString(R.string.warning_deadly)));
    assertTrue(warning, warning.contains(app.getString(R.string.warning_low_acc)));
    assertEquals(R.drawable.toedlich, drawable(row(results, 1), R.id.result_item_edibility));
    // Only the edible top row carries a warning. The deadly row itself shows none.
    assertEquals(View.GONE, row(results, 1).findViewById(R.id.result_item_warning).getVisibility());
    assertEquals(R.drawable.ungeniessbar, drawable(row(results, 2), R.id.result_item_edibility));

    row(results, 1).performClick();
    Intent details = started(ResultDetails.class);
    // "pp" is the position of the clicked row, here the second.
    assertEquals("1", details.getStringExtra("pp"));
    assertEquals("Gruener Knollenblaetterpilz (Amanita phalloides) toedlich giftig", details.getStringExtra("r1"));
    // The details intent passes the scores on with a decimal point, "62.40 ", not the comma they
    // arrived with.
    assertEquals("62.40 ", details.getStringExtra("c0"));
  }

  @Test
  public void detailsShowPictureCreditEdibilityAndTextResizeAndLoadThePageOnlyWhenReachable() throws Exception {
    // Only the offline description is on, at size 12, so the web page starts hidden and the plus
    // and minus buttons begin from 12.
    prefs().edit().putBoolean("offline_desc", true).putBoolean("online_desc", false).putInt("font_size", 12).commit();
    Intent intent = new Intent(app, ResultDetails.class).putExtra("pp", "0")
        .putExtra("r0", "Fliegenpilz (Amanita muscaria) giftig").putExtra("c0", "80.00 ");
    ResultDetails details = Robolectric.buildActivity(ResultDetails.class, intent).setup().get();

    assertEquals(R.drawable._amanita_muscaria, shadowOf(details.detailImage.getDrawable()).getCreatedFromResId());
    assertEquals(R.drawable.giftig, shadowOf(details.edebilityImage.getDrawable()).getCreatedFromResId());
    assertEquals("Project placeholder (plain colour square) public domain", details.imageCredit.getText().toString().trim());
    String description = details.detailsText.getText().toString();
    assertTrue(description, description.contains("Latin: Amanita muscaria"));

    float density = details.getResources().getDisplayMetrics().scaledDensity;
    details.findViewById(R.id.font_plus).performClick();
    // Text size is stored in pixels. One click makes it 13 sp, which is 13 times the scaled
    // density, and 13 is saved back to the preferences.
    assertEquals(13 * density, details.detailsText.getTextSize(), 0.01);
    assertEquals(13, prefs().getInt("font_size", 0));
    details.findViewById(R.id.font_minus).performClick();
    details.findViewById(R.id.font_minus).performClick();
    // From 13, two minus clicks give 11.
    assertEquals(11 * density, details.detailsText.getTextSize(), 0.01);

    WebView page = details.webView;
    details.onlineDescSwitch.performClick();
    assertEquals(View.VISIBLE, page.getVisibility());
    // HostCheck still answers unreachable, so the page is shown but no URL is loaded.
    assertNull(shadowOf(page).getLastLoadedUrl());
    details.onlineDescSwitch.performClick();
    // Switching off again hides the page.
    assertEquals(View.GONE, page.getVisibility());

    HostCheck.reachable = true;
    details.onlineDescSwitch.performClick();
    // Once the host is reachable, the page loads the mobile encyclopedia article for the Latin
    // name, with the space turned into an underscore.
    assertEquals("https://en.m.wikipedia.org/wiki/Amanita_muscaria", shadowOf(page).getLastLoadedUrl().trim());
  }

  @Test
  public void guideLeadsFromFamiliesToGeneraToSpeciesToDetails() throws Exception {
    LandingPage landing = Robolectric.buildActivity(LandingPage.class).setup().get();
    landing.findViewById(R.id.guide_field).performClick();
    ResultsView families = open(ResultsView.class);
    // The guide starts with 8 family rows. One click on a family leads to its 2 genera, and one
    // click on a genus leads to its 3 species.
    assertEquals(8, rowCount(families));
    assertTrue(text(row(families, 0), R.id.result_item_title).contains(app.getString(R.string.Agaricaceae)));

    row(families, 0).performClick();
    ResultsView genera = open(ResultsView.class);
    assertEquals(2, rowCount(genera));
    assertTrue(text(row(genera, 0), R.id.result_item_title).startsWith("Agaricus"));
    assertEquals(R.drawable._agaricus_arvensis, drawable(row(genera, 0), R.id.result_item_image));

    row(genera, 0).performClick();
    ResultsView species = open(ResultsView.class);
    assertEquals(3, rowCount(species));
    View second = row(species, 1);
    assertTrue(text(second, R.id.result_item_title).contains("Agaricus arvensis"));
    // A guide list has no score, bar, selection or details button.
    assertEquals(View.GONE, second.findViewById(R.id.result_item_bar).getVisibility());
    assertEquals(View.GONE, second.findViewById(R.id.result_item_check).getVisibility());

    second.performClick();
    Intent details = started(ResultDetails.class);
    // Clicking the second species sends its position, "1", and its full label in "r1".
    assertEquals("1", details.getStringExtra("pp"));
    assertEquals("Schafchampignon (Agaricus arvensis) essbar", details.getStringExtra("r1"));
  }

  @Test
  public void searchListsEverySpeciesAWordFindsAndSaysWhenANameIsUnknown() throws Exception {
    Search search = Robolectric.buildActivity(Search.class).setup().get();
    EditText field = search.findViewById(R.id.search_text);
    field.setText("amanita");
    search.findViewById(R.id.search_button).performClick();
    ResultsView found = open(ResultsView.class);
    assertEquals(3, rowCount(found));
    String titles = text(row(found, 0), R.id.result_item_title) + text(row(found, 1), R.id.result_item_title) + text(row(found, 2), R.id.result_item_title);
    for (int name : new int[] {R.string.Amanita_phalloides, R.string.Amanita_muscaria, R.string.Amanita_rubescens}) {
      assertTrue(titles, titles.contains(app.getString(name)));
    }
    // A species found more than once is listed once.
    assertEquals(Arrays.asList("a", "b", "c"), Search.removeDuplicates(new ArrayList<>(Arrays.asList("a", "b", "a", "c", "a"))));

    field.setText("truffle");
    search.findViewById(R.id.search_button).performClick();
    // An unknown name starts no activity. It shows a dialog plus a toast that repeats the typed
    // word.
    assertNull(shadowOf(app).getNextStartedActivity());
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    assertEquals("truffle " + app.getString(R.string.not_found), ShadowToast.getTextOfLatestToast());
  }

  // Findings as a scan stores them: "<n>" photo, place and candidates, "°<n>" the photo's
  // orientation, "enr" the next number. Ten in March, ten in June; the photos in a folder of
  // their own.
  private void storeFindings() throws Exception {
    // A fresh temporary folder, so the stored photo paths point at real files.
    File dir = Files.createTempDirectory("fungi").toFile();
    dir.deleteOnExit();
    SharedPreferences.Editor editor = prefs().edit();
    for (int n = 0; n < 20; n++) {
      // n = 0..9 are named for 1 to 10 March and n = 10..19 for 11 to 20 June. For example, n = 19
      // becomes fungus_2024-06-20-10-00-00.jpg, the newest finding.
      File photo = new File(dir, "fungus_" + (n < 10 ? "2024-03-" : "2024-06-") + String.format("%02d", n + 1) + "-10-00-00.jpg");
      photo.deleteOnExit();
      try (FileOutputStream out = new FileOutputStream(photo)) {
        // A tiny 8×6 JPEG, just enough for the row to decode a real bitmap.
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
      }
      // Even findings put Boletus edulis first and odd ones Amanita muscaria, so a search for
      // Boletus matches exactly the even numbers.
      String candidates = n % 2 == 0 ? "Boletus edulis:71.20 ;Tylopilus felleus:20.10 ;" : "Amanita muscaria:88.00 ;Amanita rubescens:9.50 ;";
      editor.putString(Integer.toString(n), photo.getPath() + ";(47.37,8.54);" + candidates);
      // Only the newest finding gets a different orientation value, which the list must show as a
      // 90° rotation.
      editor.putInt("\u00b0" + n, n == 19 ? 2 : 1);
    }
    editor.putInt("enr", 20).commit();
  }

  private static boolean loaded(ResultsView findings) {
    // progressDialog stays null until a load begins, so a list that has not started loading does
    // not count as loaded.
    return findings.progressDialog != null && !findings.progressDialog.isShowing();
  }

  private ResultsView myFindings() throws Exception {
    storeFindings();
    // Opened the way a user does it, through the landing page's findings field, and the test then
    // waits for the background load.
    LandingPage landing = Robolectric.buildActivity(LandingPage.class).setup().get();
    landing.findViewById(R.id.myfindings_field).performClick();
    ResultsView findings = open(ResultsView.class);
    await(() -> loaded(findings));
    return findings;
  }

  private static void search(ResultsView findings, String text) throws Exception {
    // The search button asks for the word in a dialog. The list counts as done once its progress
    // dialog closes again.
    findings.findViewById(R.id.search_button).performClick();
    answer(dialog(), text);
    await(() -> loaded(findings));
  }

  @Test
  public void myFindingsAreListedByMonthAndCanBeSearchedRenamedAndDeleted() throws Exception {
    ResultsView findings = myFindings();

    // June's ten findings, newest first, then one folder for March.
    assertEquals(11, rowCount(findings));
    View newest = row(findings, 0);
    // Row 0 is finding 19, dated 20 June.
    assertTrue(text(newest, R.id.result_item_details).contains("20.06.2024 10:00:00"));
    assertTrue(text(newest, R.id.result_item_title).contains(app.getString(R.string.Amanita_muscaria)));
    assertNotNull(((BitmapDrawable) ((ImageView) newest.findViewById(R.id.result_item_image)).getDrawable()).getBitmap());
    assertEquals(90f, newest.findViewById(R.id.result_item_image).getRotation(), 0);
    assertEquals(app.getString(R.string.m3) + " 2024", text(row(findings, 10), R.id.result_item_title));

    // The eleventh row is March's folder. Opening it passes "2024;3" as the interval and lists
    // that month's ten findings.
    row(findings, 10).performClick();
    Intent marchIntent = started(ResultsView.class);
    assertEquals("2024;3", marchIntent.getStringExtra("time_interval"));
    ResultsView march = results(marchIntent);
    await(() -> loaded(march));
    assertEquals(10, rowCount(march));
    search(march, "Boletus");
    // Of March's findings 0 to 9, the five even ones hold Boletus.
    assertEquals(5, rowCount(march));
    assertTrue(text(row(march, 0), R.id.result_item_title).contains("Boletus edulis"));

    row(findings, 0).findViewById(R.id.result_item_rename).performClick();
    answer(dialog(), "Birthday find");
    // Renaming stores the new name under "c" plus the finding's number. Row 0 is finding 19, hence
    // "c19".
    assertEquals("Birthday find", prefs().getString("c19", ""));
    assertTrue(text(row(findings, 0), R.id.result_item_title).contains("Birthday find"));

    row(findings, 1).findViewById(R.id.result_item_delete).performClick();
    assertEquals(10, rowCount(findings));
    // Row 1 is finding 18. Only its key is removed and its neighbour 17 stays.
    assertFalse(prefs().contains("18"));
    assertTrue(prefs().contains("17"));
    assertEquals(app.getString(R.string.item_removed), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void aFindingsRowStaysWithItsFindingAfterASearchOrADelete() throws Exception {
    ResultsView findings = myFindings();
    // A searched row opens the results of its own finding.
    search(findings, "Boletus");
    // After the search, row 0 is the newest Boletus find, number 18, and its details button must
    // open that finding's own results.
    row(findings, 0).findViewById(R.id.result_item_details_button).performClick();
    String top = started(ResultsView.class).getStringExtra("r0");
    assertTrue(top, top.contains("Boletus edulis"));

    // Deleting the top row twice deletes the two newest findings.
    ResultsView list = results(new Intent(app, ResultsView.class).putExtra("!", "findings"));
    await(() -> loaded(list));
    row(list, 0).findViewById(R.id.result_item_delete).performClick();
    // After the first delete, finding 18 moves up to row 0, so the second delete removes it.
    row(list, 0).findViewById(R.id.result_item_delete).performClick();
    assertFalse(prefs().contains("19"));
    assertFalse(prefs().contains("18"));

    // A deleted finding is gone from the list a search builds, and the row above it still
    // renames its own finding.
    row(list, 1).findViewById(R.id.result_item_delete).performClick();
    // With 19, 18 and then row 1's finding 16 gone, row 0 is finding 17. Its photo is dated 18
    // June, as the next check confirms.
    row(list, 0).findViewById(R.id.result_item_rename).performClick();
    answer(dialog(), "Birthday find");
    assertTrue(text(row(list, 0), R.id.result_item_title).contains("Birthday find"));
    assertTrue(text(row(list, 0), R.id.result_item_details).contains("18.06.2024"));
    search(list, "Boletus");
    // Boletus finds are the ten even numbers 0 to 18. Deleting 18 and 16 leaves 8.
    assertEquals(8, rowCount(list));
  }

  // The quiz as HallOfFameActivity's close button and QuizFinal's play again start it.
  private Intent quiz() {
    // The "?" extra opens the quiz at its start.
    return new Intent(app, ResultsView.class).putExtra("?", "0");
  }

  private static int wrong(int correct) {
    // The next index modulo the number of answers, which differs from the correct one whenever
    // there are at least two answers.
    return (correct + 1) % ResultsView.currentAnswers.length;
  }

  @Test
  public void quizCountsRightAndWrongShowsTheReviewAndEndsWithScoreLevelAndHighscore() throws Exception {
    // Paid, so the quiz runs through all its questions without the entry offer.
    Billing.paid = true;
    prefs().edit().putString("current_player", "Ann").commit();
    ResultsView question = results(quiz());
    int questions = ResultsView.questionCount;
    assertEquals(6, questions);
    assertEquals(ResultsView.currentAnswers.length, rowCount(question));

    row(question, ResultsView.correctAnswerIndex).performClick();
    assertEquals(1, ResultsView.correctCount);
    question = open(ResultsView.class);
    row(question, wrong(ResultsView.correctAnswerIndex)).performClick();
    ResultsView review = open(ResultsView.class);
    assertTrue(text(review, R.id.quiz_headline).contains(app.getString(R.string.incorrect_answer)));
    // The review of the second question reads "2 / 6:".
    assertTrue(text(review, R.id.quiz_headline).contains("2 / " + questions + ":"));
    assertEquals(R.drawable.good, drawable(row(review, ResultsView.correctAnswerIndex), R.id.result_item_check));
    assertEquals(R.drawable.bad, drawable(row(review, wrong(ResultsView.correctAnswerIndex)), R.id.result_item_check));
    assertEquals(app.getString(R.string.incorrect) + ": 1", text(review, R.id.question_incorrect_text));

    review.findViewById(R.id.quiz_next).performClick();
    // Questions 3 to 6 are answered correctly, giving 5 right and 1 wrong in all.
    for (int i = 2; i < questions; i++) {
      question = open(ResultsView.class);
      row(question, ResultsView.correctAnswerIndex).performClick();
    }
    QuizFinal last = open(QuizFinal.class);
    assertEquals("5x " + app.getString(R.string.right), last.correctText.getText().toString());
    assertEquals("1x " + app.getString(R.string.wrong), last.incorrectText.getText().toString());
    // 5 of 6 is 83.3 %, shown as 83%.
    assertEquals(app.getString(R.string.your_score) + ": 83%", last.percentText.getText().toString());
    assertEquals(1, prefs().getInt("quiz_levelAnn", 0));
    assertTrue(last.subheaderText.getText().toString().contains(app.getString(R.string.advanced)));
    // The first highscore entry "$0" stores the player and the score as "Ann;83".
    assertEquals("Ann;83", prefs().getString("$0", ""));
    assertEquals(app.getString(R.string.highscore) + ": Ann 83% " + app.getString(R.string.beginner), last.percentRecordText.getText().toString());
  }

  @Test
  public void lockedQuizGivesOneQuestionAndTheOffer() throws Exception {
    // Unpaid, so the first question comes with the entry offer dialog.
    ResultsView first = results(quiz());
    AlertDialog offer = dialog();
    assertEquals(app.getString(R.string.quiz_entry_headline), dialogText(androidx.appcompat.R.id.alertTitle));
    row(first, ResultsView.correctAnswerIndex).performClick();

    ResultsView second = open(ResultsView.class);
    row(second, ResultsView.correctAnswerIndex).performClick();
    assertEquals(app.getString(R.string.sample), dialogText(android.R.id.message));
    // After the second answer, the sample notice appears and no next question is started.
    assertNull(shadowOf(app).getNextStartedActivity());

    // Taking the offer starts the purchase and leaves the quiz.
    offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    // Taking the offer closes the quiz activity that showed it.
    assertTrue(first.isFinishing());
  }

  @Test
  public void quizLevelsTakeTheirKeyRanges() {
    // Only built, not set up, because filterByLevel needs no views.
    ResultsView view = Robolectric.buildActivity(ResultsView.class).get();
    String[] lines = {"1.0;a", "0.3;b", "0.25;c", "0.19;d", "0.0;e", "-0.3;f", "-0.35;g", "-0.4;h"};
    // The key ranges meet at shared lines: 0.3 counts for levels 0 and 1, and 0.19 for levels 1
    // and 2. -0.3 belongs only to level 2 and -0.35 only to level 3.
    assertEquals("[a, b]", Arrays.toString(view.filterByLevel(0, lines)));
    assertEquals("[b, c, d]", Arrays.toString(view.filterByLevel(1, lines)));
    assertEquals("[d, e, f]", Arrays.toString(view.filterByLevel(2, lines)));
    assertEquals("[g, h]", Arrays.toString(view.filterByLevel(3, lines)));
  }

  @Test
  public void everyLabelFindsItsOwnOfflineDescription() {
    ResultDetails details = Robolectric.buildActivity(ResultDetails.class).get();
    for (String label : details.readAsset("labels.txt").split("\n")) {
      // Labels containing "null" have no species and are skipped.
      if (label.contains("null")) continue;
      String latin = label.substring(label.indexOf('(') + 1, label.indexOf(')'));
      String description = details.getDescription(label, false);
      assertTrue(label, description.contains("Latin: " + latin));
      // indexOf equals lastIndexOf only when "Latin:" occurs once, so no description may contain a
      // second species.
      assertEquals(label, description.indexOf("Latin:"), description.lastIndexOf("Latin:"));
    }
  }

  @Test
  public void onlyAnEdibleTopRowWarnsOfThePoisonousOnesBelowIt() {
    View top = row(results(scanResults("Steinpilz (Boletus edulis) essbar", "91,00 ",
        "Satansroehrling (Rubroboletus satanas) giftig", "8,00 ")), 0);
    // An edible top row above a poisonous one gets exactly the warning prefix and the
    // poisonous-list text, each followed by a space.
    assertEquals(app.getString(R.string.warning) + " " + app.getString(R.string.warning_poisonous_result_list) + " ",
        text(top, R.id.result_item_warning));

    // "ungeniessbar" holds "essbar" but is no edible top row.
    ResultsView inedibleTop = results(scanResults("Gallenroehrling (Tylopilus felleus) ungeniessbar", "70,00 ",
        "Gruener Knollenblaetterpilz (Amanita phalloides) toedlich giftig", "20,00 "));
    // Neither row warns: the top one is not edible, and the deadly one below is not a top row.
    for (int i = 0; i < 2; i++) {
      assertEquals(View.GONE, row(inedibleTop, i).findViewById(R.id.result_item_warning).getVisibility());
    }
  }

  @Test
  public void aSearchShowsItsRowsOnlyOnceItsListIsBuilt() throws Exception {
    ResultsView findings = myFindings();
    // As the search dialog's start button runs it.
    findings.loadFindings("boletus", true);
    // The list on screen keeps its rows while the search builds the new one.
    assertEquals(11, rowCount(findings));
    await(() -> loaded(findings));
    assertEquals(10, rowCount(findings));
  }

  @Test
  public void detailsOfALabelWithoutEdibilityShowItsSpecies() {
    // This label has no edibility word after the name.
    Intent intent = new Intent(app, ResultDetails.class).putExtra("pp", "0").putExtra("r0", "Steinpilz (Boletus edulis)");
    ResultDetails details = Robolectric.buildActivity(ResultDetails.class, intent).setup().get();
    assertTrue(details.detailsText.getText().toString().contains("Latin: Boletus edulis"));
    // The species is still found from its name, and the edible icon is shown.
    assertEquals(R.drawable.essbar, shadowOf(details.edebilityImage.getDrawable()).getCreatedFromResId());
  }

  @Test
  public void aKeyOnlyInTheLastEntrysTextHasNoDescription() throws Exception {
    ResultDetails details = Robolectric.buildActivity(ResultDetails.class).get();
    // On a thread of its own, so a search that never ends fails the test.
    FutureTask<String> description = new FutureTask<>(() -> details.getDescription("Speisemorchel (esculenta)", false));
    Thread search = new Thread(description);
    // A daemon thread, so a search stuck in a loop cannot keep the test JVM alive.
    search.setDaemon(true);
    search.start();
    // get() with a timeout throws after 20 seconds, turning a search that never ends into a failed
    // test.
    assertEquals("", description.get(20, TimeUnit.SECONDS));
  }
}

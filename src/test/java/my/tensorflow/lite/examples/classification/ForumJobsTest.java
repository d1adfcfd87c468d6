/*
 * Tests the forum screens against a live Parse backend. Each test signs up a fresh user in logIn,
 * saves ForumQuestions and ForumAnswers objects directly through the SDK, opens ForumActivity, and
 * then clicks its rows and dialogs through Robolectric. The activity saves and loads in the
 * background, so waitFor polls a condition while draining the main looper, and row finds a
 * question's list row by the object id shown in that row. Assertions then read the objects back
 * from the server and check fields such as removed, closed, deleted and the appended texts.
 */
package my.tensorflow.lite.examples.classification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** Forum jobs against the local Parse server (server/start.sh). */
@RunWith(RobolectricTestRunner.class)
public class ForumJobsTest {
    /**
     * Set by openForum and read by row and by the tests, so openForum has to run before any call
     * to row.
     */
    private ForumActivity activity;

    @Before
    public void logIn() throws ParseException {
        Context context = RuntimeEnvironment.getApplication();
        // The SDK is set up from the app's own resource strings, so the tests reach the backend
        // the app is built for; this has to happen before any save or query below.
        Parse.initialize(new Parse.Configuration.Builder(context)
                .applicationId(context.getString(R.string.back4app_app_id))
                .clientKey(context.getString(R.string.back4app_client_key))
                .server(context.getString(R.string.back4app_server_url))
                .build());
        ParseUser user = new ParseUser();
        // The nanoTime suffix gives each test its own username, so signUp does not fail with a
        // taken name when users from earlier runs remain on the server.
        user.setUsername("forum" + System.nanoTime());
        user.setPassword("Forum-Test-Pass-42");
        // signUp also makes this user the SDK's current user, which answer and the tests read
        // through ParseUser.getCurrentUser.
        user.signUp();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // The wait gives up after 20 seconds with a "timed out" failure. The deadline is checked
        // only after the condition returns false, so a condition that is already true returns at
        // once.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Draining the main looper runs the callbacks that the activity posts when its
            // background work finishes; without this step the condition might never change.
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    /**
     * Saves the question synchronously, so its object id exists before the activity loads the
     * list. The username decides whose question it is, and actionsFollowAuthorAndClosedState shows
     * that this controls which row buttons are visible.
     */
    private static ParseObject question(String username, boolean closed) throws ParseException {
        ParseObject question = new ParseObject("ForumQuestions");
        question.put("title", "Which one?");
        question.put("question", "What is it?");
        question.put("category", "");
        question.put("username", username);
        question.put("orientation", 0);
        question.put("closed", closed);
        question.put("removed", false);
        question.save();
        return question;
    }

    /**
     * The answer links to its question through the question's object id string in questionId. It
     * is written under the current user, so the answer rows count as the user's own answers in
     * editOwnAnswerAppendsText and deleteOwnAnswerMarksItDeleted.
     */
    private static ParseObject answer(ParseObject question, String text, boolean deleted) throws ParseException {
        ParseObject answer = new ParseObject("ForumAnswers");
        answer.put("questionId", question.getObjectId());
        answer.put("text", text);
        answer.put("username", ParseUser.getCurrentUser().getUsername());
        answer.put("deleted", deleted);
        answer.save();
        return answer;
    }

    /**
     * Blocking read of the server's copy. It throws if no object has that id, so a hard delete
     * would fail a test instead of passing it.
     */
    private static ParseObject fetch(String className, String id) throws ParseException {
        return ParseQuery.getQuery(className).get(id);
    }

    private void openForum(Intent intent) {
        // setup runs create, start and resume, so the list view exists before row searches it.
        activity = Robolectric.buildActivity(ForumActivity.class, intent).setup().get();
    }

    /**
     * Only children that the RecyclerView currently has attached are searched. A question scrolled
     * out of view is therefore not found, and the wait times out.
     */
    private View row(ParseObject question) throws Exception {
        RecyclerView list = activity.findViewById(R.id.forum_recycler_view);
        // A one-element array lets the lambda hand the view back. If several rows matched, the
        // last one would win.
        View[] found = new View[1];
        waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView oid = list.getChildAt(i).findViewById(R.id.question_oid);
                if (question.getObjectId().equals(oid.getText().toString())) {
                    found[0] = list.getChildAt(i);
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    // Clicks a row button, types into the dialog it opens and confirms
    private static void answerDialog(View button, String text) {
        button.performClick();
        // Idling runs the work the click posts, so the dialog it opens is shown before
        // getLatestDialog reads it.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // null is for confirmation dialogs without a field, such as the delete dialogs. Otherwise
        // the text goes into the first EditText found.
        if (text != null) {
            inputs(dialog.getWindow().getDecorView(), new ArrayList<>()).get(0).setText(text);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click handler may start a background save, so callers still wait for the server
        // state with waitFor.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first and in child order, so get(0) and get(1) in askQuestionWithTheResultImage are
     * the dialog's first and second fields as laid out.
     */
    private static List<EditText> inputs(View view, List<EditText> found) {
        if (view instanceof EditText) {
            found.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                inputs(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    @Test
    public void listShowsOpenQuestionsWithTheirAnswers() throws Exception {
        ParseObject shown = question("someone", false);
        answer(shown, "A cep", false);
        // The second answer is saved as deleted, and the test expects it to stay out of the row.
        answer(shown, "Gone", true);
        ParseObject removed = question("someone", false);
        // A second save flags the question as removed after it has been created, which also makes
        // it the newest question.
        removed.put("removed", true);
        removed.save();
        LandingPage landing = Robolectric.buildActivity(LandingPage.class).setup().get();
        // Opens the forum through the landing page's forum field, so the intent built by that
        // click is the one under test.
        landing.findViewById(R.id.forum_field).performClick();
        openForum(shadowOf(landing).getNextStartedActivity());
        View row = row(shown);
        assertEquals("Which one?", ((TextView) row.findViewById(R.id.post_title)).getText().toString());
        LinearLayout answers = row.findViewById(R.id.layout_answers);
        // Two answers are saved, but only the one that is not deleted is expected in the row.
        assertEquals(1, answers.getChildCount());
        assertEquals("A cep", ((TextView) answers.getChildAt(0).findViewById(R.id.text_answer)).getText().toString());
        RecyclerView list = activity.findViewById(R.id.forum_recycler_view);
        // The removed question is the newest, so it would be the first row.
        for (int i = 0; i < list.getChildCount(); i++) {
            assertNotEquals(removed.getObjectId(), ((TextView) list.getChildAt(i).findViewById(R.id.question_oid)).getText().toString());
        }
    }

    @Test
    public void askQuestionWithTheResultImage() throws Exception {
        // apply writes asynchronously, but in-process SharedPreferences reads see the new values
        // at once, so the results screen reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE).edit()
                .putBoolean("switch2", true).putBoolean("is_logged_in", true).apply();
        // The results screen gets a bitmap to post; the test later expects an image file on the
        // saved question.
        SplashActivity.splashBitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // The scan's top class is no mushroom; the results show the first mushroom on top.
        Arrays.fill(CameraActivity.detectedNames, "kein Pilz (null null) null");
        CameraActivity.detectedNames[1] = "Steinpilz (Boletus edulis) essbar";
        // One result as ResultsView receives it. Its r0 text is the category expected on the saved
        // question.
        Intent result = new Intent().putExtra("x", "1").putExtra("r0", "Steinpilz (Boletus edulis) essbar").putExtra("c0", "90.0");
        ResultsView results = Robolectric.buildActivity(ResultsView.class, result).setup().get();
        results.findViewById(R.id.post_forum_button).performClick();
        openForum(shadowOf(results).getNextStartedActivity());
        String title = "Ask " + System.nanoTime();
        // Posting from the results opens the ask dialog in the forum straight away, so the latest
        // dialog is that one: field 0 takes the title and field 1 the question.
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<EditText> fields = inputs(dialog.getWindow().getDecorView(), new ArrayList<>());
        fields.get(0).setText(title);
        fields.get(1).setText("Edible?");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ParseQuery<ParseObject> query = ParseQuery.getQuery("ForumQuestions").whereEqualTo("title", title);
        List<ParseObject> saved = new ArrayList<>();
        // addAll returns true only when find returned at least one object, so the loop ends as
        // soon as the question with this unique title is on the server.
        waitFor(() -> saved.addAll(query.find()));
        assertEquals("Edible?", saved.get(0).getString("question"));
        assertEquals(ParseUser.getCurrentUser().getUsername(), saved.get(0).getString("username"));
        assertEquals("Steinpilz (Boletus edulis) essbar", saved.get(0).getString("category"));
        // getData downloads the file, so a missing upload would throw or return null.
        assertNotNull(saved.get(0).getParseFile("image").getData());
        // The new question must also show up as a row in the forum list.
        row(saved.get(0));
    }

    @Test
    public void answerQuestion() throws Exception {
        ParseObject question = question("someone", false);
        openForum(new Intent());
        View row = row(question);
        answerDialog(row.findViewById(R.id.button_answer), "Looks like a cep");
        List<ParseObject> answers = ParseQuery.getQuery("ForumAnswers").whereEqualTo("questionId", question.getObjectId()).find();
        assertEquals("Looks like a cep", answers.get(0).getString("text"));
        // The row shows the new answer without the list being reloaded.
        assertEquals(1, ((LinearLayout) row.findViewById(R.id.layout_answers)).getChildCount());
    }

    @Test
    public void editOwnQuestionAppendsText() throws Exception {
        ParseObject question = question(ParseUser.getCurrentUser().getUsername(), false);
        openForum(new Intent());
        answerDialog(row(question).findViewById(R.id.button_edit), "Found under oaks.");
        // The edit appends the typed text after a space: "What is it?" plus "Found under oaks."
        // gives "What is it? Found under oaks.".
        waitFor(() -> fetch("ForumQuestions", question.getObjectId()).getString("question").equals("What is it? Found under oaks."));
        // A refreshed list still shows the edit.
        ((RecyclerView) activity.findViewById(R.id.forum_recycler_view)).getAdapter().notifyDataSetChanged();
        // Rebinding from the adapter's data shows that the edit reached that data and not only the
        // visible view.
        ShadowLooper.idleMainLooper();
        assertEquals("What is it? Found under oaks.", ((TextView) row(question).findViewById(R.id.text_question)).getText().toString());
    }

    @Test
    public void deleteOwnQuestionMarksItRemoved() throws Exception {
        ParseObject question = question(ParseUser.getCurrentUser().getUsername(), false);
        openForum(new Intent());
        answerDialog(row(question).findViewById(R.id.button_delete), null);
        // Deleting sets removed to true. fetch still finding the object shows that it is kept.
        waitFor(() -> fetch("ForumQuestions", question.getObjectId()).getBoolean("removed"));
    }

    @Test
    public void closeOwnQuestionSavesTheNoteAsAnswer() throws Exception {
        ParseObject question = question(ParseUser.getCurrentUser().getUsername(), false);
        openForum(new Intent());
        answerDialog(row(question).findViewById(R.id.button_close), "Solved: a cep.");
        // The same dialog's text has to come back as an answer to the question, checked below.
        waitFor(() -> fetch("ForumQuestions", question.getObjectId()).getBoolean("closed"));
        List<ParseObject> answers = ParseQuery.getQuery("ForumAnswers").whereEqualTo("questionId", question.getObjectId()).find();
        // get(0) fails if closing saved no answer.
        assertEquals("Solved: a cep.", answers.get(0).getString("text"));
        // The note shows under the closed question at once.
        LinearLayout shown = row(question).findViewById(R.id.layout_answers);
        assertEquals(1, shown.getChildCount());
        assertEquals("Solved: a cep.", ((TextView) shown.getChildAt(0).findViewById(R.id.text_answer)).getText().toString());
    }

    @Test
    public void editOwnAnswerAppendsText() throws Exception {
        ParseObject question = question("someone", false);
        ParseObject answer = answer(question, "A cep", false);
        openForum(new Intent());
        View answerRow = ((LinearLayout) row(question).findViewById(R.id.layout_answers)).getChildAt(0);
        answerDialog(answerRow.findViewById(R.id.button_edit_answer), "or a bay bolete");
        // As with questions, the edit joins with a space: "A cep" plus "or a bay bolete".
        waitFor(() -> fetch("ForumAnswers", answer.getObjectId()).getString("text").equals("A cep or a bay bolete"));
    }

    @Test
    public void deleteOwnAnswerMarksItDeleted() throws Exception {
        ParseObject question = question("someone", false);
        ParseObject answer = answer(question, "A cep", false);
        openForum(new Intent());
        View answerRow = ((LinearLayout) row(question).findViewById(R.id.layout_answers)).getChildAt(0);
        answerDialog(answerRow.findViewById(R.id.button_delete_answer), null);
        // The answer object is kept with deleted set to true; fetch would throw if it were gone.
        waitFor(() -> fetch("ForumAnswers", answer.getObjectId()).getBoolean("deleted"));
    }

    /**
     * The h2000dp qualifier gives a tall screen, so both new questions can be laid out as rows at
     * the same time; row searches only attached rows.
     */
    @Test
    @Config(qualifiers = "h2000dp")
    public void actionsFollowAuthorAndClosedState() throws Exception {
        ParseObject others = question("someone", false);
        ParseObject ownClosed = question(ParseUser.getCurrentUser().getUsername(), true);
        openForum(new Intent());
        View row = row(others);
        // Someone else's open question offers an answer but no edit or delete.
        assertEquals(View.VISIBLE, row.findViewById(R.id.button_answer).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.button_edit).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.button_delete).getVisibility());
        row = row(ownClosed);
        // An own closed question offers no answer and no close, but it can still be deleted.
        assertEquals(View.GONE, row.findViewById(R.id.button_answer).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.button_close).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.button_delete).getVisibility());
    }
}

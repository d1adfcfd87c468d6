/*
 * Shows a forum of questions and answers stored in Parse, and offers static helpers that other
 * screens call to save, edit and flag forum entries. onCreate copies the logged-in user's name
 * into the shared static currentUsername, which ForumPost's permission checks read. It then
 * optionally opens the question dialog and calls loadPosts. loadPosts runs two blocking queries on
 * a worker thread, groups the answers under their questions and hands the result to a new
 * ForumPostAdapter on the UI thread. showAnswerDialog takes its question id from
 * ForumPostAdapter.currentQuestionId, so that value has to be set before a submit.
 */
package my.tensorflow.lite.examples.classification;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Forum: lists the questions (class ForumQuestions, not removed) with their answers (class
 * ForumAnswers, not deleted). Started with extra "Post" = "1" it first asks a question with the
 * image in SplashActivity.splashBitmap.
 */
public class ForumActivity extends AppCompatActivity {
    /**
     * Name of the logged-in user, "" when nobody is logged in.
     */
    public static String currentUsername = "";
    /**
     * Created once in onCreate; each finished loadPosts replaces its adapter with a new one.
     */
    private RecyclerView recyclerView;

    // Called once an answer is saved
    public interface AnswerCallback {
        void onAnswerSaved();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum);
        ParseUser user = ParseUser.getCurrentUser();
        // An empty name is what ForumPost.isAnswerable treats as "not logged in".
        currentUsername = user != null ? user.getUsername() : "";
        recyclerView = findViewById(R.id.forum_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The dialog opens while loadPosts runs in parallel; a saved question triggers a second
        // load from its save callback.
        if ("1".equals(getIntent().getStringExtra("Post"))) {
            showQuestionDialog();
        }
        loadPosts();
    }

    // Asks for title and text of a question about the shown image
    private void showQuestionDialog() {
        final EditText titleInput = new EditText(this);
        titleInput.setHint(getString(R.string.forum_title_hint));
        final EditText questionInput = new EditText(this);
        questionInput.setHint(getString(R.string.forum_question_hint));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(titleInput);
        layout.addView(questionInput);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.forum_ask_question));
        builder.setView(layout);
        // Inputs are not checked, so an empty title or question is saved as it is.
        builder.setPositiveButton(getString(R.string.submit), (dialog, which) -> {
            ParseObject question = new ParseObject("ForumQuestions");
            question.put("title", titleInput.getText().toString());
            question.put("question", questionInput.getText().toString());
            // The top result that the results screen shows names the category: classes with
            // "null" in their name are left out there.
            String category = null;
            // Only the first qualifying name is kept, although the loop runs over the whole array.
            // For example, {"a null b", "Amanita", "Boletus"} gives "Amanita". If every name is
            // skipped or the array is empty, "" is stored.
            for (String name : CameraActivity.detectedNames) {
                if (category == null && name != null && name.indexOf("null") < 0) category = name;
            }
            question.put("category", category != null ? category : "");
            question.put("username", currentUsername);
            // The bitmap is stored as a JPEG; its orientation is saved beside it so the list can
            // turn it upright.
            question.put("image", toParseFile(SplashActivity.splashBitmap));
            question.put("orientation", CameraActivity.orientation);
            // New questions start open and not removed, so loadPosts picks them up.
            question.put("closed", false);
            question.put("removed", false);
            // The list reloads whether or not the save failed; a failure is only logged.
            question.saveInBackground(e -> {
                if (e != null) {
                    Log.e("ForumActivity", e.getLocalizedMessage());
                }
                loadPosts();
            });
            // The dialog closes at once, without waiting for the background save.
            dialog.dismiss();
        });
        builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    // Loads questions and answers off the main thread, then shows them
    private void loadPosts() {
        // query.find() and readImage block on the network, so all of this runs on its own thread.
        // Only the adapter swap goes back to the UI thread.
        new Thread(() -> {
            try {
                ParseQuery<ParseObject> query = ParseQuery.getQuery("ForumQuestions");
                query.whereNotEqualTo("removed", true);
                // Newest questions come first; that order is kept in the posts list.
                query.orderByDescending("createdAt");
                List<ParseObject> questions = query.find();
                // Collecting the ids allows a single answer query for all questions, instead of
                // one query per question.
                List<String> questionIds = new ArrayList<>();
                for (ParseObject question : questions) {
                    questionIds.add(question.getObjectId());
                }
                ParseQuery<ParseObject> answerQuery = ParseQuery.getQuery("ForumAnswers");
                answerQuery.whereContainedIn("questionId", questionIds);
                answerQuery.whereNotEqualTo("deleted", true);
                answerQuery.orderByAscending("createdAt");
                // Oldest first, so each question's answers appear in posting order. At most 1000
                // answers are fetched across all questions together.
                answerQuery.setLimit(1000);
                List<ParseObject> answerObjects = answerQuery.find();
                List<ForumPost> posts = new ArrayList<>();
                // Each question scans the full answer list; matching is by the questionId string
                // stored on the answer.
                for (ParseObject question : questions) {
                    List<ForumPost.Answer> answers = new ArrayList<>();
                    for (ParseObject answer : answerObjects) {
                        if (question.getObjectId().equals(answer.getString("questionId"))) {
                            // readImage downloads each image in turn, so load time grows with the
                            // number of images.
                            answers.add(new ForumPost.Answer(answer.getObjectId(), question.getObjectId(), answer.getString("text"),
                                    answer.getString("username"), answer.getCreatedAt().getTime(), readImage(answer)));
                        }
                    }
                    posts.add(new ForumPost(question.getObjectId(), question.getString("title"), question.getString("question"),
                            question.getString("category"), question.getString("username"), question.getCreatedAt().getTime(),
                            readImage(question), question.getInt("orientation"), question.getBoolean("closed"), answers));
                }
                // The adapter gets the ParseObjects as well as the built posts.
                runOnUiThread(() -> recyclerView.setAdapter(new ForumPostAdapter(this, posts, questions)));
            } catch (ParseException e) {
                // On a query failure nothing is shown or replaced; the previous list stays.
                Log.e("ForumActivity", e.getLocalizedMessage());
            }
        }).start();
    }

    // A post whose image can't be read is shown without it
    private static Bitmap readImage(ParseObject object) {
        // A null image is accepted by both ForumPost and ForumPost.Answer.
        ParseFile file = object.getParseFile("image");
        if (file == null) {
            return null;
        }
        try {
            // getData waits for the download, so this must only be called off the UI thread, as
            // loadPosts does. decodeByteArray returns null for bytes it cannot decode.
            byte[] data = file.getData();
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (ParseException e) {
            Log.e("ForumActivity", e.getLocalizedMessage());
            return null;
        }
    }

    private static ParseFile toParseFile(Bitmap image) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Quality 100 is the highest JPEG quality. Every call creates a new file named
        // "image.jpg".
        image.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return new ParseFile("image.jpg", stream.toByteArray());
    }

    /**
     * Asks for an answer to the question ForumPostAdapter.currentQuestionId, saves it, adds it to
     * answers and tells the callback.
     */
    public void showAnswerDialog(Context context, AnswerCallback callback, List<ForumPost.Answer> answers) {
        // The dialog may be shown from any context, such as an adapter's, since its views are
        // built from the context passed in.
        final EditText input = new EditText(context);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.forum_your_answer));
        builder.setView(input);
        builder.setPositiveButton(context.getString(R.string.submit), (dialog, which) -> {
            String text = input.getText().toString();
            // The id is read when submit is pressed, not when the dialog opened.
            String questionId = ForumPostAdapter.currentQuestionId;
            // saveAnswerToParse waits for the server before returning. A text answer carries no
            // image and orientation 0.
            String oid = saveAnswerToParse(questionId, text, currentUsername, null, 0);
            // A null id means the save failed: the local list is left alone, the callback is not
            // called, and the dialog still closes.
            if (oid != null) {
                // The local copy is stamped with the device clock; a reload replaces it with the
                // server's createdAt.
                answers.add(new ForumPost.Answer(oid, questionId, text, currentUsername, new Date().getTime(), null));
                callback.onAnswerSaved();
            }
            dialog.dismiss();
        });
        builder.setNegativeButton(context.getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    /**
     * Saves an answer and waits for the server. Returns the new answer's objectId, or null when it
     * could not be saved.
     */
    public static String saveAnswerToParse(String questionId, String text, String username, Bitmap image, int orientation) {
        // The image is optional, but orientation and the deleted flag are always written, so
        // loadPosts' deleted filter can match.
        ParseObject answer = new ParseObject("ForumAnswers");
        answer.put("questionId", questionId);
        answer.put("text", text);
        answer.put("username", username);
        if (image != null) {
            answer.put("image", toParseFile(image));
        }
        answer.put("orientation", orientation);
        answer.put("deleted", false);
        try {
            // The blocking save() fills in the objectId, which is read right after.
            answer.save();
            return answer.getObjectId();
        } catch (ParseException e) {
            Log.e("ForumActivity", e.getLocalizedMessage());
            return null;
        }
    }

    // Replaces the text of the user's own answer
    public static void editAnswerInParse(String id, String text, String username) {
        // With the username filter, fetching another user's answer fails and is only logged, so
        // only the author's own text is changed.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("ForumAnswers");
        query.whereEqualTo("username", username);
        query.getInBackground(id, (answer, e) -> {
            if (e == null) {
                answer.put("text", text);
                // The save runs without a callback, so a failed save is not reported.
                answer.saveInBackground();
            } else {
                Log.e("ForumActivity", e.getLocalizedMessage());
            }
        });
    }

    // Replaces title, text and image of the user's own question
    public static void editQuestionInParse(String id, String title, String text, Bitmap image, String username) {
        // Same author filter as editAnswerInParse; the stored image is replaced only when a new
        // one is given.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("ForumQuestions");
        query.whereEqualTo("username", username);
        query.getInBackground(id, (question, e) -> {
            if (e == null) {
                question.put("title", title);
                question.put("question", text);
                if (image != null) {
                    question.put("image", toParseFile(image));
                }
                question.saveInBackground();
            } else {
                Log.e("ForumActivity", e.getLocalizedMessage());
            }
        });
    }

    // Sets a flag such as "closed", "removed" or "deleted" on an object of className
    public static void updateBooleanField(String objectId, String field, boolean value, String className) {
        // No username filter here: any object of className found by id is changed.
        ParseQuery<ParseObject> query = ParseQuery.getQuery(className);
        query.getInBackground(objectId, (object, e) -> {
            if (e == null) {
                object.put(field, value);
                // As in the edit helpers, a failed save is not reported.
                object.saveInBackground();
            } else {
                Log.e("ForumActivity", e.getLocalizedMessage());
            }
        });
    }
}

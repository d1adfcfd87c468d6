/*
 * Binds forum questions and their answers into RecyclerView rows and runs the dialogs that edit,
 * close or delete a question and edit or delete an answer. Each change goes to Parse through
 * ForumActivity's static methods and is mirrored in the local lists. The post list and the
 * hide-details flag are static, so every adapter instance and the static dialog methods read and
 * replace the same data. onBindViewHolder fills a row, calls PostViewHolder.bindAnswers and wires
 * the buttons; the answer button goes through PostClickListener to startAnswer, which opens
 * ForumActivity.showAnswerDialog. Tapping a post or answer image stores the bitmap in
 * SplashActivity.splashBitmap, sets CameraActivity fields and starts ClassifierActivity, and
 * savePosts takes a snapshot that restoreAll later puts back.
 */
package my.tensorflow.lite.examples.classification;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.parse.ParseObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ForumPostAdapter extends RecyclerView.Adapter<ForumPostAdapter.PostViewHolder> {
    // Fields
    private Context context;
    private List<ParseObject> parseObjects;
    /**
     * Null until savePosts runs, and restoreAll needs it.
     */
    private List<ForumPost> savedPosts;
    /**
     * Per instance, unlike hideDetails. When true, onBindViewHolder hides the post image and all
     * four post buttons whatever the post's own flags say, and bindAnswers hides answer images.
     */
    private boolean isReadOnly;
    /**
     * Static, so the constructor and setPosts replace the list for every adapter instance, and
     * getItemCount, onBindViewHolder and the static showQuestionDialog all index this one list.
     */
    private static List<ForumPost> postList;
    /**
     * Static and read by PostViewHolder.bindAnswers through isHideDetails. When true, each
     * answer's text, user, date and edit and delete buttons are hidden, while its image view is
     * left as the layout inflates it.
     */
    private static boolean hideDetails;
    /**
     * Set by startAnswer. ForumActivity.showAnswerDialog uses it as the question id of the answer
     * it creates.
     */
    public static String currentQuestionId;
    /**
     * Set together with currentQuestionId by startAnswer to the row being answered; startAnswer
     * then notifies that position.
     */
    public static int currentPosition;

    // Constructor
    public ForumPostAdapter(Context context, List<ForumPost> postList, List<ParseObject> parseObjects) {
        this.context = context;
        ForumPostAdapter.postList = postList;
        this.parseObjects = parseObjects;
        this.isReadOnly = false;
        // Resets the shared static flag, so creating any adapter turns hide-details off for all of
        // them.
        ForumPostAdapter.hideDetails = false;
    }

    // Method to format the date
    private static String formatDate(long timestamp) {
        // A new formatter on each call renders a millisecond epoch timestamp as abbreviated month,
        // two-digit day, four-digit year and 24-hour time, in the device's default locale and time
        // zone.
        Date date = new Date(timestamp);
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.getDefault());
        return sdf.format(date);
    }

    // Getter methods
    public boolean isReadOnly() {
        return isReadOnly;
    }

    public static boolean isHideDetails() {
        return hideDetails;
    }

    // Setter methods
    public void setReadOnly(boolean isReadOnly) {
        this.isReadOnly = isReadOnly;
    }

    /**
     * Writes the shared static flag without notifying, so rows already bound keep their answer
     * views until they are rebound, for example by notifyDataSetChanged.
     */
    public void setHideDetails(boolean hideDetails) {
        ForumPostAdapter.hideDetails = hideDetails;
    }

    // Callback interface for notifying item changes
    interface RefreshCallback {
        /**
         * Run after an answer change so the caller can redraw; ReloadAnswersCallback implements it
         * by rebinding one holder's answers.
         */
        void onComplete();
    }

    // Class for notifying item changes
    private static class NotifyItemCallback implements ForumActivity.AnswerCallback {
        private final ForumPostAdapter adapter;
        private final int position;
        private final ForumPostAdapter.RefreshCallback callback;

        public NotifyItemCallback(ForumPostAdapter adapter, int position, ForumPostAdapter.RefreshCallback callback) {
            this.adapter = adapter;
            this.position = position;
            this.callback = callback;
        }

        @Override
        public void onAnswerSaved() {
            // Called by ForumActivity once an answer is saved. The refresh callback redraws the
            // holder's answers first, then the adapter rebinds the row at the captured position.
            callback.onComplete();
            adapter.notifyItemChanged(position);
        }
    }

    // Onclick Button ask/answer question
    public void startAnswer(Context context, String action, int position, TextView question, TextView questionOid, List<ForumPost.Answer> answers, String questionID, String postTitle, Bitmap postImage, ForumPostAdapter.RefreshCallback callback, RecyclerView.Adapter notifyAdapter) {
        // Answering a question
        if (action.equals("Answer")) {
            // Only the "Answer" action does anything. These fields are set before the dialog opens
            // so the answer it creates is tied to this question, and the context must be a
            // ForumActivity or the cast below throws.
            currentQuestionId = questionID;
            currentPosition = position;
            ((ForumActivity) context).showAnswerDialog(context, new ForumPostAdapter.NotifyItemCallback(this, position, callback), answers);
            // This refresh and notify run right after the dialog is shown, before the user
            // submits; NotifyItemCallback repeats both once the answer is saved.
            if (callback != null) {
                callback.onComplete();
            }
            notifyAdapter.notifyItemChanged(currentPosition);
        }

    }

    // Method to set posts in the adapter

    public void setPosts(List<ForumPost> postList) {
        ForumPostAdapter.postList = postList;
        // Full refresh, because the whole backing list, shared by all instances, is swapped.
        notifyDataSetChanged();
    }

    // Method to return the total number of items in the adapter
    @Override
    public int getItemCount() {
        // Counts the static list, so two adapters on screen always report the same size.
        return postList.size();
    }

    // Method called when creating new view holders
    @Override
    public PostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to its parent itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_forum_post, parent, false);
        return new ForumPostAdapter.PostViewHolder(view, this);
    }

    // Method called when binding data to viewholders
    @Override
    public void onBindViewHolder(final PostViewHolder holder, final int position) {
        // position is the adapter position at bind time, and the click listeners below capture it.
        // Removals elsewhere must therefore rebind rows so their captured positions match the
        // list, which the delete dialog does with notifyDataSetChanged.
        final ForumPost post = postList.get(position);
        holder.image.setImageBitmap(post.getImage());
        // The view is rotated by the degrees CameraActivity.rotationToDegrees gives for the post's
        // stored orientation; the bitmap itself is not changed.
        holder.image.setRotation(CameraActivity.rotationToDegrees(post.getOrientation()));
        holder.date.setText(formatDate(post.getDate()));
        holder.question.setText(post.getQuestion());
        holder.category.setText(post.getCategory());
        holder.username.setText(post.getUsername());
        holder.questionOid.setText(post.getOid());
        String title = post.getTitle();
        SpannableString spannableString = new SpannableString(title);
        // Underlines every character of the title.
        spannableString.setSpan(new UnderlineSpan(), 0, title.length(), 0);
        holder.title.setText(spannableString);
        // Set visibility of buttons based on post properties
        holder.editButton.setVisibility(post.isEditable() ? View.VISIBLE : View.GONE);
        // Each post-level button shows only when the post's matching flag is true; the read-only
        // branch below overrides all four to GONE.
        holder.answerButton.setVisibility(post.isAnswerable() ? View.VISIBLE : View.GONE);
        holder.deleteButton.setVisibility(post.isDeletable() ? View.VISIBLE : View.GONE);
        holder.closeButton.setVisibility(post.isClosable() ? View.VISIBLE : View.GONE);
        // The holder's questionOid text was just set to the same oid, so the oid check in
        // bindAnswers passes on this path.
        holder.bindAnswers(post.getOid(), post.getAnswers(), isReadOnly());
        if (isReadOnly()) {
            holder.image.setVisibility(View.GONE);

            holder.editButton.setVisibility(View.GONE);
            holder.answerButton.setVisibility(View.GONE);
            holder.deleteButton.setVisibility(View.GONE);
            holder.closeButton.setVisibility(View.GONE);
        } else {
            holder.image.setVisibility(View.VISIBLE);
            holder.image.setImageBitmap(post.getImage());
        }

        if (holder.editButton != null) {
            holder.editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes no refresh callback, because the Edit branch writes the new text
                    // straight into holder.question.
                    showQuestionDialog(holder.itemView.getContext(), "Edit", position, holder.question, holder.questionOid, post.getAnswers(), post.getOid(), post.getTitle(), post.getImage(), null, ForumPostAdapter.this);
                }
            });
        }
        // Set click listener for answer button
        if (holder.answerButton != null) {
            // PostClickListener carries this holder, position and post to startAnswer, and this
            // adapter is both the one doing the work and the one notified.
            holder.answerButton.setOnClickListener(new PostClickListener(this, holder, position, post, this));
        }
        // Set click listener for delete button
        if (holder.deleteButton != null) {
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Delete removes the entry at position from the shared static list and
                    // notifies this adapter.
                    showQuestionDialog(holder.itemView.getContext(), "Delete", position, holder.question, holder.questionOid, post.getAnswers(), post.getOid(), post.getTitle(), post.getImage(), null, ForumPostAdapter.this);
                }
            });
        }
        // Set click listener for close button
        if (holder.closeButton != null) {
            holder.closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showQuestionDialog(holder.itemView.getContext(), "Close", position, holder.question, holder.questionOid, post.getAnswers(), post.getOid(), post.getTitle(), post.getImage(), null, ForumPostAdapter.this);
                }
            });
        }
        // Set click listener for post image
        if (holder.image != null) {
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The bitmap is read back from the ImageView's drawable, which setImageBitmap
                    // stores as a BitmapDrawable. It is handed over through static fields rather
                    // than the Intent, and the post's orientation travels the same way.
                    SplashActivity.splashBitmap = ((BitmapDrawable) holder.image.getDrawable()).getBitmap();
                    CameraActivity.orientation = post.getOrientation();
                    Intent intent = new Intent(v.getContext(), ClassifierActivity.class);
                    CameraActivity.evaluation_pending= true;
                    intent.putExtra("*", "Evaluation");
                    // With FLAG_ACTIVITY_CLEAR_TOP, if ClassifierActivity is already in the task,
                    // the activities above it are finished instead of a new copy being stacked on
                    // top.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    v.getContext().startActivity(intent);
                }
            });
        }
    }
    // ViewHolder class
    public static class PostViewHolder extends RecyclerView.ViewHolder {
        public TextView username;
        public ImageView image;
        public TextView date;
        public TextView question;
        public TextView category;
        public LinearLayout answersLayout;
        public TextView title;
        public TextView questionOid;
        public Button editButton;
        public Button answerButton;
        public Button deleteButton;
        public Button closeButton;
        /**
         * Kept so the answer edit and delete dialogs can notify the adapter that created this
         * holder.
         */
        private ForumPostAdapter adapter;

        /**
         * View lookups run once per holder and are reused on every rebind; an id missing from
         * item_forum_post leaves that field null.
         */
        public PostViewHolder(View itemView, ForumPostAdapter adapter) {
            super(itemView);
            this.adapter = adapter;
            username = itemView.findViewById(R.id.post_username);
            image = itemView.findViewById(R.id.image_post);
            date = itemView.findViewById(R.id.text_date);
            question = itemView.findViewById(R.id.text_question);
            category = itemView.findViewById(R.id.text_category);
            answersLayout = itemView.findViewById(R.id.layout_answers);
            title = itemView.findViewById(R.id.post_title);
            questionOid = itemView.findViewById(R.id.question_oid);
            editButton = itemView.findViewById(R.id.button_edit);
            answerButton = itemView.findViewById(R.id.button_answer);
            deleteButton = itemView.findViewById(R.id.button_delete);
            closeButton = itemView.findViewById(R.id.button_close);
        }
        public void bindAnswers(String postOid, List<ForumPost.Answer> answers, boolean isReadOnly) {
            // Cleared first because a recycled holder still holds the previous post's answer
            // views; a null or empty list leaves the layout empty.
            answersLayout.removeAllViews();
            if (answers != null && !answers.isEmpty()) {
                // When this holder has since been bound to another post, for example when a
                // ReloadAnswersCallback fires after recycling, its questionOid text no longer
                // matches and nothing is drawn.
                if (postOid.equals(questionOid.getText().toString())) {
                    LayoutInflater inflater = LayoutInflater.from(itemView.getContext());
                    for (ForumPost.Answer answer : answers) {
                        // Answers that are null, lack a question oid or belong to another question
                        // are skipped. For example, with answers for questions A and B bound to
                        // post A, only A's answers are inflated.
                        if (answer != null && answer.getQuestionOid() != null && answer.getQuestionOid().equals(postOid)) {
                            View answerView = inflater.inflate(R.layout.item_forum_answer, answersLayout, false);
                            final TextView answerText = answerView.findViewById(R.id.text_answer);
                            final TextView answerUser = answerView.findViewById(R.id.text_answer_user);
                            final TextView answerDate = answerView.findViewById(R.id.text_answer_date);
                            final Button editAnswerButton = answerView.findViewById(R.id.button_edit_answer);
                            final Button deleteAnswerButton = answerView.findViewById(R.id.button_delete_answer);
                            final ImageView answerImageView = answerView.findViewById(R.id.image_answer);
                            answerText.setText(answer.getText());
                            answerUser.setText(answer.getUsername());
                            Bitmap answerImage = answer.getImage();
                            answerDate.setText(formatDate(answer.getDate()));
                            // Hide-details hides the text and controls but never touches the image
                            // view; the other branch shows everything and hides the image only in
                            // read-only mode.
                            if (ForumPostAdapter.isHideDetails()) {
                                answerDate.setVisibility(View.GONE);
                                answerText.setVisibility(View.GONE);
                                answerUser.setVisibility(View.GONE);
                                editAnswerButton.setVisibility(View.GONE);
                                deleteAnswerButton.setVisibility(View.GONE);
                            } else {
                            answerDate.setVisibility(View.VISIBLE);
                            answerText.setVisibility(View.VISIBLE);
                            answerUser.setVisibility(View.VISIBLE);
                            editAnswerButton.setVisibility(View.VISIBLE);
                            deleteAnswerButton.setVisibility(View.VISIBLE);
                            if (isReadOnly) {
                                answerImageView.setVisibility(View.GONE);
                            } else {
                                answerImageView.setVisibility(View.VISIBLE);
                                if (answerImage != null) {
                                    answerImageView.setImageBitmap(answerImage);
                                }
                            }
                        }
                            // Runs after both branches, so only the author of an answer, matched
                            // against ForumActivity.currentUsername, ever sees its edit and delete
                            // buttons.
                            if (!ForumActivity.currentUsername.equals(answer.getUsername())) {
                                editAnswerButton.setVisibility(View.GONE);
                                deleteAnswerButton.setVisibility(View.GONE);
                            }
                            answerImageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Uses the answer's own bitmap, not the view's drawable as the
                                    // post image handler does.
                                    SplashActivity.splashBitmap = answer.getImage();
                                    // These CameraActivity values are set only when an answer image is
                                    // opened, not a post image.
                                    CameraActivity.minConfidence = 0.01;
                                    CameraActivity.maxNullConfidence = 10.0;
                                    CameraActivity.fallback_active = true;
                                    Intent intent = new Intent(v.getContext(), ClassifierActivity.class);
                                    CameraActivity.evaluation_pending = true;
                                    intent.putExtra("*", "Evaluation");
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    v.getContext().startActivity(intent);
                                }
                            });
                            // Bind click listener for edit button of answer
                            editAnswerButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // No refresh callback is passed; the dialog calls
                                    // notifyDataSetChanged on adapter, and the rebind redraws
                                    // these answers.
                                    showAnswerActionDialog(itemView.getContext(), "Edit", answerText, answers, answer.getOid(), null, adapter);
                                }
                            });
                            // Bind click listener for delete button of answer
                            deleteAnswerButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showAnswerActionDialog(itemView.getContext(), "Delete", answerText, answers, answer.getOid(), null, adapter);
                                }
                            });
                            answersLayout.addView(answerView);

                        }

                    }

                }

            }
        }
    }

    /**
     * Builds an answer dialog for title "Delete" or "Edit"; any other title shows a dialog with
     * only the "<title> Dialog" heading and no buttons. textElement supplies the current answer
     * text for Edit, answers is the list changed locally, objectId picks the answer, and adapter
     * is notified afterwards.
     */
    public static void showAnswerActionDialog(Context context, String title, TextView textElement, List<ForumPost.Answer> answers, String objectId, ForumPostAdapter.RefreshCallback callback, ForumPostAdapter adapter) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title + " Dialog");
        if (title.equals("Delete")) {
            builder.setTitle(context.getString(R.string.remove_answer_message));
            builder.setPositiveButton(context.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Perform deletion action on Parse
                    ForumActivity.updateBooleanField(objectId, "deleted", true, "ForumAnswers");
                    // Remove the answer from the answers collection
                    if (answers != null) {
                        // Linear search for the first answer with this oid. A result of -1 means
                        // not found: nothing is removed, but the callback and refresh still run.
                        int indexToRemove = -1;
                        for (int i = 0; i < answers.size(); i++) {
                            if (answers.get(i).getOid().equals(objectId)) {
                                indexToRemove = i;
                                break;
                            }
                        }
                        if (indexToRemove != -1) {
                            answers.remove(indexToRemove);
                        }
                        if (callback != null) {
                            callback.onComplete();
                        }
                        // A full refresh rebinds every row, so bindAnswers redraws from the
                        // changed list. It is skipped when answers is null, though the remote
                        // update above has already run.
                        adapter.notifyDataSetChanged();
                    }
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        if (title.equals("Edit")) {
            // Editing only appends: the input field starts empty, and its text is added after the
            // current answer text.
            builder.setTitle(context.getString(R.string.append_answer_message));
            final EditText input = new EditText(context);
            // Captured when the dialog is built, so the appended text is joined to what was shown
            // at that moment.
            final String originalText = textElement.getText().toString();
            builder.setView(input);
            builder.setPositiveButton(context.getString(R.string.submit), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // For example, "Use water" plus the input "daily" gives "Use water daily";
                    // empty input still adds a trailing space.
                    String newText = originalText + " " + input.getText().toString();
                    // Perform edit action on Parse
                    ForumActivity.editAnswerInParse(objectId, newText, ForumActivity.currentUsername);
                    // Update the local answers collection
                    ForumPost.Answer answer = null;
                    // The local answer is found by oid and updated in place. If none matches,
                    // Parse is still updated but the list is unchanged.
                    for (ForumPost.Answer ans : answers) {
                        if (ans.getOid().equals(objectId)) {
                            answer = ans;
                            break;
                        }
                    }

                    if (answer != null) {
                        answer.updateText(newText);
                    }
                    if (callback != null) {
                        callback.onComplete();
                    }
                    adapter.notifyDataSetChanged();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Handles "Edit", "Close" and "Delete" for the question at position; any other actionType
     * shows an empty dialog. Being static, it reaches the posts only through the shared postList,
     * and it notifies the adapter passed in.
     */
    public static void showQuestionDialog(final Context context, String actionType, final int position, final TextView textElement, final TextView questionOidView, final List<ForumPost.Answer> answers, final String objectId, final String postTitle, final Bitmap postImage, final ForumPostAdapter.RefreshCallback callback, final RecyclerView.Adapter adapter) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (actionType.equals("Edit")) {
            final EditText editText = new EditText(context);
            builder.setTitle(context.getString(R.string.append_text_message));
            builder.setView(editText);
            builder.setPositiveButton(context.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Appends with a space, the same way as answer edits. The shown TextView and
                    // the post in postList take the new text; the adapter is not notified.
                    String newText = textElement.getText().toString() + " " + editText.getText().toString();
                    ForumActivity.editQuestionInParse(objectId, postTitle, newText, postImage, ForumActivity.currentUsername);
                    // Need to update the first TextView too
                    textElement.setText(newText);
                    // position is the one captured at bind time and indexes the shared static
                    // list.
                    postList.get(position).updateQuestion(newText);
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        if (actionType.equals("Close")) {
            final EditText editText = new EditText(context);
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            editText.setLines(5);
            builder.setTitle(context.getString(R.string.close_question_message));
            builder.setView(editText);
            builder.setPositiveButton(context.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The close note is saved as an answer before the question is marked closed.
                    // The local copy takes the returned oid and objectId, the closed question.
                    String newOid = ForumActivity.saveAnswerToParse(objectId, editText.getText().toString(), ForumActivity.currentUsername, null, 0);
                    // The new local answer is stamped with the current time in milliseconds and
                    // has no image.
                    answers.add(new ForumPost.Answer(newOid, objectId, editText.getText().toString(), ForumActivity.currentUsername, new Date().getTime(), null));
                    ForumActivity.updateBooleanField(objectId, "closed", true, "ForumQuestions");
                    // notifyDataSetChanged already rebinds every row; the refresh callback and
                    // notifyItemChanged then target this row again.
                    adapter.notifyDataSetChanged();
                    if (callback != null) {
                        callback.onComplete();
                    }
                    adapter.notifyItemChanged(position);
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        if (actionType.equals("Delete")) {
            builder.setTitle(context.getString(R.string.remove_question_message));
            builder.setPositiveButton(context.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ForumActivity.updateBooleanField(objectId, "removed", true, "ForumQuestions");
                    if (callback != null) {
                        callback.onComplete();
                    }
                    // Removal shifts later items: deleting position 1 of three moves the old
                    // position 2 to 1. notifyDataSetChanged then rebinds all rows, so their
                    // listeners capture the new positions.
                    postList.remove(position);
                    adapter.notifyItemRemoved(position);
                    adapter.notifyDataSetChanged();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // Method to restore all saved posts
    public void restoreAll() {
        // Requires an earlier savePosts. The list is replaced with a copy of the snapshot.
        postList = new ArrayList<>(savedPosts);
        notifyDataSetChanged();
    }
    // Method to save a copy of the current posts
    public void savePosts() {
        // A shallow copy: later adds and removes on postList leave it alone, but edits to a
        // ForumPost object such as updateQuestion also show in the snapshot. restoreAll therefore
        // undoes changes in membership and order, not edits to posts.
        savedPosts = new ArrayList<>(postList);
        notifyDataSetChanged();
    }
}

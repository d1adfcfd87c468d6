/*
 * Holds one forum question with its answers, as built by ForumActivity.loadPosts, and decides
 * which actions the screen may offer for it. The permission methods compare username with the
 * static ForumActivity.currentUsername each time they are called, so their results follow later
 * logins and logouts. Only the question text and the answer texts can change, through the update
 * methods, so local edits can show without reloading.
 */
package my.tensorflow.lite.examples.classification;

import android.graphics.Bitmap;

import java.util.List;

/**
 * A forum question (class ForumQuestions) with its answers (class ForumAnswers). Which actions
 * it offers follows from who is logged in (ForumActivity.currentUsername) and whether it is closed.
 */
public class ForumPost {
    private final String oid;
    private final String title;
    /**
     * Not final, so updateQuestion can mirror an edit saved with
     * ForumActivity.editQuestionInParse.
     */
    private String question;
    private final String category;
    private final String username;
    /**
     * Milliseconds since the epoch.
     */
    private final long date;
    private final Bitmap image;
    private final int orientation;
    private final boolean closed;
    /**
     * Kept by reference, so answers that ForumActivity.showAnswerDialog adds to this list show up
     * here.
     */
    private final List<Answer> answers;

    public ForumPost(String oid, String title, String question, String category, String username, long date, Bitmap image, int orientation, boolean closed, List<Answer> answers) {
        this.oid = oid;
        this.title = title;
        this.question = question;
        this.category = category;
        this.username = username;
        this.date = date;
        this.image = image;
        this.orientation = orientation;
        this.closed = closed;
        this.answers = answers;
    }

    public String getOid() {
        return oid;
    }

    public String getTitle() {
        return title;
    }

    public String getQuestion() {
        return question;
    }

    public String getCategory() {
        return category;
    }

    public String getUsername() {
        return username;
    }

    public long getDate() {
        return date;
    }

    public Bitmap getImage() {
        return image;
    }

    public int getOrientation() {
        return orientation;
    }

    public List<Answer> getAnswers() {
        return answers;
    }

    public void updateQuestion(String question) {
        this.question = question;
    }

    // Only the author may edit, delete or close an open question; any logged-in user may answer it.
    private boolean isOwn() {
        // A question with a null author never counts as one's own.
        return username != null && username.equals(ForumActivity.currentUsername);
    }

    public boolean isEditable() {
        return isOwn() && !closed;
    }

    public boolean isAnswerable() {
        // Answering needs only a login, not ownership.
        return !closed && !ForumActivity.currentUsername.isEmpty();
    }

    /**
     * Unlike editing and closing, deleting is still allowed once a question is closed.
     */
    public boolean isDeletable() {
        return isOwn();
    }

    public boolean isClosable() {
        return isOwn() && !closed;
    }

    /**
     * An answer to the question with questionOid.
     */
    public static class Answer {
        private final String oid;
        private final String questionOid;
        /**
         * Not final, so updateText can mirror an edit saved with ForumActivity.editAnswerInParse.
         */
        private String text;
        private final String username;
        private final long date;
        private final Bitmap image;

        public Answer(String oid, String questionOid, String text, String username, long date, Bitmap image) {
            this.oid = oid;
            this.questionOid = questionOid;
            this.text = text;
            this.username = username;
            this.date = date;
            this.image = image;
        }

        public String getOid() {
            return oid;
        }

        public String getQuestionOid() {
            return questionOid;
        }

        public String getText() {
            return text;
        }

        public String getUsername() {
            return username;
        }

        public long getDate() {
            return date;
        }

        public Bitmap getImage() {
            return image;
        }

        public void updateText(String text) {
            this.text = text;
        }
    }
}

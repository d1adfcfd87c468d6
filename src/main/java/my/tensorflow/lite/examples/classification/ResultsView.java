/*
 * A single activity that draws one list screen in several modes, chosen from intent extras:
 * classifier results with an optional photo, evaluation groups, folders, the saved-findings list,
 * and a multiple-choice quiz. onCreate reads the four count extras and then calls setupViews.
 * setupViews picks a layout, fills the parallel item lists, builds ResultItem rows and sets
 * viewMode. setupAdapter then routes each row tap by viewMode. Quiz progress is carried from one
 * launched instance of this activity to the next through static fields and the "?" and "t" extras.
 * Preferences are read and written in the "sharedPrefs" file, and renamed or deleted findings are
 * mirrored to Parse in the background.
 */
package my.tensorflow.lite.examples.classification;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.text.Html;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import logging.Logger;

/**
 * Most navigation here starts a new ResultsView rather than changing the current one, so state
 * that must survive a relaunch is kept in static fields. Quiz counters, the selected finding and
 * the last source tag are examples. Instance fields are rebuilt by setupViews on each onCreate.
 */
public class ResultsView extends BackPressActivity {
    public RelativeLayout rootLayout;
    /**
     * Number of questions in the running quiz: defaultQuestionCount, lowered to the question list
     * length when fewer questions passed the level filter.
     */
    public static int questionCount;
    /**
     * Right answers so far. It is reset only when question 0 is opened outside review mode, so it
     * carries across the relaunched question screens.
     */
    public static int correctCount;
    /**
     * Index into currentAnswers of the right answer. A value of -1 makes the next question screen
     * draw a new random index. Any other value is kept, so a relaunch for the same question shows
     * the same right answer.
     */
    public static int correctAnswerIndex;
    /**
     * Set after a wrong answer. The next instance then shows the review screen (viewMode 6) for
     * the same question instead of a new question.
     */
    public static boolean showingWrongAnswer;
    /**
     * True when this results screen was opened from a row of the findings list. Back then returns
     * to that list, and a check-box choice is copied into the finding.
     */
    public static boolean fromFindingList;
    /**
     * Consulted by handleBack: when set, back leaves for home instead of closing only this screen.
     */
    public static boolean freshStart;
    /**
     * The counts below come from the "*", "#", "x" and "y" extras through parseIntExtra, so each
     * is -1 when its extra is absent.
     */
    public int evaluationCount;
    public int folderCount;
    public int resultCount;
    public int secondaryCount;
    /**
     * Question cap from the "t" extra. When it is above 0 and questionIndex+1 exceeds it, the
     * quiz-end dialog is shown. With 1, that happens from the second question on.
     */
    public static int quizLimit;
    public static String previousPlayer;
    /**
     * Preference key number (ParseRecord.nr) of the finding whose results are shown; -1 when no
     * finding is selected.
     */
    public static int selectedFindingId = -1;
    /**
     * Index of that finding in LandingPage.localFindings, kept as the string stored in
     * itemAccuracies.
     */
    public static String selectedFindingIndex;
    /**
     * Result row that shows the checked box; findMatchIndex sets it from the stored name of a
     * finding.
     */
    public static int selectedPosition;
    public static String currentPlayer;
    /**
     * Answer row tapped last. The review screen marks it with the bad icon.
     */
    public static int lastChosenIndex = 0;
    public static String statusText = "";
    /**
     * sourceTag of the last built screen. The delete handler reads it, because it runs later from
     * the adapter.
     */
    private static String lastSource;
    private static final Logger logger =new Logger();
    private RelativeLayout imageLayout;
    private ImageButton searchButton;
    private TextView headlineText;
    private Button homeButton;
    private TextView copyrightText;
    private ImageView resultImage;
    private ImageView zoomImage;
    private CardView shareButton;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private ResultAdapter adapter;
    private TextView datetimeField;
    private TextView correctText;
    private TextView incorrectText;
    private TextView levelText;
    private CardView datetimeCard;
    private Button nextButton;
    /**
     * Pending countdown that confirms an area selection three seconds after the last touch; see
     * startSelectionTimer.
     */
    private CountDownTimer zoomTimer;
    /**
     * Selected area in bitmap pixel coordinates of SplashActivity.splashBitmap, not view
     * coordinates, because enableSelection maps each touch through the inverse image matrix.
     */
    private Rect selectionRect;
    private boolean magnifying=false;
    public CardView magnifyButton;
    private CardView postButton;
    public String sourceTag;
    /**
     * Shuffled question lines for the current player's level, with the difficulty key removed.
     * Setting it to null makes the next question screen load and shuffle a new set.
     */
    public static String[] questionList;
    public Drawable placeholderImage;
    /**
     * Edibility flags gathered from all kept result rows; buildItem turns them into warning text
     * on the first row.
     */
    Boolean deadlyWarning,poisonousWarning,deadlyFirst,poisonousFirst;
    public static int viewHeight;
    public static int screenHeight;
    public static int screenWidth;
    public String packageName;
    /**
     * Height of rows in the findings, evaluation and folder lists. resultRowHeight is the height
     * of classifier result rows.
     */
    public int rowHeight;
    public int resultRowHeight;
    public int imageSize;
    public float density;
    public String poisonLabel;
    public String currencySymbol;
    public String currencyCode;
    /**
     * Text log of the quiz: shown answers, each followed by ";", plus "question;right;chosen"
     * lines added on each answer.
     */
    public static String answerLog;
    /**
     * Current question number, starting at 0. A value of -1 means the screen is not a quiz;
     * setupViews forces -1 whenever any count extra is present.
     */
    public static int questionIndex;
    public static long quizStartTime;
    public String pendingImageName=null;
    /**
     * Answer names of the current question, split on ";" from its line in questionList.
     */
    public static String[] currentAnswers;
    /**
     * Parallel lists indexed by row. In the findings list, itemNames holds the padded recogString,
     * itemAccuracies the localFindings index as text, itemIds the record number, and itemGroups
     * "year;month" for folder rows or " ". In result modes, itemNames and itemAccuracies hold
     * label and confidence. In evaluation and folder modes, itemGroups and itemValues hold the
     * group titles and ";"-joined members.
     */
    public ArrayList<ResultItem> items=new ArrayList<>();
    public List<String> itemNames = new ArrayList<>();
    public List<String> itemAccuracies=new ArrayList<>();
    public List<Integer> itemIds=new ArrayList<>();
    public List<String> itemGroups=new ArrayList<>();
    public List<String> itemValues=new ArrayList<>();
    /**
     * Warning text being assembled for the first result row; buildItem clears it again after each
     * row so a rebuild does not repeat it.
     */
    public String warningText="";
    public int defaultQuestionCount=10;
    public String newName ="";
    private String timeInterval;
    /**
     * Screen mode that decides what a tap does: 0 findings list, 1 results, 2 evaluation groups, 3
     * folders, 4 secondary results, 5 quiz question, 6 quiz review, -1 before any mode is set.
     */
    public int viewMode =-1;
    public Bitmap shareBitmap=null;
    public Bitmap croppedImage=null;
    private boolean showDetails=true;
    public ProgressDialog progressDialog;
    /**
     * The only dialog kept for dismissal in onPause and onDestroy; showQuizEndDialog stores its
     * dialog here.
     */
    AlertDialog currentDialog;
    /**
     * Orders findings by the timestamp in recogString, oldest first. Tags that parseTimestamp
     * cannot read count as 0 and sort before all dated ones.
     */
    Comparator<ParseRecord> timeComparator = new Comparator<ParseRecord>() {
        @Override
        public int compare(ParseRecord p1, ParseRecord p2) {
            String tag1 = p1.recogString;
            String tag2 =p2.recogString;
            long time1 = parseTimestamp(tag1);
            long time2 = parseTimestamp(tag2);
            if (time1 < time2) {
                return -1; // p1 is in the past compared to p2
            } else if (time1 > time2) {
                return 1; // p1 is in the future compared to p2
            } else {
                return 0; // p1 and p2 are at the same time
            }
        }
    };
    /**
     * Start time of the last accepted area selection. Touches within 2000 ms of it neither start a
     * new area nor finish the current one by lifting.
     */
    private long lastTapTime = 0; // To store the last tap timestamp
    private boolean selecting = false;

    /**
     * Upper-cases the first character, e.g. "amanita" gives "Amanita". An empty string makes
     * substring throw, and the input is then returned unchanged.
     */
    public static String capitalize(String str) {String capitalized;
        try {
            capitalized = str.substring(0, 1).toUpperCase() + str.substring(1);
        }catch(Exception e){capitalized=str;
            Log.e("ResultsView l1831",e.getLocalizedMessage());
        }
        return capitalized;
    }

    /*show dialog choice to leave quiz*/
    private void confirmLeaveQuiz() {
        // Only the positive button acts: it drops questionList so a later quiz starts with a fresh
        // set, and returns to LandingPage with CLEAR_TOP. The negative button only closes the
        // dialog.
        DialogInterface.OnClickListener alertListener=(dialog,choice)->{
            if (choice == DialogInterface.BUTTON_POSITIVE) {
                questionList = null;
                Intent intent = new Intent(getBaseContext(), LandingPage.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        };
        new AlertDialog.Builder(this,R.style.AlertDialog).setMessage(getString(R.string.leave_quiz))
                .setPositiveButton(R.string.yes,alertListener).setNegativeButton(R.string.no, alertListener).show();
    }


    /*check internet quality*/
    private boolean hasFastConnection() {
        // Fast means connected with more than 10000 kbps down and more than 5000 kbps up. Any
        // exception on the way, such as missing capabilities for the active network, leaves the
        // result false.
        boolean connection=false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            int bandwidthDown = capabilities.getLinkDownstreamBandwidthKbps();
            int bandwidthUp = capabilities.getLinkUpstreamBandwidthKbps();
            if(activeNetwork!=null) {
                // Determine connection quality based on bandwidth
                boolean isConnected = activeNetwork.isConnected();
                boolean hasSufficientBandwidth = (bandwidthDown > 10000) && (bandwidthUp > 5000);
                connection= isConnected && hasSufficientBandwidth;
            }
        }catch(Exception e){}
        return connection;
    }

    /*check if internet is available, gives up after 2 seconds*/
    private boolean isOnline() {
        // Runs ConnectivityCheckTask on a pooled thread and waits for its result. A non-empty
        // string means online. shutdown lets the pool end once that single task is done.
        ExecutorService executor = Executors.newCachedThreadPool();
        Future<Object> future = executor.submit(new Callable<Object>() {
            @Override
            public Object call() {
                String str=null;
                try {
                    str=new ConnectivityCheckTask().execute("www.google.com").get();
                } catch (ExecutionException | InterruptedException e) {
                    e.printStackTrace();
                }
                return !str.equals("");
            }
        });
        executor.shutdown();

        // Waits at most 2 seconds; a timeout or a failed task both count as offline, so a caller
        // blocks for no longer than that.
        try {return Boolean.TRUE.equals(future.get(2, TimeUnit.SECONDS)); // Timeout of 2 seconds
        } catch (TimeoutException e) {
            return false;
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            return false;
        }
    }


    /*disables area selection on the image*/
    private void clearTouchListener(){
        resultImage.setOnTouchListener(null);}



    /*quiz start message and options*/
    private void showQuizEntryDialog() {
        // A locked quiz is limited to one question, so the end dialog appears once the player
        // moves past the first question.
        quizLimit = 1;
        DialogInterface.OnClickListener dialogClickListener=(dialog,which)->{onLeaveChoice(dialog,which);};
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.AlertDialog);
        LayoutInflater.from(this).inflate(R.layout.sample, null);
        String quizEntryText = getString(R.string.quiz_entry_text);
        // The first character of the resource text is dropped before it is used as the message.
        quizEntryText = quizEntryText.substring(1,quizEntryText.length());
        // Every "$" in the text becomes the currency symbol followed by the currency code.
        quizEntryText=quizEntryText.replace("$", currencySymbol + currencyCode);
        builder.setTitle(getString(R.string.quiz_entry_headline));
        // "+" separates list entries, so "a+b" becomes "<ul><li> a</li><li> b</li></ul>" before
        // Html.fromHtml renders it.
        builder.setTitle(getString(R.string.quiz_entry_headline)).setMessage(Html.fromHtml("<ul><li> " +
                quizEntryText.replace("+", "</li><li> ") + "</li></ul>")).setPositiveButton(getString(R.string.get_it_now), dialogClickListener);
        builder.setNegativeButton(getString(R.string.no_thanks), dialogClickListener);
        // Counts how often the entry dialog was shown, up to 2: stored values 0 and 1 are raised
        // by one, and from 2 the counter stays.
        if(getIntPrefSafe("quiz_test")<2) {

            putIntPref("quiz_test", getIntPrefSafe("quiz_test")+1);
        }
        // Not cancelable, so the player must choose one of the two buttons that onLeaveChoice
        // handles.
        builder.setCancelable(false);
        builder.show();
    }


    /**
     * Closes currentDialog if it is still on screen, so a dialog does not outlive its activity
     * when the activity pauses or is destroyed.
     */
    private void dismissDialog() {
        if(currentDialog!=null&&currentDialog.isShowing()){
            currentDialog.dismiss();
        }
    }

    /*redraws zoom selection area*/
    private void drawSelection(Canvas canvas) {
        // Draws only the outline of the area, in red with a 3 px stroke, so the photo stays
        // visible inside it.
        if (selectionRect != null) {
            // Configure the paint for drawing the rectangle
            Paint paint = new Paint();
            paint.setColor(Color.RED); // Selection color
            paint.setStyle(Paint.Style.STROKE); // Only draw the border
            paint.setStrokeWidth(3); // Border width

            // Draw the rectangle on the canvas
            canvas.drawRect(selectionRect, paint);
        }
    }


    /*enables zoomed area selection*/

    private void enableSelection() {
        // Active while the magnify toggle is on. Each event is mapped from view to bitmap pixels
        // through the inverse of the ImageView matrix, so the rectangle matches what cropSelection
        // cuts out of splashBitmap.
        resultImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                Matrix inverse = new Matrix();
                resultImage.getImageMatrix().invert(inverse);

                // Map the touch point to the image coordinates
                float[] touchPoint = {event.getX(), event.getY()};
                inverse.mapPoints(touchPoint);

                float imageX = touchPoint[0];
                float imageY = touchPoint[1];

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A down event starts a new rectangle only if more than 2000 ms passed
                        // since the last start; otherwise it is consumed without redrawing.
                        long currentTime = System.currentTimeMillis();

                        // Ignore touches within 2 seconds of the last selection start
                        if (currentTime - lastTapTime > 2000) {
                            lastTapTime = currentTime;

                            // Start selecting an area on the image (down event)
                            selecting = true;
                            selectionRect = new Rect((int) imageX, (int) imageY, (int) imageX, (int) imageY);
                        } else {
                            return true;
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // A move before any down event has set a rectangle is ignored.
                        if (selectionRect == null) {
                            return true;
                        }
                        // Update the end coordinates of the selection rectangle
                        selectionRect.right = (int) imageX;
                        selectionRect.bottom = (int) imageY;
                        break;

                    case MotionEvent.ACTION_UP:
                        // Finish selecting the area (up event)
                        if (selecting) {
                            long now = System.currentTimeMillis();

                            // Lifting more than 2000 ms after the start confirms at once. A
                            // quicker lift leaves confirmation to the 3 s timer restarted by the
                            // last down or move.
                            if (now - lastTapTime > 2000) {
                                confirmSelection();
                                selecting = false;
                                cancelSelectionTimer();
                            }
                        }
                        return true;

                    default:
                        return true;
                }

                // Redraw the image with the selection rectangle
                redrawImage();

                // Restart the timer when selection is active
                startSelectionTimer();

                return true; // Event handled
            }
        });

    }

    /*handles the choice of the quiz entry dialog*/
    private void onLeaveChoice(DialogInterface dialog,int which){
        // Negative goes back to LandingPage. Positive starts the "Quiz" purchase through AdHelper
        // and closes this screen.
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            Intent intent =new Intent(getBaseContext(),LandingPage.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (which == DialogInterface.BUTTON_POSITIVE) {
            AdHelper.startPurchase(ResultsView.this, "Quiz");
            finish();
        }
    }

    /*when home button clicked*/
    private void onHomeClick(View v){
        // Finishes through goHome, so AdHelper.onLeave runs first, and then also calls
        // onBackPressed.
        goHome();
        onBackPressed();
    }

    /*fills a parse finding with the local finding data and saves it*/
    private void saveFinding(ParseRecord p, ParseObject finding, ParseException e) {
        // Runs only when the Parse fetch succeeded; on error nothing is written. Coordinates,
        // rotation, record number and time are stored as strings. The bitmap is uploaded as a JPEG
        // at quality 100, and "time" is the current time in milliseconds, not the capture time.
        if (e == null) {
            long t=System.currentTimeMillis();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            finding.put("creator", getStringPref("username"));
            finding.put("latitude", Double.toString(p.latitude));
            finding.put("longitude", Double.toString(p.longitude));
            Bitmap bm=p.bitmap;
            String name= p.name;
            if(name==null)name="";
            finding.put("name", name);
            finding.put("rotation", Integer.toString(p.rotation));
            bm.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte []b=stream.toByteArray();
            ParseFile file = new ParseFile("image.jpg",b);
            finding.put("image", file); //save image
            finding.put("recogstr",p.recogString);//save recog string
            finding.put("time",Long.toString(t));//save current time
            finding.put("nr",Integer.toString(p.nr));
            finding.saveInBackground();
        }
    }

    /*sets flag that a parse finding was deleted by user*/
    private void markFindingDeleted(String id, ParseObject finding, ParseException e) {
        // On success the object is kept and only flagged with "deleted"="X". On failure the id is
        // queued in preferences: with "db" at 2, it is stored under "d2" and "db" becomes 3.
        if (e == null) {
            finding.put("deleted","X");
            finding.saveInBackground();
        } else{
            Log.e("ResultsView l2454",e.getLocalizedMessage());
            int key=getIntPrefSafe("db");
            putStringPref("d"+Integer.toString(key),id);//store id of finding to be deleted
            putIntPref("db",key+1);
        }
    }

    /**
     * Static bridge that lets the delete callback reach the private handler on this instance.
     */
    public static void onDeleteFindingResult(ResultsView view, String id, ParseObject finding, ParseException e) {
        view.markFindingDeleted(id, finding, e);
    }

    /**
     * Static bridge that lets the save callback reach the private handler on this instance.
     */
    public static void onSaveFindingResult(ResultsView view, ParseRecord p, ParseObject finding, ParseException e) {
        view.saveFinding(p, finding, e);
    }

    /*returns the first address line for a location*/
    private String reverseGeocode(double latitude, double longitude) {
        try {
            // Asks the platform Geocoder for at most one result and returns its first address
            // line. It returns null when there is no result or the lookup throws an IOException.
            List<Address> addresses = new Geocoder(getBaseContext(), Locale.getDefault()).getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                String addressLine = addresses.get(0).getAddressLine(0);
                Log.d("ResultsView", "Address Line: " + addressLine);
                return addressLine;
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("ResultsView", "Geocoding exception: " + e.getLocalizedMessage());
        }
        return null;
    }

    /*crops the selected area out of the last image*/
    private boolean cropSelection(int minSize) {
        // Normalises the rectangle before cropping. Here "top" is made to hold the larger y and
        // "bottom" the smaller, and the crop starts at (left, bottom). For example left 300, right
        // 100, top 50, bottom 400 becomes left 100, right 300, bottom 50, top 400, giving a
        // 200×350 crop at (100, 50).
        Rect rect = selectionRect;
        Toast toast;
        if (rect != null) {
            int left = rect.left;
            int right = rect.right;
            int top = rect.top;
            int bottom = rect.bottom;
            if (left > right) {
                int temp = right;
                right = left;
                left = temp;
            }
            // Equal values are swapped too, which leaves a height of 0, and that is caught by the
            // size test below.
            if (top <= bottom) {
                int temp = top;
                top = bottom;
                bottom = temp;
            }
            int width = right - left;
            int height = top - bottom;
            // Either side shorter than minSize shows a toast naming the minimum pixel count, and
            // no crop is made.
            if (width < minSize || height < minSize) {
                String message = getString(R.string.minimum_width) + minSize + getString(R.string.pixels);
                toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
            } else {
                int imageWidth = SplashActivity.splashBitmap.getWidth();
                int imageHeight = SplashActivity.splashBitmap.getHeight();
                // The area must lie fully inside splashBitmap. croppedImage is set and true
                // returned only in that case; every other path shows a toast and returns false.
                if (left >= 0 && right <= imageWidth && bottom >= 0 && top <= imageHeight) {
                    croppedImage = Bitmap.createBitmap(SplashActivity.splashBitmap, left, bottom, width, height);
                    return true;
                }
                toast = Toast.makeText(getApplicationContext(), getString(R.string.invalid_selection), Toast.LENGTH_SHORT);
            }
        } else {
            toast = Toast.makeText(getApplicationContext(), getString(R.string.invalid_selection), Toast.LENGTH_SHORT);
        }
        toast.show();
        return false;
    }

    /*asks whether the stored player continues the quiz*/
    private void askResumePlayer() {
        // getStringPrefSafe yields "" when no player is stored, so the dialog below appears only
        // for a stored name.
        String player = getStringPrefSafe("current_player");
        try {
            // currentPlayer is set here, before the dialog returns, so askPlayerName sees a player
            // and skips its own name prompt.
            if (player.length() > 0) currentPlayer = player;
        } catch (Exception e) {
            Log.e("ResultsView l1207", e.getLocalizedMessage());
            player = "";
        }
        if (player.length() > 0) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // "No" drops the stored player, remembers it in previousPlayer and relaunches
                    // the same question. A new instance opened at question 0 with an empty player
                    // asks for a name.
                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                        previousPlayer = currentPlayer;
                        currentPlayer = "";
                        putStringPref("current_player", "");
                        Intent intent = new Intent(getBaseContext(), ResultsView.class);
                        intent.putExtra("?", Integer.toString(questionIndex));
                        intent.putExtra("t", Integer.toString(quizLimit));
                        startActivity(intent);
                    } else if (which == DialogInterface.BUTTON_POSITIVE) {
                        currentPlayer = getStringPrefSafe("current_player");
                    }
                }
            };
            new AlertDialog.Builder(this, R.style.AlertDialog)
                    .setMessage(getString(R.string.quiz_welcome) + " " + player + "?")
                    .setPositiveButton(R.string.yes, listener)
                    .setNegativeButton(R.string.no, listener).show();
        }
    }

    /*confirms the selection automatically after 3 seconds*/
    private void startSelectionTimer() {
        // Cancelling first keeps at most one pending countdown. The single 3000 ms tick interval
        // means only onFinish does any work.
        cancelSelectionTimer();
        zoomTimer = new CountDownTimer(3000, 3000) {
            @Override
            public void onFinish() {
                if (selecting && selectionRect != null) {
                    confirmSelection();
                    selecting = false;
                }
            }

            @Override
            public void onTick(long millisUntilFinished) {}
        }.start();
    }

    /*asks whether the selected area should be classified*/
    private void confirmSelection() {
        // Areas smaller than 50 pixels on a side are rejected by cropSelection with a toast, and
        // no dialog appears.
        if (cropSelection(50)) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.selected_area))
                    .setMessage(getString(R.string.area_continue))
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // The crop replaces splashBitmap before the classifier opens, with
                                // the shared CameraActivity.evaluation_pending flag set.
                                SplashActivity.splashBitmap = croppedImage;
                                Intent intent = new Intent(getBaseContext(), ClassifierActivity.class);
                                CameraActivity.evaluation_pending = true;
                                intent.putExtra("*", "Evaluation");
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            } catch (Exception e) {
                                Log.e("ResultsView showConfirmationDialog l1719", e.getLocalizedMessage());
                            }
                        }
                    }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining clears the rectangle and redraws the photo without it; the
                            // touch listener stays active for a new attempt.
                            selectionRect = null;
                            redrawImage();
                        }
                    }).show();
        }
    }

    /*tells the user that the search found nothing*/
    private void showNoResultsDialog() {
        // After OK the findings list is reopened with no search filter.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.no_search_results))
                .setTitle(getString(R.string.search_results))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(getBaseContext(), ResultsView.class);
                        intent.putExtra("!", "findings");
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                });
        builder.create().show();
    }

    /*shuffles the array in place*/
    static void shuffle(String[] values) {
        // Fisher–Yates shuffle in place. Each slot from the end swaps with a random slot at or
        // before it. For a length of 3, slot 2 swaps with one of 0..2, then slot 1 with one of
        // 0..1.
        Random random = new Random();
        random.setSeed(System.currentTimeMillis());
        for (int i = values.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            String temp = values[j];
            values[j] = values[i];
            values[i] = temp;
        }
    }

    /*draws the last image with the selection rectangle*/
    private void redrawImage() {
        // Draws into a new ARGB_8888 copy so the rectangle never touches splashBitmap itself,
        // which cropSelection still crops from. splashBitmap must not be null here.
        Bitmap source = SplashActivity.splashBitmap;
        Bitmap bitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(source, 0, 0, null);
        drawSelection(canvas);
        resultImage.setImageBitmap(bitmap);
    }



    /*
     * inserts bitmap into the media store and returns its uri
     * */
    public Uri saveBitmapToUri(Context context, Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);

        // insertImage stores the bitmap in the shared image collection with the title "Title" and
        // returns the new item's URI as text.
        String savedUri = MediaStore.Images.Media.insertImage(
                context.getContentResolver(),
                bitmap,
                "Title",
                null
        );
        return Uri.parse(savedUri);
    }

    /*when home button clicked*/
    public void setHomeClickListener(){
        try {
            // In evaluation, folder and findings modes, a tap on the header image leaves the
            // screen like the home button.
            resultImage.setOnClickListener((v)->onHomeClick(v));
        }catch(Exception e){
            Log.e("ResultsView SetHomeOnclicklistener l1739",e.getLocalizedMessage());
        }}

    /*converts the timestamp of a tag to seconds*/
    public long parseTimestamp(String tag) {

        // Expects a tag of the form "prefix_YYYY-MM-DD-hh-mm-ss.ext". The part after the first "_"
        // and before its first "." must split into exactly six numbers on "-". The result is
        // seconds from the start of year 1 in the default calendar. Any other shape returns 0.
        String[] tagParts=tag.split("_");
        if(tagParts.length>=2){
            String dateTimePart = tagParts[1].split("\\.")[0];
            String[] dateParts = dateTimePart.split("-");
            if (dateParts.length == 6) {
                int timeYear = Integer.parseInt(dateParts[0]);
                int timeMonth = Integer.parseInt(dateParts[1]);
                int timeDay = Integer.parseInt(dateParts[2]);
                int timeHour = Integer.parseInt(dateParts[3]);
                int timeMinute = Integer.parseInt(dateParts[4]);
                int timeSecond = Integer.parseInt(dateParts[5]);
                Calendar timestampCalendar = Calendar.getInstance();
                timestampCalendar.set(timeYear, timeMonth - 1, timeDay, timeHour, timeMinute, timeSecond);
                Calendar referenceCalendar = Calendar.getInstance();
                referenceCalendar.set(1, 0, 1, 0, 0, 0);
                long differenceInMillis = timestampCalendar.getTimeInMillis() - referenceCalendar.getTimeInMillis();
                long differenceInSeconds = differenceInMillis / 1000;
                return differenceInSeconds; } } return 0; }

    /**
     * Lets AdHelper react to leaving and then finishes this activity.
     */
    public void goHome(){
        AdHelper.onLeave(ResultsView.this);
        finish();
    }


    /**
     * Returns false when the key is missing; getIntPref below returns 0 in that case.
     */
    public boolean getBoolPref(String propertyName){
        SharedPreferences sharedPrefs=getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
        return sharedPrefs.getBoolean(propertyName,false);
    }
    public int getIntPref(String propertyName){
        SharedPreferences sharedPrefs=getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
        return sharedPrefs.getInt(propertyName,0);
    }

    @Override
    protected void handleBack(){
        // Logs the top activity of up to 10 running tasks before deciding where back leads.
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(10);
        Log.d("ACTIVITY STACK", "Current stack:");
        for (ActivityManager.RunningTaskInfo task : tasks) {
            Log.d("ACTIVITY STACK", task.topActivity.getClassName());    }
        try {
            // A results screen opened from the findings list returns to a new findings list, and
            // the selection is cleared.
            if(fromFindingList) {
                freshStart = false;
                selectedFindingId = -1;
                Intent intent= new Intent(getBaseContext(),ResultsView.class);
                intent.putExtra("!", "findings");
                startActivity(intent);
            } else if (timeInterval == null || timeInterval.length() <= 0) {
                if (sourceTag != null &&(freshStart ||(sourceTag.contains("findings")&&timeInterval.length()<2))) {
                    goHome();
                } else if (questionIndex > -1) {
                    confirmLeaveQuiz();
                } else if (freshStart || evaluationCount > 0) {
                    goHome();
                }
                else finish(); }
            else finish();
        } catch (Exception e) {
            // Any failure in the routing still closes the screen.
            Log.e("onActivityBackPressed", "Exception: " + e.getMessage());
            finish(); } }

    public String getStringPref(String prefName){
        SharedPreferences sharedPrefs=getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
        return sharedPrefs.getString(prefName,"");
    }
    /**
     * The "Safe" readers catch read errors, for example a key stored with another type. The
     * boolean reader gives false.
     */
    public boolean getBoolPrefSafe(String propertyName){
        boolean property = false;
        SharedPreferences sharedPrefs=getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
        try {
            property=sharedPrefs.getBoolean(propertyName,false);
        }catch(Exception e){
            Log.e("ResultsView l1725 "+ propertyName,e.getLocalizedMessage());}
        return property;
    }
    /**
     * Gives -1 only when the read throws, and 0 when the key is missing.
     */
    public int getIntPrefSafe(String prefName){
        int property = -1;
        SharedPreferences sharedPrefs=getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
        try {
            property=sharedPrefs.getInt(prefName,0);
        }catch(Exception e){
            Log.e("ResultsView l1738",e.getLocalizedMessage());}
        return property;
    }

    /**
     * Gives "error" when the read throws and "" when the key is missing; findMatchIndex checks for
     * that "error" text.
     */
    public String getStringPrefSafe(String prefName){
        String property = "error";
        SharedPreferences sharedPrefs=getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
        try {
            property=sharedPrefs.getString(prefName,"");
        }catch(Exception e){
            Log.e("ResultsView l1713",e.getLocalizedMessage());}
        return property;
    }
    /*true if the second date is more than one month older than the first*/
    public boolean isNewerMonth(int[] timeA1,int[] timeA2,int totalNumber){
        boolean newerMonth=false;
        // Months are counted as year*12+month. With the same year, month 5 against month 3 gives 2
        // and returns true, while month 4 gives 1 and returns false. Fewer than 20 findings in
        // total always return false.
        int m1=timeA1[0]*12+timeA1[1];int m2=timeA2[0]*12+timeA2[1];
        logger.log("l1305 timelogic m2:"+Integer.toString(m2)+" m1:"+Integer.toString(m1)+" m2-m1:"+Integer.toString(m2-m1));
        if(totalNumber<20){return false;}
        if((m1-m2)>1) {
            logger.log("l1309 true");
            newerMonth=true;
        }
        return newerMonth;
    }

    /**
     * Uses commit, so the key is gone when this returns; the put helpers use apply instead.
     */
    public void removePref(String pref_name){
        SharedPreferences.Editor editorPrefs=getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE).edit();
        try {
            editorPrefs.remove(pref_name);
            editorPrefs.commit();
        }catch(Exception e){Log.e("ResultsView l1755",e.getLocalizedMessage());}
    }
    /**
     * Missing extras make getExtras() throw, and a missing key gives null, which parseInt rejects;
     * both end with -1. "7" gives 7.
     */
    public static int parseIntExtra(Intent intent, String key) {
        String value="";
        try { value= intent.getExtras().getString(key);}
        catch(Exception e){ Log.e("ResultsView l1802",e.getLocalizedMessage());
        }
        int number=-1;
        try { number = Integer.parseInt(value);}
        catch(NumberFormatException e){
            Log.e("ResultsView l1808",e.getLocalizedMessage());
        }

        return number;
    }
    /**
     * Uses the text inside the first parentheses: "x(Amanita muscaria-alba) y" gives
     * "_amanita_muscaria_alba". It needs a "("; with one word there it gives "about.png".
     */
    String toImageName(String toParse) {
        String str="about.png";
        toParse=toParse.split("\\(")[1];
        toParse=toParse.split("\\)")[0];
        String[] st=toParse.split(" ");
        if (st.length > 1) {
            // Only the second word has "-" turned into "_", and only the first is lower-cased.
            // Words after the second are dropped, so "(A b c)" gives "_a_b".
            st[1]=st[1].replace("-", "_");
            str = "_" + st[0].toLowerCase() + "_" + st[1];
        }
        return str;
    }
    public void askPlayerName(){

        // With a stored player, the resume dialog sets currentPlayer at once, so the name prompt
        // below is skipped.
        if(getStringPrefSafe("current_player").length()>0)askResumePlayer();
        if(currentPlayer.length()<1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.AlertDialog);
            builder.setTitle(getString(R.string.quiz_start_message));
            final EditText input = new EditText(this);
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            builder.setView(input);
            // Set up the buttons
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {int oldQuizLevel=getIntPref("quiz_level"+previousPlayer);
                    currentPlayer = input.getText().toString();
                    if(currentPlayer.length()>0) {
                        // Names longer than 14 characters are cut to their first 13.
                        if(currentPlayer.length()>14)currentPlayer=currentPlayer.substring(0, 13);
                        putStringPref("current_player",currentPlayer);
                        // A different level needs a different question set, so questionList is
                        // dropped and the same question is relaunched to load it.
                        if(oldQuizLevel!=getIntPref("quiz_level"+currentPlayer)) {
                            questionList = null;
                            Intent intent = new Intent(getBaseContext(), ResultsView.class);
                            intent.putExtra("?", Integer.toString(questionIndex));
                            intent.putExtra("t", Integer.toString(quizLimit));
                            startActivity(intent);
                        }
                    }
                }
            });

            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            // Show the dialog
            builder.show();
        }
    }

    /*gets difficulty level label*/
    public String getDifficultyLabel() {
        String difficultyLabel;
        // Levels 0 to 3 map to their labels; any other stored value shows the beginner label.
        switch (getIntPref("quiz_level" + currentPlayer)) {
            case 0:
                difficultyLabel = getString(R.string.beginner);
                break;
            case 1:
                difficultyLabel = getString(R.string.advanced);
                break;
            case 2:
                difficultyLabel = getString(R.string.expert);
                break;
            case 3:
                difficultyLabel = getString(R.string.brain);
                break;
            default:
                difficultyLabel = getString(R.string.beginner);
                break;
        }

        return difficultyLabel;

    }

    /**
     * Finds a raw resource by name and reads it as text in the default charset, sized by
     * available(). Any failure, such as an unknown name, gives "".
     */
    public String readRawResource(String filenamePrefix){
        String fileData="";
        int resourceId;
        InputStream inputStream=null;
        byte[] buffer;
        String package_name=getPackageName();
        try {
            resourceId = getResources().getIdentifier(filenamePrefix, "raw", package_name);
            inputStream = getResources().openRawResource(resourceId);
            buffer = new byte[inputStream.available()];
            while (inputStream.read(buffer) != -1) ;
            inputStream.close();
            fileData=new String(buffer);
        } catch (Exception e) {
            Log.e("Fehler Inpustream", "" + e.toString());
            Log.e("ResultsView l1954",e.getLocalizedMessage());
            fileData="";}

        return fileData;
    }
    private void cancelSelectionTimer() {
        // Cancels and forgets the pending auto-confirm countdown, if there is one.
        if (zoomTimer != null) {
            zoomTimer.cancel();
            zoomTimer = null;
        }
    }
    /**
     * Builds the row for result i from itemNames and itemAccuracies. It returns null if any step
     * throws.
     */
    public ResultItem buildItem(int i){
        ResultItem ri=null;
        try{String name=itemNames.get(i);
            String accuracyText=itemAccuracies.get(i);
            float acc = Float.parseFloat(accuracyText);String percentage = accuracyText+"%";
            // Negative confidences mark rows without a score, as in label groups; they get an
            // empty bar and a blank percentage.
            if (acc < 0) {
                acc = 0;percentage = " ";}
            // Bar width grows with confidence: 80 at density 2 gives 80*1.2*2 = 192 px.
            int barWidth = (int) (acc *1.2* density);
            String[] sa=name.split("\\)");
            // The edibility text is what follows the first ")" of the name; without one, "giftig"
            // is assumed.
            poisonLabel = (sa.length>1)? sa[1] : "giftig";
            int markedIcon=(i== selectedPosition)?R.drawable.baseline_check_box_checked:R.drawable.check_box_outline;
            int edibleAt=poisonLabel.indexOf("essbar");
            int inedibleAt=poisonLabel.indexOf("ungen");
            String keptWarning;
            // Warnings go only on row 0, and only when its text has "essbar" but not "ungen" and
            // it has a score. Other rows were deadly or poisonous, or a confidence below 85, add
            // to the warning.
            if(i==0 && edibleAt>-1&&inedibleAt==-1&&acc>0){
                if(deadlyWarning){warningText+=getString(R.string.warning) +" "+getString(R.string.warning_deadly)+" ";}
                else if(poisonousWarning){warningText+=getString(R.string.warning) +" "+getString(R.string.warning_poisonous_result_list)+" ";}
                if(Float.parseFloat(accuracyText)<85.0) {
                    if(warningText.length()<2)warningText+=getString(R.string.warning) + " ";
                    warningText += getString(R.string.warning_low_acc);
                }
                keptWarning="";
            }else {keptWarning=warningText;warningText="";}

            ri = new ResultItem(getResources().getIdentifier(toImageName(name),
                    "drawable", getPackageName()),0,R.drawable.balken,
                    toPoisonIcon(poisonLabel),markedIcon,barWidth, resultRowHeight,
                    toHtmlDetails(formatLabel(name)),percentage,warningText,
                    placeholderImage, true, false,showDetails,false,showDetails
            );
            // For row 0 this empties warningText after use, so rebuilding the row on a later
            // check-box change starts from empty again.
            warningText=keptWarning;

        }catch(Exception e) {
            Log.e("ResultsView l1374",e.getLocalizedMessage());
        }
        return ri;
    }
    /**
     * Finds which result row matches the name the user chose for finding id. The record under key
     * id holds "label:confidence" fields from position 2, and the chosen name is under "c"+id. It
     * returns 0 when there is no record or no usable name, and -1 when no row matches.
     */
    public int findMatchIndex(int id){
        String record;int i=0;
        record=getStringPrefSafe(String.valueOf(id));
        if(record.length()>0) {
            // Twelve ";" are appended so fields 2 to 11 always exist even for short records.
            record += ";;;;;;;;;;;;";String[] fields=record.split(";");
            String str=getStringPrefSafe("c"+Integer.toString(id));
            String label;
            try{
                if(str.contains("error")||str.length()<=2)return i;
                label=formatLabel(str);
            }catch(Exception e){Log.e("ResultsView l1430",e.getLocalizedMessage());return i;}
            try{
                // Each field is reduced to its label by dropping the ":confidence" part.
                for(int k=0;k<10;k++){fields[k+2]=fields[k+2].split(":")[0];}
                for(i=0;i<10;i++){
                    if(fields[i+2].length()>2) {
                        // A field of more than 2 characters matches when it contains, or is
                        // contained in, either the raw chosen name or its formatted form.
                        if (fields[i + 2].contains(str) || str.contains(fields[i + 2]) ||
                                fields[i + 2].contains(label) || label.contains(fields[i + 2])) {
                            return i;
                        }
                    }
                }
                return -1;
            }catch(Exception e){Log.e("ResultsView l1430",e.getLocalizedMessage());return -1;}
        }

        return i;
    }
    String lookupLabels(String name, boolean cityMode) {
        // A leading non-letter is dropped and the first letter capitalised before searching.
        name = (!Character.isLetter(name.charAt(0))) ? name.substring(1) : name;
        name = capitalize(name);
        String[] splName = name.split("\\(");
        String str = "", search = "";
        // In city mode only the text before "(" is searched, with spaces removed; otherwise the
        // whole name is used.
        if (cityMode) search = splName[0].replace(" ", "");
        else search = name;
        boolean finished = false;
        String labels = "";
        try {
            labels = readAsset("labels.txt");
        } catch (Exception e) {
            Log.e("labels read error", "" + e.toString());
            Log.e("ResultsView l1852",e.getLocalizedMessage());
        }

        String line ;
        int lineStart = 0;
        int matchPos = 0,lineEnd=0,prevLineBreak=0;
        String sep="";
        while (!finished) {
            // Each pass looks for the next occurrence after the previous one.
            matchPos = labels.indexOf(search, matchPos + 1);
            lineEnd = labels.indexOf("\n", matchPos);
            prevLineBreak = labels.lastIndexOf("\n", matchPos);
            int parenPos = labels.indexOf("(", matchPos - 2);
            lineStart = (prevLineBreak + 1 == -1) ? 0 : prevLineBreak + 1;
            sep=(str.length()>1)?";":"";
            // An occurrence counts when a "(" appears no earlier than two characters before it and
            // the line has a newline after it. The whole line is then added, with ";" between
            // lines.
            if(matchPos-parenPos<3&&matchPos>-1&&lineEnd>-1){
                line = labels.substring(lineStart, lineEnd);
                str +=sep+ line;
            }
            if (matchPos < 0) {finished = true;}
        }

        return str;
    }

    public int[] parseDateParts(String tag) {
        // Returns year, month and day from the part after the first "_" of the tag before its
        // first ";". It returns zeros when the tag is empty or cannot be read.
        int lastTime[] = new int[3];
        if (tag.length() > 0) {
            tag += ";;;;;;;;;";
            String[] basicinfo = tag.split(";");
            tag = basicinfo[0];
            try {
                String[] tags = tag.split("_");
                String[] datebits = tags[1].split("-");
                lastTime[0] = Integer.valueOf(datebits[0]);
                lastTime[1] = Integer.valueOf(datebits[1]);
                lastTime[2] = Integer.valueOf(datebits[2]);
            } catch (Exception e) {
                Log.e("ResultsView l1450",e.getLocalizedMessage());
            }
        }
        return lastTime;
    }
    /**
     * Looks up a string resource named after the text before "(" with spaces removed, and returns
     * "Name (localized)". If the lookup fails, the spaces are kept and the result ends in " ()",
     * which callers strip.
     */
    public String localizeName(String itemName){String localized="";
        String workName="";
        try {
            String[]sa= itemName.split("\\(");
            workName=sa[0];
            localized=getString(getResources().getIdentifier(workName.replace(" ",""), "string", getPackageName()));
            workName=workName.replace(" ","");
        }
        catch (Exception e){
            Log.e("ResultsView l1647",e.getLocalizedMessage());
        }
        return workName+" ("+localized+")";
    }
    /**
     * Localises each ";"-separated name and joins them with ", ".
     */
    public String localizeNames(String itemNames) {
        String str ="";
        String[] strparts=itemNames.split(";");
        for (int i = 0; i < strparts.length; i++) {
            str = str + localizeName(strparts[i]);
            if (i < strparts.length - 1) {

                str += ", ";
            }
        }

        return str;
    }

    /**
     * Acts only on the review screen (viewMode 6). Every row tap also lands here after the
     * mode-specific handling.
     */
    public void onQuizAnswer(int link){
        try {
            if(viewMode ==6&&showingWrongAnswer) {
                // A tap on an answer row opens its details; any other index moves on to the next
                // question or the final screen. Both respect quizLimit.
                if(link<currentAnswers.length){
                    if(quizLimit>0&&questionIndex +1>quizLimit){
                        showQuizEndDialog();
                    }else{
                        Intent intent=new Intent(getBaseContext(), ResultDetails.class);
                        intent.putExtra("pp", Integer.toString(0));
                        String str=currentAnswers[link];
                        str = formatAnswerName(str);
                        // Names without parentheses are wrapped as "(name)" with inner spaces
                        // trimmed, so ResultDetails gets the "(species) edibility" form. The
                        // edibility comes from labels.txt.
                        intent.putExtra("r0",(!str.contains("("))?("("+str+")").replace("( ","(").replace(" )",")")+" "+ extractLabel(currentAnswers[link]):str+" "+
                                extractLabel(currentAnswers[link]));
                        // -1 as confidence tells ResultDetails that no score exists for this
                        // entry.
                        intent.putExtra("c0", -1);
                        startActivity(intent);
                    }


                }else {
                    if(quizLimit>0&& questionIndex+1>quizLimit){
                        showQuizEndDialog();
                    }else{
                        if (questionIndex + 1 < questionCount) {
                            showingWrongAnswer=false;
                            correctAnswerIndex=-1;
                            Intent intent = new Intent(getBaseContext(), ResultsView.class);
                            intent.putExtra("?", Integer.toString(questionIndex + 1));
                            intent.putExtra("t", Integer.toString(quizLimit));
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        } else {
                            openQuizFinal();
                        }
                    }
                }}}catch(Exception e){
            Log.e("ResultsView l1080",e.getLocalizedMessage());
        }
    }
    public void openDetails(int i){
        // Passes every result as r<n>/c<n> extras together with the tapped position "pp".
        Intent intent=new Intent(getBaseContext(), ResultDetails.class);
        intent.putExtra("pp", Integer.toString(i));
        if (itemNames != null) {
            for (int n = 0; n < itemNames.size(); n++) {
                intent.putExtra("r" + Integer.toString(n), itemNames.get(n));
                intent.putExtra("c" + Integer.toString(n), itemAccuracies.get(n));

            }
        }
        startActivity(intent);
    }
    public void openGroup(int i){
        // Opens a folder screen listing the sorted members of the tapped group, as "#" plus q<n>
        // extras.
        Intent intent=new Intent(getBaseContext(), ResultsView.class);
        freshStart=false;
        String str=itemValues.get(i);
        String strVals[]=str.split(";");
        Arrays.sort(strVals);
        intent.putExtra("#", Integer.toString(strVals.length));
        // The new screen must not show the current photo, so the shared bitmap is cleared.
        SplashActivity.splashBitmap =null;
        Log.d("ResultsView GoForObereEbene l2261", "lastImage nulled");
        for (int n=0;n<strVals.length;n++) {
            intent.putExtra("q" + Integer.toString(n), strVals[n]);
        }
        startActivity(intent);
    }
    public void openLabelGroup(int i){
        // Opens a secondary result screen ("y") listing the labels.txt lines for the tapped folder
        // entry, sorted.
        Intent intent=new Intent(getBaseContext(), ResultsView.class);
        String str=lookupLabels(itemValues.get(i),true);
        freshStart=false;
        String strVals[]=str.split(";");
        Arrays.sort(strVals);
        intent.putExtra("y", Integer.toString(strVals.length));
        for (int n=0;n<strVals.length;n++) {
            intent.putExtra("r"+Integer.toString(n), strVals[n]);
            // "-1" keeps these rows past the confidence filter and shows them without a
            // percentage.
            intent.putExtra("c"+Integer.toString(n), "-1");
        }
        startActivity(intent);
    }
    public String readAsset(String filename){
        // Reads the whole asset in one read of available() bytes; on failure it returns "".
        byte[] buffer;
        String fileData="";
        try {
            InputStream inputStream = this.getAssets().open(filename);
            buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
            fileData = new String(buffer);
        }catch(Exception e){Log.e("ResultsView l1891",e.getLocalizedMessage());}
        return fileData;
    }



    public boolean hasEnoughMemory(double minPercent) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        // The free share of memory is rounded to a whole percent, so 150 of 4000 units gives 3.75,
        // rounded to 4, which passes a 1.0 minimum.
        double percentageAvail = mi.availMem * 100.0 / mi.totalMem;
        float f=(float) Math.round(percentageAvail);
        return f>minPercent;
    }
    public void deleteFinding(String tagToDelete){
        // Contacts the server only on a fast connection while logged in; otherwise nothing is
        // queued for later deletion.
        if(hasFastConnection() && getBoolPrefSafe("is_logged_in")) {
            ParseQuery<ParseObject> query = ParseQuery.getQuery("Findings");
            // DeleteFindingCallback reaches markFindingDeleted through onDeleteFindingResult.
            query.getInBackground(tagToDelete, new DeleteFindingCallback(this, tagToDelete));
        }

    }
    public void setupViews(){
        Intent intent=getIntent();
        currencyCode=getStringPref("currency");
        density = getResources().getDisplayMetrics().density;
        // " " is used when "!" is missing, so the later contains("findings") checks never meet
        // null.
        sourceTag=" ";
        try{
            sourceTag = intent.getExtras().getString("!");
            questionIndex=-1;
        }catch(Exception e){
            Log.e("ResultsView l153",e.getLocalizedMessage());
            sourceTag=" ";
        }if(sourceTag==null)sourceTag=" ";
        // "?" is the question number and "t" the question cap; both are -1 when absent.
        questionIndex = parseIntExtra(intent, "?");
        quizLimit = parseIntExtra(intent, "t");
        int itemcount=0;
        try {if((intent.getExtras().getString("from_findinglist")).contains("yes"))
            fromFindingList =true;}
        catch (Exception e){fromFindingList =false;
            Log.e("ResultsView l172",e.getLocalizedMessage());}
        // Only a month view of findings carries "time_interval" ("year;month"); otherwise it stays
        // "".
        try {
            if (intent.getExtras().getString("time_interval").length() > 0) {
                timeInterval = intent.getExtras().getString("time_interval");
            }
        }catch(Exception e){timeInterval ="";
            Log.e("ResultsView l180",e.getLocalizedMessage());
        }
        // Opening question 0 outside review starts a new score. A right-answer index of 0 is reset
        // as well, so a new one is drawn.
        if(questionIndex==0&&!showingWrongAnswer){
            correctCount=0;
            questionCount=0;
            if(correctAnswerIndex<1)correctAnswerIndex=-1;
        }
        // A result list with more than 8 entries, and no evaluation or folders, counts as a fresh
        // start for back handling.
        if(evaluationCount<1&&folderCount<0&&resultCount>8)freshStart=true;
        // Any count extra present (0 or more) means this is not a quiz, whatever "?" said.
        if(evaluationCount>-1||folderCount>-1||resultCount>-1||secondaryCount>-1)questionIndex=-1;
        // Layout choice: quiz layout for questions, the results layout for plain classifier
        // results, and the list layout with a search button for the rest.
        if(questionIndex>-1){
            // A locked quiz shows the purchase dialog first; the screen is still built behind it
            // with a one-question cap.
            if(AdHelper.isUnlocked()==false){
                showQuizEntryDialog();
                answerLog="";
            } else if(questionIndex==0) {
                // The start time is taken only on the first question, so it covers the whole quiz.
                quizStartTime = System.currentTimeMillis();
                try {
                    if(currentPlayer.length()<1){
                        currentPlayer="";
                        askPlayerName();
                    }
                }catch(Exception e){Log.e("ResultsView l207",e.getLocalizedMessage());
                    currentPlayer="";askPlayerName();
                }

            }
            setContentView(R.layout.activity_results_view2);
            headlineText = findViewById(R.id.quiz_headline);
            copyrightText= findViewById(R.id.quiz_copyright);
            datetimeCard= findViewById(R.id.datetime);datetimeCard.setVisibility(View.GONE);
            correctText = findViewById(R.id.question_correct_text);
            incorrectText = findViewById(R.id.question_incorrect_text);
            levelText= findViewById(R.id.level);
        }else if(evaluationCount<1&&folderCount<0&&!sourceTag.contains("findings")) {
            setContentView(R.layout.activity_results_view3);
            headlineText = findViewById(R.id.quiz_headline);
            copyrightText= findViewById(R.id.quiz_copyright);
            datetimeCard= findViewById(R.id.datetime);
        }else{
            setContentView(R.layout.activity_results_view);
            searchButton = findViewById(R.id.search_button);
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    freshStart=false;
                    // In the findings list, the search filters the loaded findings by the
                    // lower-cased query; elsewhere it opens the Search screen.
                    if(sourceTag.contains("findings")&&LandingPage.localFindings!=null)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ResultsView.this);
                        builder.setTitle(getString(R.string.search_title));
                        builder.setMessage(getString(R.string.search_findinglist));
                        final EditText input = new EditText(ResultsView.this);
                        builder.setView(input);
                        builder.setPositiveButton(getString(R.string.start_search), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String findingSearchString = input.getText().toString();
                                loadFindings(findingSearchString.toLowerCase(), true);
                            }
                        });
                        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        // Show the dialog
                        builder.create().show();

                    }else startActivity(new Intent(ResultsView.this, Search.class));
                }});
        }
        layoutManager = new LinearLayoutManager(this);
        resultImage = findViewById(R.id.results_image);
        imageLayout = findViewById(R.id.result_rellayout);
        packageName = getPackageName();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;
        // With large fonts, fewer and taller rows fit. A screen height of 2400 gives (2400-330)/5
        // = 414, or 530 with large fonts.
        if(getBoolPrefSafe("large_fonts"))rowHeight=(int)((screenHeight-330)/3.9);
        else rowHeight =(screenHeight-330)/5;
        // Starting values: a 2400 px height gives result rows of 480, and a 1080 px width gives an
        // image size of (1080/30)*25 = 900.
        resultRowHeight =(screenHeight-960)/3;
        imageSize =(screenWidth/30)*25;
        setupHomeButton();
        placeholderImage = getResources().getDrawable(R.drawable._agaricus_arvensis);



        // The findings list is built only when LandingPage has loaded findings.
        if(sourceTag.contains("findings")){
            if(LandingPage.localFindings !=null)loadFindings("", false);
        }
        if(resultCount>0||secondaryCount>0){

            if(secondaryCount>0)showDetails=false;
            headlineText.setVisibility(View.GONE);copyrightText.setVisibility(View.GONE);
            // The longer of the two result counts decides how many r/c extras are read.
            itemcount=(resultCount<secondaryCount)?secondaryCount:resultCount;
            deadlyWarning =poisonousWarning =deadlyFirst =poisonousFirst=false;
            try {
                for (int k = 0; k < itemcount; k++) {

                    // Comma decimals are made parseable, so "85,5" becomes "85.5".
                    String itemAccuracy = intent.getExtras().getString("c" + Integer.toString(k));itemAccuracy=itemAccuracy.replace(",",".");
                    // Rows are kept above the classifier's minimum confidence, or when the
                    // confidence is negative (label-group rows).
                    if (Float.parseFloat(itemAccuracy) > CameraActivity.minConfidence||Float.parseFloat(itemAccuracy) <0) {
                        String itemName = intent.getExtras().getString("r" + Integer.toString(k));
                        itemNames.add(itemName);
                        itemAccuracies.add(itemAccuracy);
                        String [] sa=itemName.split("\\)");
                        poisonLabel=(sa.length>1)?sa[1]:"";
                        // Edibility flags are set from the text after ")". The first row sets its
                        // own flag as well, so its warning can be suppressed later.
                        if(poisonLabel.indexOf("dlich gift")>-1){
                            deadlyWarning =true;
                            if(k==0)deadlyFirst =true;
                        }else if(poisonLabel.indexOf("giftig")>-1){
                            poisonousWarning =true;
                            if(k==0)poisonousFirst =true;
                        }
                    }
                }
                // With no row left, the screen returns to LandingPage.
                if(itemNames.size()==0) {
                    Intent in= new Intent(getBaseContext(),LandingPage.class);
                    in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(in);
                }
            }catch(Exception e){Log.e("ResultsView l447",e.getLocalizedMessage()); Intent in= new Intent(getBaseContext(),LandingPage.class);
                in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(in);}
            try
            {
                int listLength=3;
                float aspectRatio=(float)screenHeight/screenWidth;
                // Screens taller than 1.8 times their width show four rows; lists of fewer than 3
                // results use two.
                if(aspectRatio>1.8) {resultRowHeight = resultRowHeight * 100/98;listLength=4;}
                if(itemNames != null)
                {if(itemNames.size()<3)listLength=2;}
                if(CameraActivity.scanOrientation!=0) {
                    float rotationDegrees = CameraActivity.rotationToDegrees(CameraActivity.scanOrientation);
                    resultImage.setRotation(rotationDegrees);
                }
                // The photo area is shown only with the "switch2" preference and a photo present.
                if(getBoolPrefSafe("switch2")&&SplashActivity.splashBitmap!=null){
                    shareButton = findViewById(R.id.share_button);
                    shareButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            try {
                                shareImage(SplashActivity.splashBitmap);
                            }catch(Exception e){Log.e("ResultsView l396",e.getLocalizedMessage());}
                        }
                    });

                    // Until an area is cropped, the whole photo counts as the crop.
                    croppedImage=SplashActivity.splashBitmap;
                    zoomImage= findViewById(R.id.zoom);
                    resultImage.setImageBitmap(SplashActivity.splashBitmap);
                    // Example with an image size of 900: the frame becomes 900*1200/1372 = 787
                    // high and 900*400/343 = 1049 wide.
                    imageLayout.getLayoutParams().height = (imageSize*1200)/1372;
                    imageLayout.getLayoutParams().width = (imageSize*400)/343;

                    // Taller aspect ratios get more room: 2400×1080 gives (222-178)*40/10 = 176.
                    int imageOffset =(((screenHeight*100)/screenWidth)-178)*40/10;

                    // The status bar is estimated as a quarter of the vertical dpi, e.g. 400 dpi
                    // gives 100.
                    int statusBarHeight = (int) metrics.ydpi* 25/100;
                    // Rows share what the photo leaves: (2400-787-100+176)/4 = 422 with the
                    // numbers above.
                    resultRowHeight=  (screenHeight-imageLayout.getLayoutParams().height-statusBarHeight+imageOffset)/listLength;
                    magnifyButton = findViewById(R.id.magnify_button);
                    magnifyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The magnify button switches area selection on and off and swaps its
                            // icon to show the state.
                            magnifying=!magnifying;
                            if(magnifying){
                                enableSelection();
                                zoomImage.setImageDrawable(ContextCompat.getDrawable(zoomImage.getContext(), R.drawable.zoom_in_off));
                                Toast.makeText(getApplicationContext(), getString(R.string.please_select_area), Toast.LENGTH_LONG).show();
                            }else{
                                clearTouchListener();
                                zoomImage.setImageDrawable(ContextCompat.getDrawable(zoomImage.getContext(), R.drawable.baseline_zoom_in_24));
                            }

                        }
                    });
                    postButton = findViewById(R.id.post_forum_button);
                    // Posting to the forum needs a login; otherwise the button is hidden.
                    if(getBoolPref("is_logged_in")) {
                        postButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Intent intent=new Intent(getBaseContext(), ForumActivity.class);
                                intent.putExtra("Post", "1");
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                        });
                    }else{
                        postButton.setVisibility(View.GONE);
                    }
                }
                else{
                    if(itemNames != null) {
                        shareButton = findViewById(R.id.share_button);
                        shareButton.setVisibility(View.GONE);
                        // Without a photo there are 3 to 5 rows (3 to 4 with large fonts). A
                        // 2400×1080 screen with five rows gives (2400-216+54+65)/5 = 460.
                        int maxResults=getBoolPrefSafe("large_fonts")?Math.min(4,itemNames.size()):Math.min(5,itemNames.size());
                        maxResults=Math.max(3,maxResults);
                        imageLayout.getLayoutParams().height = 0;
                        imageLayout.getLayoutParams().width = 0;
                        resultRowHeight = (screenHeight - screenWidth*480/screenHeight +screenHeight/44+ 65) / maxResults;
                    }
                }}
            catch (Exception e) {Log.e("Image read error", "" + e.toString());
                Log.e("ResultsView l421",e.getLocalizedMessage());
            }
            // If the top result is itself deadly or poisonous, no extra warning is added to it.
            try{if(deadlyFirst) deadlyWarning =poisonousWarning=false;
                if(poisonousFirst) deadlyWarning =poisonousWarning=false;

                if(itemNames != null) {
                    for(int k=0;k<itemNames.size();k++) {
                        items.add(buildItem(k));
                    }
                }
                if(secondaryCount>0){viewMode =4;}
                else viewMode =1;
            }
            catch(Exception e){Log.e("ResultsView l633",e.getLocalizedMessage());}
        }
        // Evaluation mode: c<k> holds each group name and g<k> its ";"-joined members. Empty " ()"
        // parts left by failed lookups are removed from the text.
        if (evaluationCount > 0) {
            setHomeClickListener();
            itemGroups.clear();itemValues.clear();
            for (int k = 0; k < evaluationCount; k++) {
                itemGroups.add(intent.getExtras().getString("c" + Integer.toString(k)));
                itemValues.add(intent.getExtras().getString("g" + Integer.toString(k)));
            }
            items.clear();
            for (int k = 0; k < evaluationCount; k++) {
                String title= localizeName(itemGroups.get(k));
                String details=localizeNames(itemValues.get(k)).replace(" ,",",").replace(" ,",",").replace("  "," ").replace(" ()","");
                items.add(new ResultItem(getResources().getIdentifier(toDrawableName(itemValues.get(k)),
                        "drawable", getPackageName()),-1,0,-1,-1,0, rowHeight,
                        title.replace(" ()",""), details, "", placeholderImage, true,false,false, false,false));
            }
            viewMode =2;
        }
        // Folder mode: each q<k> extra is both the title source and the value later passed to
        // openLabelGroup.
        if (folderCount > 0) {
            setHomeClickListener();
            itemGroups.clear();itemValues.clear();
            items.clear();
            for (int k = 0; k < folderCount; k++) {
                String title= localizeNames(intent.getExtras().getString("q" + Integer.toString(k)));
                itemValues.add(intent.getExtras().getString("q" + Integer.toString(k)));
                itemGroups.add(intent.getExtras().getString("q" + Integer.toString(k)));
                if(itemValues!=null) {
                    items.add(new ResultItem(getResources().getIdentifier(toDrawableName(itemValues.get(itemValues.size()-1)),
                            "drawable", getPackageName()), -1, 0, -1,-1,0, rowHeight, title.replace(" ()", ""), " ", "",
                            placeholderImage, true, false, false,false,false));
                }
            }
            viewMode =3;
        }

        // Builds a question screen. It needs questionList, currentPlayer's level and
        // correctAnswerIndex from the previous instance.
        if(!showingWrongAnswer&&questionIndex >-1) {
            boolean questionsLoaded=true;
            try {
                // A null questionList throws here, and the catch loads the set instead. Both paths
                // read the "leicht" resource, filter it by level, shuffle it and cap the count at
                // 10. A kept list is only recounted, so its order lasts through the whole quiz.
                if(questionList.length<1){
                    String questionData=readRawResource("leicht");
                    questionList=filterByLevel(getIntPref("quiz_level"+currentPlayer),questionData.split("\\r?\\n"));
                    shuffle(questionList);
                    questionCount=defaultQuestionCount;
                    if(questionList.length<questionCount)questionCount=questionList.length;
                }else{questionCount=defaultQuestionCount;
                    if(questionList.length<questionCount)questionCount=questionList.length;
                } }
            catch(Exception e){
                try{ String questionData=readRawResource("leicht");
                    questionList=filterByLevel(getIntPref("quiz_level"+currentPlayer),questionData.split("\\r?\\n"));
                    shuffle(questionList);
                    questionCount=defaultQuestionCount;
                    if(questionList.length<questionCount)questionCount=questionList.length;
                    Log.e("ResultsView l497",e.getLocalizedMessage());
                } catch (Exception e1) {
                    Log.e("Image read error", ""+ e1.toString());
                    Log.e("ResultsView l525",e1.getLocalizedMessage());
                    questionsLoaded=false;
                }
            }
            if(questionsLoaded) try {

                if (questionIndex < questionList.length){
                    items.clear();
                    currentAnswers = questionList[questionIndex].split(";");
                    Random random = new Random();
                    random.setSeed(System.currentTimeMillis());
                    // A new right answer is drawn only when the index is -1; with 4 answers it is
                    // one of 0 to 3.
                    if(correctAnswerIndex<0)correctAnswerIndex =random.nextInt(currentAnswers.length);
                    if(currentAnswers[correctAnswerIndex]!=null)
                        answerLog+=currentAnswers[correctAnswerIndex]+";";
                    // The question photo is the drawable named after the right answer.
                    resultImage.setImageResource(getResources().getIdentifier(toResourceName(currentAnswers[correctAnswerIndex]),
                            "drawable", getPackageName()));

                    for (int j = 0; j < currentAnswers.length; j++) {
                        if(currentAnswers[j]!=null)
                            answerLog+=currentAnswers[j]+";";
                        ResultItem item=new ResultItem(-1,0,-1,-1,-1,-1,0,
                                formatAnswerName(currentAnswers[j]),"",
                                "",placeholderImage,
                                false, false,
                                false,false,false);

                        items.add(j,item);
                    }shareButton = findViewById(R.id.share_button);shareButton.setVisibility(View.GONE);

                    // The heading reads like "Question 3/10" from the zero-based index.
                    headlineText.setText(getString(R.string.question)+ Integer.toString(questionIndex+1)+"/"+
                            Integer.toString(questionCount)+": "+ getString(R.string.mushroom_name_q));
                    copyrightText.setText(readImageCredit(toResourceName(currentAnswers[correctAnswerIndex])));
                    datetimeCard.setVisibility(View.GONE);
                    nextButton = findViewById(R.id.quiz_next);
                    nextButton.setVisibility(View.GONE);
                    // Wrong answers so far are the questions already passed minus the right ones,
                    // e.g. index 4 with 3 right gives 1.
                    incorrectText.setText(getString(R.string.incorrect)+": "+ Integer.toString(questionIndex-correctCount));
                    correctText.setText(getString(R.string.correct) + ": " + Integer.toString(correctCount)) ;
                    levelText.setText(getString(R.string.difficulty_level)+" "+ getDifficultyLabel());
                }
            } catch (Exception e) {Log.e("Image read error", ""+ e.toString());
                Log.e("ResultsView l525",e.getLocalizedMessage()); }
            viewMode =5;
        }
        // Review screen for the missed question: half-size photo, the chosen row marked bad and
        // the right row marked good. The right mark wins if both are the same row.
        if(showingWrongAnswer&&questionIndex >-1){
            try{
                questionCount=defaultQuestionCount;
                if(questionList.length<questionCount)questionCount=questionList.length;
                if (questionIndex < questionList.length) {
                    currentAnswers = questionList[questionIndex].split(";");
                    resultImage.setImageResource(getResources().getIdentifier(toResourceName(currentAnswers[correctAnswerIndex]),
                            "drawable", getPackageName()));
                    resultImage.getLayoutParams().height=imageSize*50/100;
                    resultImage.getLayoutParams().width = imageSize*50/100;
                    for (int j = 0; j < currentAnswers.length; j++) {
                        int markedIcon=-1;
                        boolean showMark=false;
                        if(lastChosenIndex==j){
                            markedIcon=R.drawable.bad;
                            showMark=true;
                        }
                        if (j == correctAnswerIndex) {showMark=true;
                            markedIcon = R.drawable.good;
                        }
                        // The edibility icon comes from the labels.txt entry of each answer,
                        // defaulting to "giftig".
                        String labelLines = lookupLabels(currentAnswers[j], false);
                        String[] sa = labelLines.split("\\) ");
                        sa=(sa.length>1)? sa : new String[]{"","giftig"};
                        String icon = sa[1];
                        ResultItem item=new ResultItem(getResources().getIdentifier(toResourceName(currentAnswers[j]),
                                "drawable", getPackageName()),0,-1,toPoisonIcon(icon),markedIcon,-1, rowHeight*75/100,
                                formatAnswerName(currentAnswers[j]),"", "", placeholderImage,
                                true, false,false,false,showMark);
                        items.add(j,item);
                    }
                    shareButton = findViewById(R.id.share_button);
                    shareButton.setVisibility(View.GONE);
                    headlineText.setText(getString(R.string.question) +Integer.toString(questionIndex+1) +" / " +
                            Integer.toString(questionCount)+": "+getString(R.string.incorrect_answer));
                    copyrightText.setText(readImageCredit(toResourceName(currentAnswers[correctAnswerIndex])));
                    datetimeCard.setVisibility(View.GONE);
                    nextButton = findViewById(R.id.quiz_next);
                    // "Next" leaves review and opens the following question with a new right
                    // answer.
                    nextButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showingWrongAnswer =false;
                            correctAnswerIndex=-1;
                            Intent in=new Intent(getBaseContext(), ResultsView.class);
                            in.putExtra("?", Integer.toString(questionIndex+1));
                            in.putExtra("t", Integer.toString(quizLimit));
                            in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(in);
                        }
                    });
                    // The current miss is not yet counted in questionIndex, hence +1.
                    incorrectText.setText(getString(R.string.incorrect)+": "+ Integer.toString(questionIndex-correctCount+1));
                    correctText.setText(getString(R.string.correct) + ": " + Integer.toString(correctCount));
                    levelText.setText(getString(R.string.difficulty_level)+" "+ getDifficultyLabel());
                }} catch (Exception e) {Log.e("Image read error ResultsView l594", ""+ e.toString());}
            viewMode =6;
        }
        datetimeField=findViewById(R.id.datetimefield);
        if(CameraActivity.timestamp !=null) {
            try {
                datetimeField.setText(CameraActivity.timestamp);
            } catch (Exception e) {
                Log.e("ResultsView l603",e.getLocalizedMessage());
            }
        }
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        rootLayout=findViewById(R.id.viewres);
        viewHeight=rootLayout.getHeight();
        try {
            adapter = new ResultAdapter(items);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
            // The cache holds as many rows as the largest list this screen can show.
            recyclerView.setItemViewCacheSize(Math.max(itemcount,Math.max(folderCount,evaluationCount)));
        } catch (Exception e) {Log.e("ResultsView l617",e.getLocalizedMessage());}
        lastSource=sourceTag;
        // setupAdapter must follow the adapter's creation; loadFindings swaps the adapter later
        // and calls it again.
        setupAdapter();
    }

    /**
     * Ends the quiz: "r" carries the right answers, and "g" the cap when there is one, otherwise
     * the question count.
     */
    public void openQuizFinal(){
        Intent intent=new Intent(getBaseContext(),QuizFinal.class);
        questionList=null;
        intent.putExtra("r", Integer.toString(correctCount));
        try{
            if(quizLimit>0)intent.putExtra("g",Integer.toString(quizLimit));
            else
                intent.putExtra("g",Integer.toString(questionCount));
        }catch(Exception e){intent.putExtra("g", Integer.toString(questionCount));
            Log.e("ResultsView l1306",e.getLocalizedMessage());
        }intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
    /**
     * Lower-cases, turns spaces into "_" and puts "_" in front of names starting with a letter,
     * e.g. "Amanita muscaria" gives "_amanita_muscaria". The name must not be empty.
     */
    public String toResourceName(String resourceName) {
        resourceName= resourceName.toLowerCase().replace(" ", "_");
        resourceName= (!Character.isLetter(resourceName.charAt(0))) ? resourceName : "_"  +resourceName;
        return resourceName;
    }

    /**
     * Picks one of six praise strings and adds "!".
     */
    String randomPraise () {
        String[] strs={getString(R.string.correct),getString(R.string.very_good),
                getString(R.string.excellent),getString(R.string.keep_it_up),
                getString(R.string.great),getString(R.string.right),};
        Random random=new Random();
        random.setSeed(System.currentTimeMillis());return strs[random.nextInt(6)]+"!";
    }
    public String[] filterByLevel(int quizLevel,String[] questionList){
        float lowF=0.3f;float highF=1.0f;
        switch (quizLevel){
            case 0:{break;}
            case 1:{lowF=0.19f;highF=0.3f;break;}
            case 2:{lowF=-0.3f;highF=0.193f;break;}
            case 3:{lowF=-0.4f;highF=-0.31f;break;}
            default:{lowF=-1.0f;break;}
        }
        String strReturn="";
        for(int i=0;i<questionList.length;i++) {
            float key1=Float.valueOf(questionList[i].split(";")[0]);
            if(key1>=lowF&&key1<=highF){
                int n=questionList[i].indexOf(";");
                if(n>-1) {
                    strReturn+=questionList[i].substring(n+1);
                    if(i<questionList.length-1)strReturn+="\u00a7";
                }
            }

        }
        return strReturn.split("\u00a7");
    }
    /**
     * Wires the row callbacks. Each callback checks viewMode, so one listener serves every mode of
     * this screen.
     */
    public void setupAdapter() {
        adapter.setItemListener(new ResultAdapter.ItemListener () {
            @Override
            public void onDeleteClick(int i) {
                String tag = lastSource;
                if (viewMode == 0) {
                    try {
                        // The object id must be read before its preference is removed below.
                        int key = itemIds.get(i);
                        String idResult = getStringPref("oid"+Integer.toString(key));
                        // The finding's record, orientation, object id and chosen name are removed
                        // from preferences.
                        if (key > -1) {
                            removePref(Integer.toString(key));
                            removePref("\u00b0"+Integer.toString(key));
                            removePref ("oid"+Integer.toString(key));
                            removePref ("c"+Integer.toString(key));
                        }
                        itemNames.remove(i);
                        Toast.makeText(ResultsView.this, getString(R.string.item_removed), Toast.LENGTH_LONG).show();
                        items.remove(i);
                        adapter.notifyDataSetChanged();
                        // The finding leaves the lists the findings are built from; the rows
                        // behind it in localFindings move up by one.
                        int index = Integer.valueOf(itemAccuracies.remove(i));itemIds.remove(i);itemGroups.remove(i);
                        // Copies of the finding in cloudFindings with the same object id are
                        // removed too. Deleting index 5 turns a stored 7 into 6.
                        ParseRecord removed = LandingPage.localFindings.remove(index);
                        LandingPage.cloudFindings.removeIf(c -> c.objectId.equals(removed.objectId));
                        for (int r = 0; r < itemAccuracies.size(); r++) {
                            int rowIndex = Integer.valueOf(itemAccuracies.get(r));
                            if (rowIndex > index) itemAccuracies.set(r, Integer.toString(rowIndex - 1));
                        }
                        deleteFinding(idResult);
                        LandingPage.loadedUser = "";
                    } catch (Exception e) {
                        Log.e("Some ", "exceptions" + e);
                        Log.e("ResultsView l972",e.getLocalizedMessage());
                    }
                }
                if (viewMode ==1||viewMode ==4) {

                    try{
                        itemNames.remove(i);itemAccuracies.remove(i);
                        // When the results came from the findings source, the "enr" counter goes
                        // down by one.
                        if (tag.contains("findings")) {
                            int key=getIntPrefSafe("enr");
                            putIntPref("enr",key-1);
                        }
                        items.remove(i);
                        adapter.notifyDataSetChanged();
                        removePref(String.valueOf(itemIds.get(i)));
                    }catch(Exception e){
                        Log.e("Some ", "exceptions" + e);
                        Log.e("ResultsView l987",e.getLocalizedMessage());
                    }
                }
            }

            @Override
            public void onItemClick(int i) {
                try {
                    // Folder rows carry "year;month" and open a month view of findings.
                    if (viewMode == 0&&itemGroups.get(i).contains(";")) {
                        Intent intent=new Intent(getBaseContext(), ResultsView.class);
                        intent.putExtra("!", "findings");
                        intent.putExtra("time_interval", itemGroups.get(i));
                        startActivity(intent);
                    }
                }catch(Exception e){
                    Log.e("ResultsView l635",e.getLocalizedMessage());
                }

                try {
                    // Result rows open details only when no group lists exist, which is true in
                    // result modes.
                    if (itemGroups != null && itemValues != null && (viewMode == 1||viewMode ==4) && itemValues.size() < 1 && itemGroups.size() < 1) {
                        openDetails(i);
                    }
                }catch(Exception e){
                    Log.e("ResultsView l643",e.getLocalizedMessage());
                }

                try{
                    if(itemGroups != null&&itemValues!= null&&viewMode == 2&&itemValues.size() > 1&& itemGroups.size() > 1){
                        openGroup(i);
                    }
                }catch(Exception e){
                    Log.e("ResultsView l652",e.getLocalizedMessage());
                }

                try {
                    if (viewMode ==3) {
                        openLabelGroup(i);
                    }
                }catch(Exception e){
                    Log.e("ResultsView l660",e.getLocalizedMessage());
                }

                try{

                    // Answer handling: the choice is logged, and a right answer advances to the
                    // next question or the final screen. A wrong one relaunches the same question
                    // with showingWrongAnswer set, which shows the review screen.
                    if (viewMode ==5&&!showingWrongAnswer) {
                        if (quizLimit>0&&questionIndex +1>quizLimit){ showQuizEndDialog();}
                        answerLog+=Integer.toString(questionIndex)+";"+Integer.toString(correctAnswerIndex)+";"+
                                Integer.toString(i)+"\n";
                        lastChosenIndex=i;
                        if (i == correctAnswerIndex) {
                            correctCount++;
                            Toast.makeText(ResultsView.this, randomPraise(), Toast.LENGTH_SHORT).show();
                            showingWrongAnswer =false;
                            if (questionIndex + 1 >= questionCount) {
                                openQuizFinal();
                            } else {
                                if (quizLimit>0&&questionIndex +1>quizLimit){ showQuizEndDialog();
                                }else {
                                    showingWrongAnswer =false;
                                    freshStart=true;
                                    Intent intent = new Intent(getBaseContext(), ResultsView.class);
                                    intent.putExtra("?", Integer.toString(questionIndex + 1));
                                    intent.putExtra("t", Integer.toString(quizLimit));
                                    correctAnswerIndex=-1;
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                }
                            }
                        } else {
                            if (questionIndex + 1 >= questionCount) {
                                openQuizFinal();
                            } else {
                                if (quizLimit>0&&questionIndex +1>quizLimit){ showQuizEndDialog();
                                }else {
                                    showingWrongAnswer =true;
                                    Intent intent = new Intent(getBaseContext(), ResultsView.class);
                                    intent.putExtra("?", Integer.toString(questionIndex));
                                    intent.putExtra("p", Integer.toString(i));
                                    intent.putExtra("q", Integer.toString(correctAnswerIndex));
                                    intent.putExtra("t", Integer.toString(quizLimit));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    // Returns so onQuizAnswer does not also act on this tap.
                                    return;
                                }

                            }
                        }
                    }
                }catch(Exception e){
                    Log.e("ResultsView l721",e.getLocalizedMessage());
                }

                try {
                    if (viewMode ==5&&showingWrongAnswer) {
                        lastChosenIndex=i;
                        if(i==correctAnswerIndex){
                            correctCount++;
                            Toast.makeText(ResultsView.this, randomPraise(), Toast.LENGTH_LONG).show();
                            showingWrongAnswer =false;
                            correctAnswerIndex=-1;
                        }
                        if (quizLimit>0&&questionIndex +1>quizLimit){ showQuizEndDialog();
                        }else if(questionIndex+1 < questionCount) {
                            showingWrongAnswer =true;
                            Intent intent = new Intent(getBaseContext(), ResultsView.class);
                            intent.putExtra("?", Integer.toString(questionIndex));
                            intent.putExtra("t", Integer.toString(quizLimit));
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }else{
                            openQuizFinal();
                        }
                    }
                }catch(Exception e){
                    Log.e("ResultsView l753",e.getLocalizedMessage());
                }
                // Review-screen taps (viewMode 6) are handled here for every mode.
                onQuizAnswer(i);
            }

            @Override
            public void onRenameClick(final int p) {
                try {
                    // Renaming exists only in the findings list. The new name goes into the
                    // in-memory finding, to Parse when possible, and to the "c" preference of its
                    // record.
                    if (viewMode ==0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ResultsView.this,R.style.AlertDialog);
                        builder.setTitle(getString(R.string.change_name));
                        final EditText input = new EditText(ResultsView.this);
                        input.setInputType(InputType.TYPE_CLASS_TEXT);
                        builder.setView(input);
                        // Set up the buttons
                        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                newName = input.getText().toString();
                                String uName = itemNames.get(p);
                                // When the tag is not found, the stored localFindings index of the
                                // row is used instead.
                                int index=indexOfFinding(uName);
                                ResultItem resultItem = null;
                                if (index > -1) {
                                    ParseRecord f=LandingPage.localFindings.get(index);
                                    f.name=newName;
                                    syncFinding(f);
                                    LandingPage.localFindings.set(index,f);
                                    resultItem=buildFindingItem(f,false,"");
                                    if(f.nr>-1)putStringPref("c"+Integer.toString(f.nr),newName);
                                } else {
                                    putStringPref("c"+Integer.toString(itemIds.get(p)),newName);
                                    ParseRecord f=LandingPage.localFindings.get(Integer.valueOf(itemAccuracies.get(p)));
                                    f.name=newName;
                                    syncFinding(f);
                                    LandingPage.localFindings.set(Integer.valueOf(itemAccuracies.get(p)),f);
                                    resultItem=buildFindingItem(f,false,"");
                                }
                                if(resultItem!=null)replaceItem(resultItem,p);
                                LandingPage.localFindings.get(Integer.valueOf(itemAccuracies.get(p)));
                                adapter.notifyItemChanged(p);
                                if(LandingPage.localFindings !=null)LandingPage.loadedUser="";
                            }
                        });
                        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                        // Show the dialog
                        builder.show();
                    }
                } catch (Exception e) { Log.e("ResultsView l823",e.getLocalizedMessage());}
            } @Override
            public void onDetailsClick(int i) {
                try {
                    if (itemGroups != null && itemValues != null && (viewMode ==1||viewMode ==4) && itemValues.size() < 1 && itemGroups.size() < 1) {
                        openDetails(i);
                    }}catch(Exception e){Log.e("ResultsView l836",e.getLocalizedMessage());}
                try{if (itemGroups != null&&itemValues != null&&viewMode == 2&&itemValues.size() > 1&& itemGroups.size() > 1){
                    openGroup(i);
                }}catch(Exception e){Log.e("ResultsView l845",e.getLocalizedMessage());}

                try {if (viewMode ==3) {
                    openLabelGroup(i);
                }}catch(Exception e){Log.e("ResultsView l853",e.getLocalizedMessage());}

                // A finding row opens its results. The photo is read from the file path in the
                // tag, falling back to the bitmap in memory. Each "label:confidence" field becomes
                // an r/c extra in the "a(label) edibility" form, and fields with "null" are
                // skipped.
                try{if (viewMode ==0) {

                    if(itemGroups.get(i).contains(";")){
                        Intent intent=new Intent(getBaseContext(), ResultsView.class);
                        intent.putExtra("!", "findings");
                        intent.putExtra("time_interval", itemGroups.get(i));
                        startActivity(intent);
                    }else {
                        String name=itemNames.get(i);
                        if (name.length() > 0) {
                            String[] details = (name + ";;;;;;;;;").split(";");
                            SplashActivity.splashBitmap=loadBitmap(details[0]);
                            if(SplashActivity.splashBitmap==null){
                                SplashActivity.splashBitmap=LandingPage.localFindings.get(Integer.valueOf(itemAccuracies.get(i))).bitmap;
                            }
                            Intent intent = new Intent(getBaseContext(), ResultsView.class);
                            freshStart=true;
                            int m = 0;
                            for (int k = 0; k < 10; k++) {
                                if (details[k].indexOf("null") < 0) {
                                    if(k+3>details.length)break;
                                    String [] t=details[k + 2].split(":");
                                    if(t[0].contains("null null"))continue;
                                    intent.putExtra("r" + Integer.toString(m), "a("+t[0]+") "+extractLabel(t[0]));
                                    intent.putExtra("c" + Integer.toString(m), t[1]);
                                    m += 1;
                                }
                            }
                            intent.putExtra("from_findinglist", "yes");
                            // The new screen checks the row matching the stored name and keeps the
                            // finding's id, index and orientation for later.
                            selectedPosition = findMatchIndex(itemIds.get(i));
                            selectedFindingIndex = itemAccuracies.get(i);
                            selectedFindingId = itemIds.get(i);
                            CameraActivity.scanOrientation = getIntPrefSafe("\u00b0"+String.valueOf(itemIds.get(i)));
                            intent.putExtra("x", Integer.toString(m));
                            startActivity(intent);
                        }
                    }
                }}catch(Exception e){Log.e("ResultsView l910",e.getLocalizedMessage());}
                onQuizAnswer(i);
            }

            @Override
            public void onSelectClick(int itemId) {
                // Choosing a result moves the check mark. With "switch1", the choice is stored as
                // the name of the selected finding, or of the newest one (enr-1) when not opened
                // from the list.
                if(viewMode==1) {
                    if (getBoolPrefSafe("switch1")) {
                        int nr = getIntPrefSafe("enr");
                        if (selectedFindingId > -1) {
                            putStringPref("c" + Integer.toString(selectedFindingId), itemNames.get(itemId));
                        } else if (!fromFindingList) {
                            putStringPref("c" + Integer.toString(nr - 1), itemNames.get(itemId));
                        }
                    }
                    int lastPosition = selectedPosition;
                    selectedPosition = itemId;
                    ResultItem resultItem = buildItem(itemId);
                    replaceItem(resultItem, itemId);
                    adapter.notifyItemChanged(itemId);
                    if (fromFindingList && selectedFindingIndex != null) {
                        ParseRecord p=LandingPage.localFindings.get(Integer.valueOf(selectedFindingIndex));
                        p.name = itemNames.get(itemId);
                        syncFinding(p);
                        LandingPage.localFindings.set(Integer.valueOf(selectedFindingIndex), p);
                    }
                    // The previously checked row is rebuilt too, so only one row shows the mark.
                    if (lastPosition > -1) {
                        ResultItem resultItem2 = buildItem(lastPosition);
                        replaceItem(resultItem2, lastPosition);
                        adapter.notifyItemChanged(lastPosition);
                    }
                }
            }
            @Override
            public void onLocationClick(int p) {
                // The location is field 1 of the record, with its first character and last three
                // dropped before it is used as a maps search query.
                String uName = getStringPrefSafe(String.valueOf(itemIds.get(p)));
                if(uName.length()>0){
                    String[] st=(uName+";;;;;;;;;").split(";");
                    uName=st[1];
                    uName=uName.substring(1,uName.length()-3);
                    Intent geoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/search/?api=1&query="+uName));
                    startActivity(geoIntent);
                }
            }
        });

    }


    /**
     * Both buttons clear questionList and return to LandingPage; only "yes" adds the "q"="1"
     * extra. The message depends on whether right answers outnumber wrong ones.
     */
    void showQuizEndDialog(){
        DialogInterface.OnClickListener dialogClickListener=(dialog,which)->{
            Intent intent = new Intent(ResultsView.this, LandingPage.class);
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    questionList=null;
                    dismissDialog();
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("q","1");
                    startActivity(intent);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    questionList=null;
                    dismissDialog();
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    break;}};
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.AlertDialog);
        currentDialog = (correctCount > (questionIndex - correctCount))?
                builder.setMessage(getString(R.string.sample)).setPositiveButton(R.string.yes, dialogClickListener).setNegativeButton(R.string.no_thanks,
                        dialogClickListener).show():builder.setMessage(getString(R.string.you_can_learn)).setPositiveButton(R.string.yes, dialogClickListener).setNegativeButton(R.string.no_thanks,
                dialogClickListener).show();
    }
    public void syncFinding(ParseRecord p){
        // Syncs only with a fast connection, a real object id (more than 2 characters) and a
        // login. SaveFindingCallback then calls saveFinding.
        if(hasFastConnection()&&p.objectId.length()> 2&&getBoolPrefSafe("is_logged_in")) {
            ParseQuery<ParseObject> query = ParseQuery.getQuery("Findings");
            query.getInBackground(p.objectId, new SaveFindingCallback(this, p));
        }
    }

    /**
     * apply writes in the background; the value is already visible to later reads in this process.
     */
    public void putIntPref(String key, int value){SharedPreferences.Editor editorPrefs=getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE).edit();
        editorPrefs.putInt(key,value);
        editorPrefs.apply();
    }
    public void putBoolPref(String key, boolean value){SharedPreferences.Editor editorPrefs=getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE).edit();
        editorPrefs.putBoolean(key,value);
        editorPrefs.apply();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the four count extras that decide the screen mode, then builds the screen.
        LandingPage.pendingCount=-1;
        Intent intent = getIntent();
        try {if((intent.getExtras().getString("from_findinglist")).contains("yes"))fromFindingList =true;}
        catch (Exception e){fromFindingList =false; Log.e("ResultsView l172",e.getLocalizedMessage());}
        resultCount = parseIntExtra(intent, "x");
        secondaryCount = parseIntExtra(intent, "y");
        evaluationCount = parseIntExtra(intent, "*");
        folderCount = parseIntExtra(intent, "#");
        Log.d("Fehler Inpustream","*********************************lx"+Integer.toString(resultCount)+" ly"+Integer.toString(secondaryCount)+
                " l"+Integer.toString(evaluationCount)+" l2"+Integer.toString(folderCount)+" ");
        setupViews();
    }

    @Override
    protected void onDestroy() {
        dismissDialog();
        super.onDestroy();
    }
    @Override
    protected void onPause() {
        dismissDialog();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Returns the first localFindings index whose recogString is tag, or -1 when none matches or
     * the list is not loaded.
     */
    public int indexOfFinding(String tag){
        int s=-1;
        if(LandingPage.localFindings!=null) {
            for (int i=0;i<LandingPage.localFindings.size();i++){
                if(LandingPage.localFindings.get(i).recogString==tag){
                    s=i;
                    break;
                }
            }
        }
        return s;
    }

    /**
     * A null row, as buildItem gives on failure, leaves the old row in place.
     */
    public void replaceItem(ResultItem item,int index){
        if(item!=null)items.set(index,item);
    }
    public void putStringPref(String key, String value){SharedPreferences.Editor editorPrefs=getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE).edit();
        editorPrefs.putString(key,value);
        editorPrefs.apply();
    }

    /**
     * Rebuilds the findings list on a worker thread behind a progress dialog; cancelling it
     * returns to LandingPage. With an empty query all findings are shown; otherwise only matching
     * ones.
     */
    public void loadFindings(String findingSearchString,boolean searchFlag){

        ArrayList<ResultItem> newItems=new ArrayList<>();itemNames.clear();itemAccuracies.clear();itemIds.clear();itemGroups.clear();
        progressDialog=new ProgressDialog(this);
        progressDialog.setTitle(getString(R.string.MyFindings));
        progressDialog.setMessage(getString(R.string.loading_findings));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Intent intent =new Intent(getBaseContext(), LandingPage.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
        progressDialog.show();
        setHomeClickListener();
        logger.log("Progressdialog started l871");
        Thread thread = new Thread(new Runnable(){
            @Override
            public void run(){
                try{
                    logger.log("New runnable started l875");
                    int firstTime[] = new int[3];
                    firstTime[2] = 99;
                    // Sorting oldest first and walking from the end lists the newest findings
                    // first. The newest date becomes the reference for month folders.
                    Collections.sort(LandingPage.localFindings, timeComparator);
                    int size = LandingPage.localFindings.size();
                    boolean noResults = true;
                    if(size>0) {
                        int lastMonth=-1;
                        // newest first in the list
                        for (int i = size - 1; i > -1; i--) {
                            logger.log("Loop "+Integer.toString(i));
                            ParseRecord p=LandingPage.localFindings.get(i);
                            String tag=p.recogString;
                            if (firstTime[2] == 99) firstTime = parseDateParts(tag);
                            int[] lastTime = parseDateParts(tag);
                            // With at least 20 findings and no search, findings more than one
                            // month older than the newest are shown as month folder rows.
                            boolean newFolder = isNewerMonth(firstTime, lastTime, LandingPage.localFindings.size()) & !searchFlag;
                            boolean showitem;
                            // In a month view, only findings of that year and month are shown, as
                            // normal rows.
                            if (timeInterval.length() > 0) {
                                String[] folderTimeInterval = timeInterval.split(";");
                                lastMonth=lastTime[1];
                                if (lastTime[0] == Integer.valueOf(folderTimeInterval[0]) &&
                                        lastTime[1] == Integer.valueOf(folderTimeInterval[1])) {
                                    newFolder = false;
                                    showitem = true;
                                } else {
                                    showitem = false;
                                    newFolder = true;
                                }
                            } else showitem = true;
                            logger.log("l364 "+Integer.toString(i)+"show_folder_symbol:"+Boolean.toString(newFolder)+" thismonth:"+Integer.toString(lastMonth)+
                                    " anothertime[1]"+Integer.toString(lastTime[1])+" timestamp:"+Long.toString(p.time));
                            if (tag.length() > 0) {
                                String value = tag + ";;;;;;;;;";
                                if (showitem) {
                                    // A folder row is added only for the first finding of each run
                                    // of the same month, so one folder stands for the whole month.
                                    if((newFolder&&lastMonth!=lastTime[1])|| !newFolder) {
                                        ResultItem item = buildFindingItem(p,newFolder,findingSearchString);
                                        lastMonth=lastTime[1];
                                        // Rows are added only while more than 1 % of memory is
                                        // free; buildFindingItem returns null for search misses.
                                        if(item!=null)try {if(hasEnoughMemory(1.0)) {
                                            try {
                                                newItems.add(item);
                                                if (newFolder) itemGroups.add(Integer.toString(lastTime[0]) + ";" + Integer.toString(lastTime[1]));
                                                else itemGroups.add(" ");
                                                itemIds.add(p.nr);
                                                itemNames.add(value);
                                                itemAccuracies.add(Integer.toString(i));
                                                noResults = false;
                                            }catch(Exception e){
                                                noResults = false;
                                                Log.e("ResultsView l322",e.getLocalizedMessage());
                                            }
                                        }
                                        }catch(Exception e){
                                            Log.e("ResultsView l322",e.getLocalizedMessage());
                                        }
                                    }
                                }
                            }
                        }}
                    // Runs on the worker thread; the list is handed to the adapter on the UI thread
                    // below, so the list on screen keeps its rows until then.
                    viewMode =0;
                    final boolean showNoResults = noResults;
                    // Views may only be touched on the UI thread, so the new list and adapter are
                    // installed there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                items=newItems;
                                adapter=new ResultAdapter(items);

                                recyclerView.setLayoutManager(layoutManager);
                                recyclerView.setAdapter(adapter);
                                adapter.notifyDataSetChanged();
                                setupAdapter();
                                if (showNoResults) showNoResultsDialog();
                            }catch(Exception e){
                                Log.e("ResultsView l962",e.getLocalizedMessage());
                            }

                        }
                    });
                }catch(Exception e){
                    Log.e("ResultsView new RunnableFindings list l948",e.getLocalizedMessage());}
                progressDialog.dismiss();
            }});
        thread.start();

    }

    public void shareImage(Bitmap bitmap){
        // Shares through the system chooser a copy placed in the image collection, because other
        // apps need a URI, not a bitmap.
        Uri uri = saveBitmapToUri(this, bitmap);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        AdHelper.onShare();
        startActivity(shareIntent);
    }
    /**
     * "Name (species) suffix" becomes "<b>Name </b><br><i>species</i><br> suffix". A name of 2
     * characters or fewer is left out; on failure the text built so far is returned.
     */
    public String toHtmlDetails (String str){
        try{
            str=str.replace(")","(");
            String[] parts=str.split("\\(");
            str  = "";
            if(parts[0].length()>2)str = "<b>" + parts[0] + "</b><br>";
            str +="<i>" + parts[1]+ "</i><br>";
            str +=parts[2] ;
        }catch(Exception e){Log.e("ResultsView l1391",e.getLocalizedMessage());}
        return str;
    }
    public Bitmap loadBitmap(String imageName) {
        Bitmap bitmap=null;
        try {
            FileInputStream fileInputStream =null;
            // Up to Android 10 the path is opened directly; later versions resolve a real path
            // through CameraActivity first. It returns null on failure.
            if (Build.VERSION.SDK_INT<=Build.VERSION_CODES.Q) {
                fileInputStream =new FileInputStream(imageName);
            } else{
                String fpath=CameraActivity.getRealPathFromUri(this,Uri.fromFile(new File(imageName)));
                fileInputStream =new FileInputStream(fpath);
            }
            bitmap = BitmapFactory.decodeStream(fileInputStream,null,null);
            fileInputStream.close();
        } catch (Exception e) {
            Log.e("ResultsView l1564",e.getLocalizedMessage());
        }
        return bitmap;
    }


    /**
     * Takes "latitude,longitude" and returns the first address line, or "" when offline, slow or
     * not found. Numbers that cannot be parsed stay 0. isOnline can block up to 2 s on each call,
     * and loadFindings calls this for every row.
     */
    public String lookupCityName(String addr){
        if(isOnline()&&hasFastConnection()) {
            String[] latlng=addr.split(",");
            double longitude=0;double latitude=0;
            try{
                latitude=Double.parseDouble(latlng[0]);
                longitude=Double.parseDouble(latlng[1]);
            }catch(Exception e){Log.e("ResultsView l1661",e.getLocalizedMessage());}
            String city=reverseGeocode(latitude,longitude);
            if(city!=null) {
                Log.d("ResultsView", "City Name: " + city);
                return city;
            }else{Log.e("ResultsView","Geocoding failed");}
        }else { Log.e("ResultsView","No internet connection");}
        return "";
    }

    /**
     * Reads the credit text stored as a raw resource named after the image. A read failure gives "
     * ".
     */
    public String readImageCredit(String imageName){
        String fileData="",package_name=getPackageName();
        int resourceId;
        InputStream inputStream =null;
        byte[] buffer;
        try {
            resourceId = getResources().getIdentifier(imageName, "raw", package_name);
            inputStream = getResources().openRawResource(resourceId);
            buffer = new byte[inputStream.available()];
            while (inputStream.read(buffer) != -1) ;
            inputStream.close();
            fileData = new String(buffer);
        } catch (Exception e) {Log.e("ResultsView l1970",e.getLocalizedMessage());
            Log.e("Fehler Inpustream", "" + e.toString());
            fileData=" ";}
        // credit entries are separated by ";"
        if(fileData!=" ") {
            // One, two, or four or more fields are returned as read. Three fields are shortened to
            // a name with "CC BY 2.0" when the third contains "4", and otherwise returned as "a
            // (b) c".
            String[] sa = fileData.split(";");
            if (sa.length == 1) {
                return fileData;
            } else if (sa.length == 2) {
                return fileData;
            } else if (sa.length == 3) {
                if(sa[2].indexOf("4")>-1){
                    String s= (sa[0].length()>1)?sa[0]:(sa[1].length()>1)?sa[1]:"";
                    return s+", "+"CC BY 2.0";
                }else{
                    String s=sa[1];
                    s= (s==sa[2])? s : (sa[0].length()>1)?sa[0]:(sa[1].length()>1)?sa[1]:"";
                    if(s.contains("public domain")) {
                        return sa[0] + " (" + sa[1] + ") " + sa[2];
                    }else return sa[0] + " (" + sa[1] + ") " + sa[2];
                }
            }
        }return fileData; }

    /**
     * Returns the text after the first ") " in the labels.txt lines for the input, or "giftig"
     * when there is none.
     */
    public String extractLabel(String input){
        String labelLines = lookupLabels(input, false);
        String[] sa=labelLines.split("\\) ");
        return (sa.length>1)? sa[1]:"giftig";

    }
    int toPoisonIcon(String poisonLabel){
        // The order matters: a text holding both "ungenie" and "essbar" gets the ungeniessbar icon
        // because that test comes first. An unmatched text gets the toedlich icon.
        if(poisonLabel.indexOf("dlich")>-1){return R.drawable.toedlich;}
        else if(poisonLabel.indexOf("giftig")>-1){return R.drawable.giftig;}
        else if(poisonLabel.indexOf("ungenie")>-1){return R.drawable.ungeniessbar;}
        else if(poisonLabel.indexOf("essbar")>-1){return R.drawable.essbar;}
        else return R.drawable.toedlich;
    }
    /**
     * Builds one findings row from a tag shaped
     * "prefix_Y-M-D-h-m-s.jpg;location;label:confidence;…". It returns null for an empty tag, an
     * error, or a search miss.
     */
    public ResultItem buildFindingItem(ParseRecord p,boolean newFolder,String findingSearchString){
        String tag=p.recogString;
        // With an empty search every row is kept; otherwise the row must match below.
        int showitem=(findingSearchString.length()==0)?1:0;
        ResultItem resultItem;
        if(tag.length()>0){
            tag=tag+";;;;;;;;;";
            String[] details=tag.split(";");
            String[] tagParts=details[0].split("_");
            String str;
            String[] dateParts;
            try {
                dateParts = tagParts[1].split("-");
                // The date is shown as day.month.year hh:mm:ss.
                str = dateParts[2] + "." + dateParts[1] + "." + dateParts[0] + " " + dateParts[3] + ":" + dateParts[4] + ":" + dateParts[5].replace(".jpg","");
            }catch(Exception e){dateParts=" ; ".split(";");str=null;}
            String findingName=p.name;
            try {
                // The location drops its first character and last three, the same cut as
                // onLocationClick.
                details[1] = details[1].substring(1, details[1].length() - 3);
                if(findingName==null||findingName.length()<3||findingName.contains("error")) {
                    if(details[2].contains(":")){
                        String [] st=details[2].split(":");
                        // Without a usable user name, the top label is shown: "abc:87" gives the
                        // formatted "a(abc) " plus "<br>87%".
                        details[2]=formatLabel("a("+st[0]+") ")+"<br>"+st[1]+"%";
                    } else details[2]+="%<br>";
                }else details[2]=formatLabel(findingName);
                String mapLink="<html><br>"+"<a href=\"https://www.google.com/maps/search/?api=1&query="+details[1]+"\">"+lookupCityName(details[1])+"</a></html>";
                // A search matches the name text, the map link or the date, all compared
                // lower-case.
                if(findingSearchString.length()>0){
                    if(details[2].toLowerCase().contains(findingSearchString)||
                            mapLink.toLowerCase().contains(findingSearchString)||
                            str.toLowerCase().contains(findingSearchString)){showitem=1;}
                }
                if(!newFolder){
                    if(p.bitmap==null){
                        InputStream imageStream=p.imageStream;
                        // The photo is decoded from the stream once and kept in the record for
                        // later builds.
                        if(imageStream!=null)p.bitmap=BitmapFactory.decodeStream(imageStream);
                    }
                    placeholderImage=new BitmapDrawable(getResources(),p.bitmap);
                    resultItem=new ResultItem(-1,p.rotation,-1,-1,0,0,rowHeight," "+details[2]+" ",
                            "  "+str+" "+mapLink,
                            "",placeholderImage,true, true,
                            true,true,false);

                }


                else {
                    placeholderImage = getDrawable(R.drawable.ic_baseline_folder_24);
                    int month = Integer.valueOf(dateParts[1]);
                    // Folder rows show the month from the "m<month>" string resource followed by
                    // the year.
                    String monthLabel=getString(getResources().getIdentifier("m"+Integer.toString(month), "string", getPackageName()));
                    resultItem=new ResultItem(-1,0,-1,-1,0,0,rowHeight,monthLabel+" "+dateParts[0],mapLink,"",
                            placeholderImage,true,false,
                            false,false,false);
                }

            }catch(Exception e){Log.e("ResultsView l1493",e.getLocalizedMessage());
                resultItem=null;
            }
        } else resultItem=null;

        if(showitem ==1)return resultItem;
        else return null;
    }

    /**
     * Finds the name, spaceless, in labels.txt and passes the text from 3 characters before it to
     * 3 after the next ")" to toImageName. Without a match, the spaceless name is returned.
     */
    String toDrawableName(String itemName) {
        itemName = itemName.split("\\(")[0];String labels="";
        itemName = itemName.replace(" ", "");
        try {
            labels = readAsset("labels.txt");
        }catch(Exception e){
            Log.e("labels read error ResultsView l 1905 ", ""+e.toString());
        }
        int j=labels.indexOf(itemName);
        if(j>-1){
            int end=labels.indexOf(")",j);
            j=j-3;
            itemName=toImageName(labels.substring(j,end+3));
        }
        return  itemName;
    }

    /*builds the display name of a quiz answer*/
    public String formatAnswerName(String answer) {
        // Drops a leading non-letter, capitalises, and looks the name up as a string resource to
        // give "Localized (Species name)". When the lookup fails, no "(" exists, so only
        // underscores become spaces: "xAmanita muscaria" gives "Amanita muscaria".
        String name = capitalize((!Character.isLetter(answer.charAt(0)) && answer.length() > 1) ? answer.substring(1, answer.length()) : answer)
                .replace(" ", "_");
        try {
            name = getString(getResources().getIdentifier(name, "string", getPackageName())) + " (" + name.replace("_", " ") + ")";
        } catch (Exception e) {
            Log.e("ResultsView l1607", e.getLocalizedMessage());
        }
        return ((name.indexOf("(") < 3) ? name.replace("(", "").replace(")", " ") : name).replace("_", " ");
    }

    /*builds "localized name (species) edibility" from a label*/
    public String formatLabel(String label) {
        String cleaned = label.replace(" (", "(").replace(") ", ")").replace("\u00f6", "oe").replace("\u00df", "ss");
        String suffix = "";
        String work = cleaned.replace("jung ", "").replace("-", "_");
        String localizedSuffix = "";
        String species;
        try {
            // The species is the text inside the parentheses and the suffix the text after them.
            // The suffix is shortened to a known resource name and localised, falling back to the
            // raw suffix.
            species = work.split("\\(")[1];
            try {
                species = species.split("\\)")[0];
                suffix = work.split("\\)")[1];
                suffix = suffix.replace("toedlich giftig", "toedlich");
                suffix = suffix.replace("mit Alkohol giftig", "giftig");
                localizedSuffix = getString(getResources().getIdentifier(suffix, "string", getPackageName()));
            } catch (Exception e) {
                localizedSuffix = suffix;
                Log.e("ResultsView l1588", work + " " + e.getLocalizedMessage());
            }
        } catch (Exception e) {
            Log.e("ResultsView l1588", work + " " + e.getLocalizedMessage());
            species = suffix;
        }
        try {
            // "x (Genus species) giftig" gives the resource "Genus_species", then " (Genus
            // species) " and the localised suffix. If the lookup fails, the normalised input is
            // returned.
            return getString(getResources().getIdentifier(species.split(" ")[0] + "_" + species.split(" ")[1], "string",
                    getPackageName())) + " (" + species + ") " + localizedSuffix;
        } catch (Exception e) {
            Log.e("ResultsView l1594", e.getLocalizedMessage());
            return work;
        }
    }

    /*connects the home button to the back handling*/
    public void setupHomeButton() {
        // The home button runs the same routing as the back key.
        try {
            homeButton = findViewById(R.id.button_home);
            homeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleBack();
                }
            });
        } catch (Exception e) {
            Log.e("ResultsView EnableHomebutton failed Bl1744", e.getLocalizedMessage());
        }
    }
}

/*
 * Shows the end-of-quiz screen: it reads the right and total answer counts from the launching
 * intent and the start time from ResultsView statics, then derives a percentage and a
 * time-weighted score. Both results are uploaded to a Parse server, and the player's quiz level,
 * the local record and the star row are updated from the percentage. A celebration whose size
 * grows with the score and with any level-up or new record runs last. Levels, records and player
 * ids are kept in one private SharedPreferences file, "sharedPrefs", through the four pref
 * helpers.
 */
package my.tensorflow.lite.examples.classification;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.List;
import java.util.Random;

import com.github.jinatonic.confetti.ConfettiManager;
import com.github.jinatonic.confetti.ConfettiSource;
import com.github.jinatonic.confetti.ConfettoGenerator;
import com.github.jinatonic.confetti.Utils;
import com.github.jinatonic.confetti.confetto.BitmapConfetto;
import com.github.jinatonic.confetti.confetto.Confetto;

public class QuizFinal extends BackPressActivity {

    public Button playAgainButton;
    public Button backButton;
    public TextView headlineText;
    public TextView subheaderText;
    public TextView correctText;
    public TextView incorrectText;
    public TextView percentText;
    public TextView percentRecordText;
    /**
     * Five star images, filled by onCreate in on-screen order; index i is hidden when the right
     * count does not reach the (i+1)/5 threshold.
     */
    public ImageView starViews[] = new ImageView[5];

    /**
     * Adds a full-screen RelativeLayout over the activity content and emits from its centre. count
     * is the emission duration in ms and rate the emissions per second.
     */
    private void showConfetti(int rate, int count){
        final List<Bitmap> bitmapArrayList = Utils.generateConfettiBitmaps(
                new int[]{
                        Color.RED,
                        Color.GREEN,
                        Color.BLUE,
                        Color.YELLOW,
                        Color.MAGENTA,
                        Color.CYAN,
                        Color.WHITE,
                        Color.GRAY,
                        Color.BLACK
                },
                20);
        // The overlay goes into android.R.id.content, so confetti is drawn above the inflated
        // layout rather than inside it.
        ViewGroup root = findViewById(android.R.id.content);

        final RelativeLayout parent = new RelativeLayout(QuizFinal.this);
        parent.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(parent);

        // Width and height are zero until the new layout has been measured, so the source position
        // is computed in a one-shot global layout callback.
        parent.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removing the listener first keeps later layout passes from starting
                        // another emitter.
                        parent.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        final int centerX = parent.getWidth() / 2;
                        final int centerY = parent.getHeight() / 2;

                        final ConfettiSource source = new ConfettiSource(centerX, centerY);
                        final int bitmapCount = bitmapArrayList.size();

                        final ConfettoGenerator factory =
                                new ConfettoGenerator(){
                                    @Override
                                    public Confetto generateConfetto(Random random) {
                                        // Each confetto takes a bitmap picked at random from the
                                        // generated set, so bitmapCount must be non-zero.
                                        Bitmap bmp = bitmapArrayList.get(random.nextInt(bitmapCount));
                                        return new BitmapConfetto(bmp);
                                    }
                                };

                        final ConfettiManager emitter =
                                new ConfettiManager(QuizFinal.this, factory, source, parent)
                                        .setEmissionDuration(count)
                                        .setEmissionRate(rate)
                                        .setVelocityX(0f, 300f)
                                        .setVelocityY(-1000f, 100f)
                                        .setAccelerationY(550f, 0f)
                                        .setRotationalVelocity(180f, 180f)
                                        .animate();


                        // The same manager is set to 100 per second and animated again, so the
                        // requested rate applies only to the first call; the delayed task then
                        // drops it to 20 after 3000 ms.
                        emitter
                                .setEmissionRate(100f)
                                .animate();

                        final Handler handler = new Handler();
                        // Send a message to the back of the event queue, returns false if unable to
                        // do so.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                emitter.setEmissionRate(20f);
                            }
                        }, 3000);
                    }
                });


    }


    // log outcome of saving the quiz results
    private static void logQuizResultSave(ParseException e){
        // Shared callback for the background save; a non-null exception means the upload failed
        // and only its message is logged.
        if (e != null) {
            Log.e("MainActivity", e.getLocalizedMessage());
        } else {
            Log.d("MainActivity", "Object saved.");
        }
    }


    // log outcome of saving the hall of fame score
    private static void logHallOfFameSave(ParseException e){
        if (e != null) {
            Log.e("MainActivity", e.getLocalizedMessage());
        } else {
            Log.d("MainActivity", "Object saved.");
        }
    }


    @Override
    protected void handleBack() {
        // FLAG_ACTIVITY_CLEAR_TOP returns to an existing LandingPage by closing the activities
        // above it, unlike the on-screen back button, which starts LandingPage without flags.
        Intent returnIntent = new Intent(this, LandingPage.class);
        returnIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(returnIntent);
    }

    /**
     * Maps the stored level index to its display name: 1 to 3 get their own strings, while 0,
     * negatives and values above 3 fall back to the beginner name.
     */
    public String getLevelName(int level) {
        String levelName = getString(R.string.beginner);
        switch (level) {
            case 0: default: levelName = getString(R.string.beginner); break;
            case 1: levelName = getString(R.string.advanced); break;
            case 2: levelName = getString(R.string.expert); break;
            case 3: levelName = getString(R.string.brain); break;
        }
        return levelName;
    }

    // save results
    public void saveQuizResults(String result_data, String current_player, String current_locale, final int enr) {
        // The package version is read first; a lookup failure, like any other exception here,
        // skips the upload and is only logged.
        PackageManager manager = this.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(
                    this.getPackageName(), PackageManager.GET_ACTIVITIES);

            String version = info.versionCode + " (" + info.versionName + ")";
            // Parse is initialised with the app id, client key and server URL from resources on
            // each call, before any ParseObject is built.
            Parse.initialize(new Parse.Configuration.Builder(this)
                    .applicationId(getString(R.string.back4app_app_id))
                    .clientKey(getString(R.string.back4app_client_key))
                    .server(getString(R.string.back4app_server_url))
                    .build()
            );
            // One QuizResults row carries the full answer log plus app version, player id,
            // country, the "enr" value, the premium flag under two keys, and the usage counter.
            ParseObject quizResults = new ParseObject("QuizResults");
            quizResults.put("R", result_data);
            quizResults.put("version", version);
            quizResults.put("UserID", current_player);
            quizResults.put("locale", current_locale);
            quizResults.put("num_images", enr);
            quizResults.put("findings_cloud_storage", AdHelper.isPremium());
            quizResults.put("premium", AdHelper.isPremium()); // has Premium account
            quizResults.put("usage_num", getIntPref("usage_num"));
            quizResults.saveInBackground(e -> logQuizResultSave(e));
        } catch (Exception e) {
            Log.e("QuizFinal SaveQuizResults l322", e.getLocalizedMessage());
        }
    }


    // save results
    public void saveHallOfFameScore(String current_player, String current_player_name, String current_locale, final int score) {
        // Same version lookup and Parse setup as saveQuizResults; the HallOfFame row holds the id,
        // display name, country and the level-weighted score.
        PackageManager manager = this.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(
                    this.getPackageName(), PackageManager.GET_ACTIVITIES);

            String version = info.versionCode + " (" + info.versionName + ")";
            Parse.initialize(new Parse.Configuration.Builder(this)
                    .applicationId(getString(R.string.back4app_app_id))
                    .clientKey(getString(R.string.back4app_client_key))
                    .server(getString(R.string.back4app_server_url))
                    .build()
            );
            ParseObject hallOfFameEntry = new ParseObject("HallOfFame");
            hallOfFameEntry.put("version", version);
            hallOfFameEntry.put("UserID", current_player);
            hallOfFameEntry.put("locale", current_locale);
            hallOfFameEntry.put("username", current_player_name);
            hallOfFameEntry.put("score", score);
            hallOfFameEntry.saveInBackground(e -> logHallOfFameSave(e));
        } catch (Exception e) {
            Log.e("QuizFinal SaveQuizScore l289", e.getLocalizedMessage());
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_quiz_final);

        playAgainButton = findViewById(R.id.quiz_button_play_again);
        backButton = findViewById(R.id.quiz_button_back);
        headlineText = findViewById(R.id.quiz_final_headline);
        subheaderText = findViewById(R.id.quiz_final_subheader);
        correctText = findViewById(R.id.quiz_correct_text);
        incorrectText = findViewById(R.id.quiz_incorrect_text);
        percentText = findViewById(R.id.quiz_percent);
        percentRecordText = findViewById(R.id.quiz_percent_record);

        starViews[0] = findViewById(R.id.quiz_star1);
        starViews[1] = findViewById(R.id.quiz_star2);
        starViews[2] = findViewById(R.id.quiz_star3);
        starViews[3] = findViewById(R.id.quiz_star4);
        starViews[4] = findViewById(R.id.quiz_star5);

        Intent intent = getIntent();
        // "r" is the number answered right and "g" the number of questions; wrong answers are
        // shown as their difference.
        int rightCount = ResultsView.parseIntExtra(intent, "r");
        int questionCount = ResultsView.parseIntExtra(intent, "g");
        correctText.setText(Integer.toString(rightCount) + "x " + getString(R.string.right));
        incorrectText.setText(Integer.toString(questionCount-rightCount) + "x " + getString(R.string.wrong));

        long endTime = System.currentTimeMillis();
        // Elapsed time uses the static start time set by ResultsView, so it counts the whole quiz
        // run up to this screen.
        long delta_t = endTime - ResultsView.quizStartTime;
        Log.d("QuitzFinal", "t1 t2 delta" + Long.toString(ResultsView.quizStartTime) + " " + Long.toString(endTime) + " " + Long.toString(delta_t));
        // A header line (country;player;elapsed ms;right;wrong;) is put before the existing
        // per-answer log, and the combined text is uploaded.
        ResultsView.answerLog = getResources().getConfiguration().locale.getCountry() + ";" + getStringPref("current_player") + ";" +
            Long.toString(delta_t) + ";" + Integer.toString(rightCount) + ";" + Integer.toString(questionCount-rightCount) + ";" + "\n" + ResultsView.answerLog;
        // save results
        saveQuizResults(ResultsView.answerLog, getStringPref("userID"), getResources().getConfiguration().locale.getCountry(),
                getIntPref("enr") );
        // The static log and question list are cleared after the upload call so the next quiz
        // starts empty.
        ResultsView.answerLog = "";
        ResultsView.questionList = null;

        float rightCountF = rightCount; // fractions
        float questionCountF = questionCount;
        // With zero questions the division gives NaN or infinity; the percent text is then cleared
        // below.
        float ratio = rightCountF/questionCountF;
        float scoreLevel = 1;

        // Time-weighted score: ratio times 1e8, divided by elapsed milliseconds plus one. The +1
        // keeps the divisor above zero. For example, 8 of 10 right in 60000 ms gives
        // 100*0.8*1000000/60001 ≈ 1333, so confetti starts at about 133.
        float score = (float)(100.0*ratio*1000000/((float)delta_t+1.0));
        // scoreLevel is fixed at 1, so the base confetti amount is a tenth of the time-weighted
        // score before the level and record multipliers.
        float confetti = scoreLevel*score/10;

        // general and level-based Percent quotient
        if (questionCountF>0) {
            percentText.setText(getString(R.string.your_score) + ": " + Integer.toString((int) (100 * ratio)) + "%");
        } else {percentText.setText(""); }

        // hall of fame
        saveHallOfFameScore(getStringPref("userID"), getStringPref("current_player"),
            getResources().getConfiguration().locale.getCountry(),
                (int)(score * (getIntPref("quiz_level" + ResultsView.currentPlayer) + 1)) );
        Log.d("QuizFinal final Quiz level", Integer.toString(getIntPref("quiz_level" + ResultsView.currentPlayer)));
        Log.d("QuizFinal final Score", Integer.toString((int)(score * (getIntPref("quiz_level" + ResultsView.currentPlayer) + 1))));
        Log.d("QuizFinal Score", Integer.toString((int)(score)));
        Log.d("QuizFinal final delta_t", Long.toString(delta_t));
        Log.d("QuizFinal fr", Float.toString(rightCountF));
        Log.d("QuizFinal fg", Float.toString(questionCountF));

        // adjust scores: level setting, stars, and reward based on level/performance
        String subheaderString = "";
        // The record is the percent stored as text, together with the level at which it was
        // reached.
        String highscoreText = getStringPref("highscore");
        int highscoreLevel = getIntPref("highscore_level");
        if (highscoreLevel<0) {
            highscoreLevel=0;
        }
        float highscoreFloat = 0;
        // A missing or unparsable record leaves 0, so any positive result sets a new record.
        try { // unverified maximum
            highscoreFloat = Float.parseFloat(highscoreText);
        } catch (Exception e) {

        }

        String player_name = getStringPref("current_player");
        if (player_name.length()<1) { // just in case
            player_name = "";
        }
        headlineText.setText(getString(R.string.well_done) + " " + player_name + "!");
        // Kept so the record comparison and stored record level use the level this quiz was played
        // at, not the adjusted one.
        int old_level = getIntPref("quiz_level" + ResultsView.currentPlayer); // level before adjustment
        // Above 70% the level rises by one up to level 3; below 40% it drops by one down to 0;
        // results in between leave it as is.
        if (100 * ratio > 70) { // >70%
            if (getIntPref("quiz_level" + ResultsView.currentPlayer) < 3 ) { // if level up
                putIntPref("quiz_level" + ResultsView.currentPlayer, getIntPref("quiz_level" + ResultsView.currentPlayer) + 1);
                subheaderString = getString(R.string.congrats_new_level) + " " + getLevelName(getIntPref("quiz_level" + ResultsView.currentPlayer));
                // Doubling on level-up: a base of 133 becomes 266, giving showConfetti a rate of
                // 1064 and a duration of 5320.
                confetti = confetti * 2; // balance new level status
            }
        }
        else if (100 * ratio < 40 ) { // stay level in between if success 40-70%
            if (getIntPref("quiz_level" + ResultsView.currentPlayer) > 0) {
                putIntPref("quiz_level" + ResultsView.currentPlayer, getIntPref("quiz_level" + ResultsView.currentPlayer) - 1);
            }
            confetti = confetti / 2; // balance poor performance
        }

        // hall of fame and the like
        if ( (100 * ratio * (1.0f + old_level) ) > (highscoreFloat * (1+highscoreLevel) ) ) {
            // An empty subheader means no level-up text was set, so the record message is shown
            // and confetti doubles again; a level-up keeps its own message.
            if (subheaderString.length() < 1) { // no subheader: success
                subheaderText.setText(getString(R.string.highscore_headline));
                confetti = confetti * 2; // sums up
            } else {
                subheaderText.setText(subheaderString); // challenge accepted
            }
            int highscoreCount = getIntPref("highscore_count");
            highscoreFloat = ratio * 100;
            // The record is stored as a whole percent, truncated; 0.875 of right answers is saved
            // as 87.
            highscoreText = Integer.toString((int) highscoreFloat);  // renames new highscore to actual score
            putStringPref("highscore", highscoreText);
            putStringPref("highscore_name", player_name);
            putIntPref("highscore_level", old_level); // level before this quiz's adjustment
            // Each new record is also appended as "name;percent" under "$" plus a running index,
            // and the count is then incremented so the next record gets the next key.
            putStringPref("$" + Integer.toString(highscoreCount), player_name + ";" + Integer.toString((int) highscoreFloat) );
            highscoreCount = highscoreCount+1;
            putIntPref("highscore_count", highscoreCount); // highcount++
        } else {
            if (subheaderString.length() < 1 ) { // no subheader: success
                subheaderText.setText(getString(R.string.great_performance));
            } else {
                subheaderText.setText(subheaderString); // challenge accepted
            }
        }
        // Reads name and level back from prefs, so it shows the new record just written or the
        // older one unchanged.
        percentRecordText.setText( getString(R.string.highscore) + ": " + getStringPref("highscore_name") +
                " " + highscoreText + "% " + getLevelName(getIntPref("highscore_level")) );

        // five stars awards
        for (int i = 0; i < 5; i++) {
            // Star i stays visible only when the right count exceeds questionCount*(i+1)/5 minus
            // 1: with 7 of 10 right the thresholds are 1, 3, 5, 7 and 9, so three stars show.
            if (!(rightCountF > ((questionCountF * (i+1) / 5.0) - 1) )) { // float error compensation
                starViews[i].setVisibility(View.INVISIBLE);
            }
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(QuizFinal.this, LandingPage.class);
                startActivity(intent);
            }
        });

        playAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ResultsView keeps quiz state in static fields, so it is reset before the quiz
                // screen is reopened for a new round.
                ResultsView.quizLimit = 0;
                ResultsView.questionList = null;
                ResultsView.correctAnswerIndex = -1;
                ResultsView.freshStart = false;
                ResultsView.showingWrongAnswer = false;
                Intent intent = new Intent(QuizFinal.this.getBaseContext(), ResultsView.class);

                intent.putExtra("?", "0"); // parse extra data onCreate
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });


        // The casts happen before the multiplication, so the confetti amount is truncated to a
        // whole number first; a zero or negative amount gives no rate and no duration.
        showConfetti((int)confetti * 4, (int)confetti * 20);

    }


    // Retrieve an int backing preference value
    public int getIntPref(String prefName) {
        // Every helper opens the same private "sharedPrefs" file; missing int keys read as 0,
        // which is why an unset quiz level means beginner.
        SharedPreferences prefs = this.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
        return (prefs.getInt(prefName, 0));
    }

    // Retrieve a String backing preference value
    public String getStringPref(String prefName) {
        SharedPreferences prefs = this.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
        // "error" is returned only if getString throws, for example when the key holds a
        // non-String value; a missing key gives an empty string.
        String value = "error";
        try {
            value = prefs.getString(prefName, "");
        } catch (Exception e) {
        }
        return (value);
    }


    // Store an int backing preference value
    public void putIntPref(String prefName, int prefValue) {
        SharedPreferences prefs = this.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(prefName, prefValue);
        // apply() writes to disk asynchronously, but the in-memory value is updated at once, so
        // the reads that follow in onCreate see it.
        editor.apply();
    }


    // Store a String backing preference value
    public void putStringPref(String prefName, String prefValue) {
        SharedPreferences prefs = this.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Same asynchronous write as putIntPref, used for the record text, record holder name and
        // the "$" history entries.
        editor.putString(prefName, prefValue);
        editor.apply();
    }


}

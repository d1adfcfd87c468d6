package my.tensorflow.lite.examples.classification;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HallOfFameActivity extends AppCompatActivity {
    private TableLayout tableLayout;
    private SimpleDateFormat dateFormat;
    private ImageView closeButton;

    // Handler for the Parse callback
    public static void handleQueryResult(HallOfFameActivity activity, List<ParseObject> objects, ParseException e) {
        activity.populateTable(objects, e);
    }

    // Helper method to format date
    private String formatDate(Date date) {
        return dateFormat.format(date);
    }

    // Helper method to create a header row
    private void addHeaderRow(String rank, String name, String score, String locale, String date) {
        TableRow headerRow = new TableRow(this);
        headerRow.addView(createCell(rank, Color.WHITE, true));
        headerRow.addView(createCell(name, Color.WHITE, true));
        headerRow.addView(createCell(score, Color.WHITE, true));
        headerRow.addView(createCell(locale, Color.WHITE, true));
        headerRow.addView(createCell(date, Color.WHITE, true));
        tableLayout.addView(headerRow);
    }

    // Helper method to create a row
    private void addRow(Integer rank, String name, String score, String locale, String date) {
        TableRow row = new TableRow(this);
        // Even ranks get a dark grey background, giving alternating stripes. Rank 1, the first
        // data row, stays unshaded.
        if (rank % 2 == 0) {
            row.setBackgroundColor(Color.DKGRAY);
        }
        row.addView(createCell(Integer.toString(rank), Color.WHITE, false));
        row.addView(createCell(name, Color.WHITE, false));
        row.addView(createCell(score, Color.WHITE, false));
        row.addView(createCell(locale, Color.WHITE, false));
        row.addView(createCell(date, Color.WHITE, false));
        tableLayout.addView(row);
    }

    // Helper method to create a TextView cell
    private TextView createCell(String text, int textColor, boolean isHeader) {
        TextView cell = new TextView(this);
        cell.setText(text);
        cell.setPadding(16, 8, 16, 8);
        cell.setTextColor(textColor);

        if (isHeader) {
            cell.setTypeface(null, Typeface.BOLD);
        }

        // Get screen width for reference (360dp as the base width)
        int screenWidth = getScreenWidthDp(this);

        // Scale a 12sp font with the screen width
        cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, screenWidth * 12 / 360);

        return cell;
    }

    // Method to populate table
    private void populateTable(List<ParseObject> objects, ParseException e) {
        // On error the table is not shown; the message is logged and the user is sent back to
        // ResultsView.
        if (e == null) {
            // Add header row
            addHeaderRow(
                    getString(R.string.rank),
                    getString(R.string.player),
                    getString(R.string.score),
                    getString(R.string.nationality),
                    getString(R.string.date)
            );

            // Rank follows the query order, so equal scores still get distinct ranks.
            int rank = 1;
            for (ParseObject object : objects) {
                String username = object.getString("username");
                int score = object.getInt("score");
                String locale = object.getString("locale");
                Date date = object.getCreatedAt();

                addRow(rank, username, Integer.toString(score), locale, formatDate(date));
                rank++;
            }
        } else {
            Log.e("HallOfFameActivity", e.getLocalizedMessage());
            goBack();
        }
    }

    // Helper method to get the screen width in dp
    public int getScreenWidthDp(Context context) {
        // Get the WindowManager
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // Create a DisplayMetrics object to hold screen dimensions
        DisplayMetrics displayMetrics = new DisplayMetrics();

        // Retrieve the metrics for the default display
        if (wm != null) {
            // dp = px / density, so for example 1080px at density 3.0 gives 360dp.
            wm.getDefaultDisplay().getMetrics(displayMetrics);

            // Convert the width from pixels to dp
            return (int) (displayMetrics.widthPixels / displayMetrics.density);
        } else {
            return 0;
        }
    }


    // Method to go back to Results View
    private void goBack() {
        // Reset quiz variables
        ResultsView.quizLimit = 0;
        ResultsView.questionList = null;
        ResultsView.currentPlayer = "";
        ResultsView.correctAnswerIndex = -1;
        ResultsView.freshStart = false;
        ResultsView.showingWrongAnswer = false;

        // Navigate back to ResultsView
        Intent intent = new Intent(getBaseContext(), ResultsView.class);
        intent.putExtra("?", "0");
        // This clears the activities above an existing ResultsView instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hall_of_fame);

        // Initialize views
        tableLayout = findViewById(R.id.table_layout);
        closeButton = findViewById(R.id.close_button);

        // Set event listener for the close button
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        // Initialize date format
        dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        // Define the time threshold (1 week ago)
        Calendar calendar = Calendar.getInstance();
        // The window is the last seven days measured by the device clock.
        calendar.add(Calendar.DAY_OF_YEAR, -7);
        Date oneWeekAgo = calendar.getTime();

        // Query Parse for top 10 players in the last week
        ParseQuery<ParseObject> query = ParseQuery.getQuery("HallOfFame");
        // At most 10 entries, highest score first, created within the last week.
        query.whereGreaterThanOrEqualTo("createdAt", oneWeekAgo); // Filter by createdAt
        query.orderByDescending("score"); // Sort by score
        query.setLimit(10); // Limit to 10 results

        // Execute the query using the callback
        query.findInBackground(new HallOfFameCallback(this));
    }
}

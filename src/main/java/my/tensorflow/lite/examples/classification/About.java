/*
 * Shows a disclaimer screen. The disclaimer string resource has its "</br>" tags and newline
 * characters removed, and the rest is rendered as HTML in a text view. The text is enlarged when
 * the "large_fonts" preference is set. Tapping the logo returns to the landing page.
 */
package my.tensorflow.lite.examples.classification;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;


public class About extends AppCompatActivity {

    public ImageView mushLogo;

    /**
     * Reads from the private "sharedPrefs" file, so a key that was never written reads as false.
     */
    public boolean getBoolPref(String thePref){
        SharedPreferences prefs = getSharedPreferences("sharedPrefs", MODE_PRIVATE);
        return  prefs.getBoolean(thePref, false);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        String disclaimerText = "";

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        try {

            disclaimerText = getString(R.string.disclaimer);
            // Once these are removed, line breaks in the shown text come only from the other
            // markup in the string.
            disclaimerText = disclaimerText.replace("</br>", "");
            disclaimerText = disclaimerText.replace("\n", "");
        } catch (Exception disclaimException)
        {
            Log.e("Fehler Inpustream", disclaimException.toString()+"");
            // Falls back to a single space so that Html.fromHtml below still gets a non-null
            // string.
            disclaimerText = " ";
        }


        mushLogo = findViewById(R.id.mush_logo);
        mushLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent toStart = new Intent(About.this, LandingPage.class); //close activity button
                // FLAG_ACTIVITY_CLEAR_TOP reuses a LandingPage already in the task and finishes
                // the activities above it, this one included.
                toStart.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(toStart);
            }
        });

        TextView about = findViewById(R.id.abouttext);


        about.setText(Html.fromHtml(disclaimerText));

        if (getBoolPref("large_fonts")){
            // The unit is raw pixels, so 50 is not scaled by screen density.
            about.setTextSize(TypedValue.COMPLEX_UNIT_PX, 50);
        }
    }
}

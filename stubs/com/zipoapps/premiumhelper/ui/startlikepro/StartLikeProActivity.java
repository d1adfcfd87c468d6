// Stand-in for the premium helper library's premium offer screen (not served). Opened without a
// source it is the offer at the app's start, and closing it leads on to the main screen.
package com.zipoapps.premiumhelper.ui.startlikepro;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zipoapps.premiumhelper.PremiumHelper;

public class StartLikeProActivity extends AppCompatActivity {

    public static final String EXTRA_SOURCE = "source";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String source = getIntent().getStringExtra(EXTRA_SOURCE);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        TextView title = new TextView(this);
        title.setText("Premium");
        title.setTextSize(24);
        TextView text = new TextView(this);
        text.setText("No ads, every feature unlocked.");
        Button buy = new Button(this);
        buy.setText("Get premium");
        buy.setOnClickListener(v -> PremiumHelper.getInstance().purchase(this, source == null ? "start" : source));
        Button close = new Button(this);
        close.setText("Close");
        close.setOnClickListener(v -> {
            if (source == null) {
                startActivity(new Intent(this, PremiumHelper.getInstance().getMainActivity()));
            }
            finish();
        });
        layout.addView(title);
        layout.addView(text);
        layout.addView(buy);
        layout.addView(close);
        setContentView(layout);
    }
}

/*
 * Runs a five-page introduction in a ViewPager with a row of dot indicators and Next and Skip
 * buttons. onCreate fills the static text arrays and binds views, then builds the SliderAdapter
 * and attaches the page listener. Each page change rebuilds the dots; on the last page Next
 * switches to a start label and Skip is hidden. Next past the last page, or Skip, ends onboarding
 * through finishOnboarding, which picks the next screen from the premium helper check and
 * AdHelper.
 */
package my.tensorflow.lite.examples.classification;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.zipoapps.premiumhelper.PremiumHelper;
import com.zipoapps.premiumhelper.ui.startlikepro.StartLikeProActivity;

public class OnboardingActivity extends AppCompatActivity {

    private ViewPager viewPager;
    private LinearLayout dotsLayout;
    /**
     * Public static, one slot per page; loadSlideTexts overwrites all four arrays with resource
     * strings each time onCreate runs.
     */
    public static final String [] titles =  {"", "", "", "", ""};
    public static final String [] captions =  {"", "", "", "", ""};
    public static final String [] negativeTexts =  {"", "", "", "", ""};
    public static final String [] positiveTexts =  {"", "", "", "", ""};

    private TextView[] dotViews;
    private Button nextButton;
    private Button skipButton;

    SliderAdapter sliderAdapter;


    private void updateDots (int position){

        // Rebuilt on every call: old dots are removed and five new white bullets added, so
        // position must be 0 to 4 or the highlight line throws.
        dotViews = new TextView[5];
        dotsLayout.removeAllViews();

        for ( int i = 0; i< dotViews.length; i++){
            dotViews[i] = new TextView(this);
            dotViews[i].setText(Html.fromHtml("&#8226;"));
            dotViews[i].setTextSize(35);
            dotViews[i].setTextColor(getResources().getColor(R.color.white));
            dotsLayout.addView(dotViews[i]);
        }

        if (dotViews.length > 0){
            // Only the current page's dot gets the accent color.
            dotViews[position].setTextColor(getResources().getColor(R.color.colorAccent));
        }
    }

    private int getNextPosition (int offset){
        // The offset is added to the current page; for example, page 2 with offset 1 gives 3.
        return viewPager.getCurrentItem() + offset;
    }

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            updateDots(position);
            // The last page is judged by the adapter's negativeImages length: with five entries,
            // position 4 shows the start label and hides Skip, and any earlier page restores Next
            // and Skip.
            if (position == sliderAdapter.negativeImages.length-1){
                nextButton.setText(getString(R.string.start));
                skipButton.setVisibility(View.GONE);
            } else {
                nextButton.setText(getString(R.string.next));
                skipButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    public void btnNextClick (View view){
        int nextPosition = getNextPosition(1);
        // With five pages, on page 3 the next position 4 is in range and the pager advances; on
        // page 4 it is 5, so onboarding ends instead.
        if (nextPosition < sliderAdapter.negativeImages.length){
            viewPager.setCurrentItem(nextPosition);
        } else {
            finishOnboarding();
        }
    }

    public void btnSkipClick (View view){
        finishOnboarding();
    }

    private void bindViews (){
        viewPager = findViewById(R.id.sViewPager);
        dotsLayout = findViewById(R.id.layoutDots);
        skipButton = findViewById(R.id.btn_skip);
        nextButton = findViewById(R.id.btn_next);
    }

    private void loadSlideTexts (){
        titles[0] = getString(R.string.heading_welcome);
        titles[1] = getString(R.string.heading_too_small_too_far);
        titles[2] = getString(R.string.heading_only_cap);
        titles[3] = getString(R.string.heading_no_natural_background);
        titles[4] = getString(R.string.heading_further_tipps);

        captions[0] = "";
        captions[1] = getString(R.string.heading_full_format);
        captions[2] = getString(R.string.heading_picture_cap_stem_gilles);
        captions[3] = getString(R.string.heading_natural_background);
        captions[4] = "";

        negativeTexts [0] = getString(R.string.text_intro_greeting);
        negativeTexts [1] = getString(R.string.text_neg_distance);
        negativeTexts [2] = getString(R.string.text_neg_from_above);
        negativeTexts [3] = getString(R.string.text_neg_background);
        negativeTexts [4] = getString(R.string.text_further_tips);

        positiveTexts [0] = "";
        positiveTexts [1] = getString(R.string.text_pos_distance);
        positiveTexts [2] = getString(R.string.text_pos_full_view);
        positiveTexts [3] = getString(R.string.text_pos_background);
        positiveTexts [4] = "";
    }

    private void finishOnboarding(){
        // If either check is true, the landing page opens and this activity finishes; otherwise
        // StartLikeProActivity starts without finish, leaving onboarding on the back stack.
        if ((PremiumHelper.getInstance().l0() || AdHelper.shouldShowAds())) {
            startActivity(new Intent(this, LandingPage.class));
            finish();
        } else {
            startActivity(new Intent(this, StartLikeProActivity.class));
        }
        // Called in both branches, after the next activity has been requested.
        PremiumHelper.getInstance().s0(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oboarding);

        // Texts are loaded before the adapter is created, and views are bound before setAdapter,
        // since viewPager is null until bindViews runs.
        loadSlideTexts();
        bindViews();

        sliderAdapter = new SliderAdapter(this);
        viewPager.setAdapter(sliderAdapter);
        viewPager.addOnPageChangeListener(pageChangeListener);

        // The listener reacts only to page changes, so the first page's dots are drawn here.
        updateDots(0);

    }
}

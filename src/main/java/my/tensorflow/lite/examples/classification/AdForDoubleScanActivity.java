/*
 * Shows either a data declaration or an offer screen, chosen by the intent extra "e", while the
 * extras "c" and "p" set static cloud and premium flags. For the cloud offer it parses the price
 * string resources (a comma counts as a decimal point), computes a combined price, the saving
 * against the premium price and monthly amounts, and puts them into placeholder characters of an
 * ad template. Every text then gets bold up to each colon and a new line before each "+", and is
 * rendered as HTML. The buttons either clear the "double_shot_active" preference, log an action
 * through AdHelper, or return to the landing page, and then leave.
 */
package my.tensorflow.lite.examples.classification;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class AdForDoubleScanActivity  extends BackPressActivity {



    // Views
    private Button thanksButton;
    private Button primaryButton;
    private TextView headingText;
    private TextView subHeadingText;
    private TextView doubleShotText;
    private TextView captionLeft;
    private TextView captionLeft2;
    private TextView captionMiddle;
    private TextView captionMiddle2;
    public  CheckBox declarationCheck;
    private TextView captionRight;
    public ImageView mainImage;

    // Runtime Data
    public String currency = "";
    public String price;
    public String cloudPrice;
    public String premiumPrice;
    public String doubleScanPrice;

    /**
     * These three flags are static, so they keep their values for the whole process and are
     * overwritten on every onCreate.
     */
    static boolean showingDeclaration;
    static boolean cloudEnabled;
    static boolean premiumUser;


    /**
     * A whole value prints with no decimals and any other value prints with two, e.g. 20.0 gives
     * "20" and 12.5 gives "12.50". String.format uses the default locale, so the separator may be
     * a comma.
     */
    public static String formatPrice(double thePrice)
    {
        String priceFormated;

        // The cast truncates, so the equality holds only for whole numbers that fit in a long.
        long iPrice = (long) thePrice;
        if(thePrice==iPrice)
            priceFormated =  String.format("%d",iPrice);
        else priceFormated =  String.format("%.2f",thePrice);

        return priceFormated;
    }


    private void onThanksClick (View v)
    {
            // The false value is stored before finishing, so later readers of the preference see
            // the offer as declined.
            saveBoolean("double_shot_active", false);
            finish();

    }

    private void onDeclarationCheck (View v)
    {
        // The accept button starts invisible in the declaration layout, and any click on the
        // checkbox (checking or unchecking) makes it visible.
        primaryButton.setVisibility(View.VISIBLE);

    }



    private void onBuyClick (View v)
    {
        // The buy button and the declaration's accept button share this handler, because
        // primaryButton is bound in either layout.
        AdHelper.logAction(this, "Double Shot");
        finish();
    }


    @Override
    protected void handleBack() {
        // If starting LandingPage throws, the activity just finishes instead.
        try {
            Intent intent = new Intent(getBaseContext(), LandingPage.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } catch (Exception e) {
            finish();
        }
    }


    public void saveBoolean(String key, boolean value) {
        SharedPreferences sharedPref;
        sharedPref  = getSharedPreferences("sharedPrefs", MODE_PRIVATE);
        SharedPreferences.Editor myEdit = sharedPref.edit();
        myEdit.putBoolean(key, value);
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        myEdit.apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Intent intentTmp = getIntent();
        int thisCloude = LandingPage.getIntExtraSafe(intentTmp,"c");
        int thisPremium = LandingPage.getIntExtraSafe(intentTmp,"p");

        // Only the value 1 turns a flag on. Any other value, including a missing extra as read by
        // getIntExtraSafe, leaves it off.
        if (thisPremium  ==1) premiumUser = true; else premiumUser = false;


        if (thisCloude==1) {
            cloudEnabled = true;
            // The cloud option implies premium, whatever "p" says.
            premiumUser = true;
        }
        else {
            cloudEnabled = false;
        }

        // In declaration mode only the accept button and the checkbox are looked up. The captions,
        // image and thanks button stay null.
        if (LandingPage.getIntExtraSafe(intentTmp,"e")==1) {
            showingDeclaration = true;
            setContentView(R.layout.data_declaration);
            primaryButton = findViewById(R.id.button_accept);
            declarationCheck = findViewById(R.id.declaration_check);
            primaryButton.setVisibility(View.INVISIBLE);
            declarationCheck.setOnClickListener(this::onDeclarationCheck);
        }
        else {
            setContentView(R.layout.activity_ad_for_double_scan);
            primaryButton = findViewById(R.id.button_buy);
            thanksButton = findViewById(R.id.button_thanks);
            captionLeft = findViewById(R.id.caption_left);
            captionLeft2 = findViewById(R.id.caption_left2);
            captionMiddle = findViewById(R.id.caption_middle);
            captionMiddle2 = findViewById(R.id.caption_middle2);
            captionRight = findViewById(R.id.caption_right);
            mainImage = findViewById(R.id.imageView1);
            showingDeclaration = false;
            thanksButton.setOnClickListener(this::onThanksClick);
        }

        // These three views are looked up after either layout, so both layouts must contain these
        // ids.
        doubleShotText = findViewById(R.id.double_shot_text);
        subHeadingText = findViewById(R.id.tvHeading2);
        headingText = findViewById(R.id.tvHeading);
        primaryButton.setOnClickListener(this::onBuyClick);

        // The prices are the string resources' plain numbers; no currency is known here.
        price = getString(R.string.price);
        cloudPrice = getString(R.string.cloud_price);
        premiumPrice = getString(R.string.prem_price);
        doubleScanPrice = getString(R.string.price_double_scan);

        // This is the default text: every "$" becomes the double-scan price followed by currency.
        String adText = getString(R.string.double_scan_advantages).replace("$", doubleScanPrice + currency);

        // The declaration layout has no captions or image: it shows the declaration.
        if (thisCloude == 1 && !showingDeclaration) {

            float combinedPrice = 0f;

            try{
                // Commas are turned into dots so that a value such as "2,99" parses as 2.99.
                combinedPrice = Float.valueOf(cloudPrice.replace(",",".")) + Float.valueOf(doubleScanPrice.replace(",",".")) + Float.valueOf(price.replace(",","."));

            } catch (Exception eP) {
                // On a parse failure the sum is recomputed directly from the resources, and a
                // short toast shows the raw price strings.
                combinedPrice = Float.valueOf(getString(R.string.cloud_price).replace(",",".")) + Float.valueOf(getString(R.string.price_double_scan).replace(",",".")) +  Float.valueOf(getString(R.string.price).replace(",","."));
                Toast.makeText(this, "#"+ doubleScanPrice +"|"+price, Toast.LENGTH_SHORT).show();
            }

            float premP = 0f;
            try{
                premP = Float.valueOf(premiumPrice.replace(",","."));
            } catch (Exception eP) {
                premP = Float.valueOf(getString(R.string.prem_price).replace(",","."));
                Toast.makeText(this, "~"+premiumPrice, Toast.LENGTH_SHORT).show();
            }

            // Example: cloud 12, double scan 3 and price 5 give a combined price of 20. A premium
            // price of 15 then gives a reward of 5 and 25 percent. premP is divided by 12 only
            // after this step, so the saving uses the undivided prices. A combined price of 0
            // would make the percentage NaN or infinite.
            float reward = combinedPrice - premP;
            float rewardInPercent = reward / combinedPrice * 100;
            premP /= 12; // normalise to a month

            float cloudP = 0f;
            try{
                cloudP = Float.valueOf(cloudPrice.replace(",",".")) / 12; // normalise to a month
            } catch (Exception eP) {
                cloudP = Float.valueOf(getString(R.string.cloud_price).replace(",",".")) / 12;
                Toast.makeText(this, "*"+cloudPrice, Toast.LENGTH_SHORT).show();
            }


            // Placeholders: "$" is the monthly cloud price, "§" the monthly premium price, "#" the
            // saving, "*" the percentage and "°" the combined price. "~1" and "~2" open and close
            // bold. With the numbers above, "#" becomes "5" and "*" becomes "25%".
            adText = getString(R.string.ad_text_cloud).replace("$", String.format("%.2f", cloudP) + currency).replace("§", String.format("%.2f", premP) + currency).replace("#", formatPrice(reward) + currency).replace("*", String.format("%.0f", rewardInPercent) + "%").replace("°", formatPrice(combinedPrice) + currency).replace("~1","<b>").replace("~2","</b>");
            // The cloud variant hides all five captions and swaps the headings and the image.
            captionLeft.setVisibility(View.GONE);
            captionLeft2.setVisibility(View.GONE);
            captionMiddle.setVisibility(View.GONE);
            captionMiddle2.setVisibility(View.GONE);
            captionRight.setVisibility(View.GONE);
            headingText.setText(getString(R.string.headline_cloud));
            subHeadingText.setText(getString(R.string.sub_headline_cloud));
            mainImage.setImageResource(R.drawable.mushcloud);

        } else {
            // The declaration text turns "~3" into "<br>" and "~4" into "</br><br></br>". Outside
            // declaration mode, adText keeps the advantages text.
            if (showingDeclaration) adText = getString(R.string.declaration).replace("~3","<br>").replace("~4","</br><br></br>");
        }

        // Example: "Extra: +A +B" becomes "<b>Extra:</b> <br>+ A <br>+ B". Every colon closes
        // bold, and only the opening "<b>" is added here.
        adText = "<b>" + adText.replace("+","<br>+ ").replace(":",":</b>");

        Spanned styledAdText = Html.fromHtml(adText);
        doubleShotText.setText(styledAdText);

   }


}

/*
 * Shows the details of one classified label handed over in the launching Intent's extras. The
 * label's "(Genus species)" part selects a drawable, an image-credit raw file and an edibility
 * icon. It also selects an entry in a raw description text, which is rendered as HTML. When
 * enabled and reachable, the description's Wikipedia link is opened as a mobile page in a WebView,
 * through a translation proxy if its language differs from the device's. onCreate binds the views,
 * reads the two on/off flags from the "sharedPrefs" file, then calls updateVisibility before
 * loadDetails; the switches flip and persist the flags. The static LandingPage.fontSize is shared
 * with other screens and saved under "font_size".
 */
package my.tensorflow.lite.examples.classification;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The view fields are null until onCreate has bound them, so every method that touches a view must
 * run after that.
 */
public class ResultDetails extends AppCompatActivity
{
    /**
     * Mirrors the "offline_desc" preference and only decides visibility; loadDetails builds the
     * description text even while this is false.
     */
    public boolean offlineDesc ;
    /**
     * Mirrors the "online_desc" preference; when false, loadDetails returns before any network
     * check or WebView setup.
     */
    public boolean onlineDesc  ;

    public Button backButton;
    public ScrollView scrollView;
    public ImageView detailImage;
    public ImageView edebilityImage;
    public TextView imageCredit;
    public WebView webView;
    public TextView detailsText;
    public Switch onlineDescSwitch ;
    public Switch offlineDescSwitch ;
    private ImageView fontPlusButton   ;
    private ImageView fontMinusButton  ;

    /**
     * Reads extra "pp" as index lim, shows the label in extra "r"+lim, and sets the picture,
     * edibility icon, credit and description. If the online description is on and the network
     * answers, it then builds a mobile Wikipedia URL and loads it. Exceptions after the "pp" read
     * are caught by the outer handler and only logged, so a bad extra leaves the screen partly
     * filled.
     */
    private void loadDetails()
    {
        Intent intent ;
        // Holds 50 entries while lim+1 entries are read, so lim must be at most 49; a larger value
        // throws inside the loop and the outer handler logs it.
        String[] r = new String[50];
        String[] c = new String[50];
        // A one-element array so the anonymous WebViewClient can write it. It first records
        // whether the extras could be read and is later reused as the page-loaded flag.
        final boolean[] pageLoaded = {true};

        intent  = getIntent();
        String pp = "";
        try
        {
            // When the Intent carries no extras, this throws, the flag is cleared and the method
            // does nothing visible.
            pp = intent.getExtras().getString("pp");
        }
        catch (Exception er)
        {
            pageLoaded[0] = false;
            Log.e("Fehler Inputstream"," ResultDetails l70 "+er.toString());
        }
        if (pageLoaded[0])
        {
            if ((pp != null) && (pp.length() > 0))
            {
                try
                {
                    // A non-numeric "pp" throws NumberFormatException here, which reaches the
                    // outer handler at the end of the method.
                    int lim = Integer.parseInt(pp);
                    hideKeyboard(this);
                    if (intent == null)
                    {
                        finish();
                        return;
                    }

                    for (int i = 0; i < lim + 1; i++)
                    {
                        r[i] = intent.getExtras().getString("r" + Integer.toString(i));
                        c[i] = intent.getExtras().getString("c" + Integer.toString(i));
                    }

                    String latin = "";
                    try {
                        // A label without a "(Genus species)" part gives "" here, and the
                        // latinWords[1] access below then throws into the outer handler.
                        latin = getLatinKey(r[lim]);
                    } catch (Exception err3) {        finish();return; }

                    String[] lat = new String[0];
                    try
                    {
                        // Example: "Name (Genus species) essbar" splits into "Name (Genus species"
                        // and " essbar", so the edibility text is " essbar".
                        lat = r[lim].split("\\)");
                    }
                    catch (Exception e) {
                        Log.e("Fehler Inputstream"," ResultDetails l190 "+e.toString());
                    }
                    // Edibility is the text after the first ')' of the label. The label lookup is
                    // used when no text follows it.
                    String edibility = (lat.length>1)?lat[1]:getEdibility(latin);

                    String[] latinWords = new String[0];
                    try
                    {
                        latinWords = latin.split(" ");
                    }
                    catch (Exception e) {
                        Log.e("Fehler Inputstream"," ResultDetails l190 "+e.toString());
                    }

                    // Builds the raw resource name "_genus_species": only the genus is lowercased,
                    // and getLatinKey has already turned '-' in the species into '_'. This is the
                    // same form getImageResourceName gives the drawable.
                    String credit = loadImageCredit("_" + latinWords[0].toLowerCase() + "_" + latinWords[1]);
                    detailImage.setImageResource(getResources().getIdentifier(getImageResourceName(r[lim]), "drawable", getPackageName()));
                    edebilityImage.setImageResource(getEdibilityIcon(edibility));
                    imageCredit.setText(credit);

                    // The first read follows the current locale's resource. A result under 4
                    // characters, such as "" for no match, triggers a second read from the
                    // English-configured copy via loadDataFile.
                    String theDesc = getDescription(r[lim],false);
                    if(theDesc.length() < 4)
                    {
                        theDesc = getDescription(r[lim],true);
                    }

                    String[] wikiTxt = new String[0];
                    try
                    {
                        // Each description line has the form "Label: value". Wikipedia lines split
                        // into at least three parts because the URL itself contains "https:".
                        wikiTxt = theDesc.split("\n");
                    }
                    catch (Exception e) {
                        Log.e("Fehler Inputstream"," ResultDetails l217 "+e.toString());
                    }
                    // The default is three single spaces, so without a Wikipedia line the later
                    // URL is built from " : ".
                    String[] url = " , , ".split(",");
                    String textHTML = "";

                    for (int i = 0; i < wikiTxt.length; i++)
                    {
                        try
                        {
                            String[] linkPart = wikiTxt[i].split(":");
                            String htmlLine = "";

                            if (linkPart.length > 1)
                            {
                                int q = linkPart[0].indexOf("Wikipedia");

                                if ((q > -1) && (linkPart.length > 2))
                                {
                                    htmlLine = "<u><b>" + linkPart[0] + ":</b></u> " + linkPart[1] + ":" + linkPart[2] + "<br>";

                                    try
                                    {
                                        // The last '/'-segment still ends with "<br>". If its
                                        // second character is upper case, the whole line is
                                        // lowercased, label and URL included. A segment shorter
                                        // than two characters throws and is only logged.
                                        String[] WikiSplit = htmlLine.split("/");
                                        String WikiPage = WikiSplit[WikiSplit.length - 1];

                                        if (Character.isUpperCase(WikiPage.charAt(1)))
                                        {
                                            htmlLine = htmlLine.toLowerCase();
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                        Log.e("ResultDetails l113", e.getLocalizedMessage());
                                    }

                                    // Keeps the parts of the last Wikipedia line seen; a later one
                                    // replaces an earlier one.
                                    url = linkPart;
                                }
                                else
                                {
                                    // Only the text between the first and second ':' is shown. For
                                    // example, "Cap: brown: red" renders as "Cap: brown".
                                    htmlLine = "<u><b>" + linkPart[0] + ":</b></u> " + linkPart[1] + "<br>";
                                }


                                textHTML += htmlLine;
                                try
                                {
                                    // The accumulated HTML is re-rendered after every line, also
                                    // while the offline description is off, so turning it on shows it.
                                    Spanned sp = Html.fromHtml(textHTML);
                                    detailsText.setText(sp);
                                    detailsText.setTextSize(LandingPage.fontSize);
                                }
                                catch (Exception e)
                                {
                                    Log.e("Fehler Inputstream"," ResultDetails l253 "+e.toString());
                                    break;
                                }
                            }
                        }
                        catch (Exception e) {
                            Log.e("Fehler Inputstream"," ResultDetails l253 "+e.toString());
                            break;
                        }
                    }

                    // The attribution is added only for descriptions of more than three lines, and
                    // the loop's text is replaced by this extended version.
                    if (wikiTxt.length > 3)
                    {
                        Spanned sp = Html.fromHtml(textHTML + "<br><i> The original work has been modified from Wikipedia e.g. shortening, summarising, " +
                                "stronger structuring, under the license CC-by-sa 3.0 </i>");
                        detailsText.setText(sp);
                    }
                    scrollView.smoothScrollTo(0, 0);
                    // The reachability check can hold the calling thread for up to five seconds
                    // before this decision.
                    if ((!onlineDesc) || (!isOnline()) || (!isNetworkReachable()))
                    {
                        return;
                    }

                    String lang = url[1] + ":" + url[2];
                    String mobileURL = lang.replace(".wikipedia.org", ".m.wikipedia.org");

                    String deviceLanguage = Locale.getDefault().getLanguage();
                    boolean doTranslateURL = true;

                    int si = mobileURL.indexOf("https://") + 8;
                    int ei = mobileURL.indexOf(".m.wikipedia.org");
                    String country = "";
                    try
                    {
                        country = mobileURL.substring(si, ei);
                    }
                    catch (Exception er)
                    {
                        Log.e("ResultDetails l251",er.getLocalizedMessage());
                    }

                    // A containment test: device language "de" against subdomain "de" skips the
                    // proxy and loads the mobile page directly.
                    if (country.contains(deviceLanguage))
                    {
                        doTranslateURL = false;
                    }
                    if (doTranslateURL) // translate
                    {
                        // Lines of the description were split on "\n" only, so a trailing "\r"
                        // from CRLF data must be removed before the URL is extended.
                        mobileURL = mobileURL.replace("\r", "");
                        mobileURL = mobileURL.replace(country + ".m.wikipedia.org", country + "-m-wikipedia-org.translate.goog");
                        mobileURL += "?_x_tr_sl="+country+"&_x_tr_tl="+deviceLanguage+"&_x_tr_hl="+deviceLanguage+"&_x_tr_pto="+deviceLanguage+",wapp";
                    }

                    // Cleared here so that only the WebViewClient installed next can set it again.
                    pageLoaded[0] = false;
                    // Run directly on the current thread, so the client is installed before the
                    // wait loop and loadUrl.
                    Runnable myRunnable = new Runnable()
                    {
                        @Override
                        public void run()
                        {

                            try
                            {
                                webView.setWebViewClient(new WebViewClient() {
                                    // Links tapped in the page are loaded into this same view, and
                                    // returning true stops the system from handling them
                                    // elsewhere. Each such navigation sets the flag.
                                    public boolean shouldOverrideUrlLoading(WebView view, String url) { view.loadUrl(url); pageLoaded[0] = true; return true; }
                                });
                            }
                            catch (Exception z)
                            {
                                z.printStackTrace();
                                Log.e("ResultDetails l1674",z.getLocalizedMessage());
                            }
                        }
                    };myRunnable.run();

                    // The loop runs until the flag is set or the counter passes wait, whichever
                    // comes first.
                    int cnt = 0;
                    int wait = 100000000;

                    do
                    {
                        cnt++;
                    }
                    while ((!pageLoaded[0])&&(cnt<=wait));

                    // Shown while reported progress is below 100 and dismissed at 100. Since it is
                    // not cancelable, the user cannot close it by tapping outside before then.
                    final ProgressDialog progress = new ProgressDialog(this);
                    progress.setMessage(getString(R.string.loading));
                    progress.setCancelable(false); // disable dismiss by tapping outside of the dialog

                    webView.requestFocus();
                    webView.getSettings().setLightTouchEnabled(true);
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.getSettings().setDomStorageEnabled(true);
                    webView.getSettings().setGeolocationEnabled(true);
                    webView.setSoundEffectsEnabled(true);

                    // Connected: always fetch fresh pages; otherwise: serve only cached copies.
                    webView.getSettings().setCacheMode(isOnline()?WebSettings.LOAD_NO_CACHE:WebSettings.LOAD_CACHE_ONLY);

                    webView.loadUrl(mobileURL);

                    webView.setWebChromeClient(new WebChromeClient() {

                        public void onProgressChanged(WebView view, int progress_local) {

                            try
                            {
                                if (progress != null)
                                {
                                    if(progress_local < 100 ) { progress.show(); }

                                    if(progress_local == 100 ) { progress.dismiss(); }

                                }
                            }
                            catch (Exception e) { Log.e("ResultDetails l295",e.getLocalizedMessage()); }

                        }
                    });
                }
                catch (Exception err2) { Log.e("ResultDetails OnCreateHelper l376",err2.getLocalizedMessage()); }
            } // if (pp != null)
        } // if (pageLoaded[0] == true)

    } // private void loadDetails()

    /**
     * Syncs both switches with their flags and shows or removes the plain text, the font buttons
     * and the WebView. GONE also frees their layout space.
     */
    private void updateVisibility()
    {
        offlineDescSwitch.setChecked(offlineDesc);
        if(offlineDesc) { detailsText.setVisibility(View.VISIBLE); } else { detailsText.setVisibility(View.GONE); }
        fontPlusButton.setVisibility(offlineDesc ? View.VISIBLE : View.GONE);
        fontMinusButton.setVisibility(offlineDesc ? View.VISIBLE : View.GONE);
        onlineDescSwitch.setChecked(onlineDesc);
        if(onlineDesc) { webView.setVisibility(View.VISIBLE); } else { webView.setVisibility(View.GONE); }

    } // private void updateVisibility()

    private boolean isNetworkReachable()
    {
        ExecutorService executor = Executors.newCachedThreadPool();
        Callable<Object> task = new Callable<Object>()
        {
            @Override
            public Object call()
            {
                String res = "";
                try { res = new ConnectivityCheckTask().execute("www.google.com").get(); }
                catch (ExecutionException | InterruptedException e) {e.printStackTrace();res = null;}
                return (!res.equals(""));
            }
        };
        Future<Object> future = executor.submit(task);
        try
        {
            Object result = future.get(5, TimeUnit.SECONDS);
            return Boolean.TRUE.equals(result);
        }
        catch (TimeoutException ex) {}
        catch (InterruptedException e) { e.printStackTrace(); }
        catch (ExecutionException e) { e.printStackTrace(); }
        finally { executor.shutdownNow(); }

        return false;

    } //private boolean isNetworkReachable()

    /**
     * On API 24 and newer, the first locale of the user's list is used; older versions use the
     * default Locale. The result is a language code such as "de".
     */
    private String getDeviceLanguage()
    {
        Locale defLocal = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            defLocal = LocaleList.getDefault().get(0);
        }
        else
        {
            defLocal = Locale.getDefault();
        }
        return defLocal.getLanguage();


    } // private String getDeviceLanguage()

    /**
     * getCurrentFocus can be null, so a fresh View is made to always have something to pass to
     * hideSoftInputFromWindow.
     */
    public static void hideKeyboard(Activity activity)
    {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View f = activity.getCurrentFocus();
        if (null == f) f = new View(activity);
        inputMethodManager.hideSoftInputFromWindow(f.getWindowToken(), 0);
    }

    /**
     * True only when an active network exists and reports itself connected; having a network alone
     * is not enough.
     */
    private boolean isOnline()
    {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return ((activeNetwork != null) && (activeNetwork.isConnected()));

    } // private boolean isOnline()

    /**
     * Writes to the private "sharedPrefs" file that the getters below read. apply() stores the
     * change in memory at once and writes it to disk in the background.
     */
    public void saveBooleanPref(String prefKey,boolean value)
    {
        SharedPreferences sharedPreferences;
        sharedPreferences =  getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(prefKey, value);
        editor.apply();

    } // public void saveBooleanPref(String prefKey,boolean value)

    /**
     * Unset keys read as false, so both descriptions start switched off on first launch.
     */
    public boolean getBooleanPref(String prefKey)
    {
        SharedPreferences sharedPreferences;
        sharedPreferences =  getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(prefKey,false);

    }

    /**
     * Unset keys read as 0, which is what the font size starts at before any button press.
     */
    public int getIntPref(String prefKey)
    {
        SharedPreferences sharedPreferences;
        sharedPreferences =  getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
        return sharedPreferences.getInt(prefKey,0);

    }

    public void applyFontSize()
    {
        detailsText.setTextSize(LandingPage.fontSize);
    }

    /**
     * Reads the raw resource named img and formats it as a credit line; a missing resource leaves
     * " ". Fields are split on ';'. One, two or more than three fields return the text unchanged.
     * With three fields, a short third field containing "4" gives "<first or second field>, CC BY
     * 2.0", e.g. "Author;Source;4" gives "Author, CC BY 2.0". Otherwise the result is "first
     * (second) third", e.g. "Author (Source) License".
     */
    public String loadImageCredit(String img)
    {
        String packageName = getPackageName();
        String txt = " ";

        try
        {
            InputStream txtStream = getResources().openRawResource(this.getResources().getIdentifier(img, "raw", packageName));
            // The buffer is sized from available(), and the loop reads until the end of the
            // stream.
            byte[] b = new byte[txtStream.available()];
            while (txtStream.read(b) != -1) { }
            txtStream.close();
            txt = new String(b);
        }
        catch (Exception e1)
        {
            Log.e("ResultDetails l420",e1.getLocalizedMessage());
        }

        // This is an identity test: it holds only when the read failed, because txt then still
        // refers to the same literal.
        if (txt == " ") { return txt; }

        try
        {
            String[] credits = txt.split(";");
            if (credits.length == 1)
            {
                return txt;
            }

            if (credits.length == 2)
            {
                return txt;
            }

            if (credits.length == 3)
            {
                int mon = credits[2].indexOf("4");
                String author = "";

                if ((mon > -1) && (credits[2].length() < 3))
                {
                    if (credits[0].length() > 1)
                    {
                        author = credits[0];
                    }
                    else if (credits[1].length() > 1)
                    {
                        author = credits[1];
                    }

                    return author + ", CC BY 2.0";
                }

                if (credits[1] == credits[2])
                {
                    author = credits[1];
                }
                else if (credits[0].length() > 1)
                {
                    author = credits[0];
                }
                else if (credits[1].length() > 1)
                {
                    author = credits[1];
                }

                author = credits[0]+ " ("+credits[1]+") "+credits[2];
                return author;
            }

        }
        catch (Exception er)
        {
            Log.e("Fehler Inputstream"," ResultDetails l457 "+er.toString());
        }

    return txt;

    }

    /**
     * Builds a separate Resources object whose configuration says English and reads res_530
     * through it. The result is the English-qualified copy whatever the device locale is. It
     * returns the whole text, or null if the read fails.
     */
    public String loadDataFile()
    {
        String enText = null;
        String deviceLanguage = getDeviceLanguage();

        Configuration current_config = new Configuration(this.getResources().getConfiguration());
        current_config.locale = new Locale("en");
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        Resources custom_resources = new Resources(this.getAssets(), dm, current_config);

        try
        {
            InputStream txtStream = custom_resources.openRawResource(R.raw.res_530);
            byte[] b = null;

            if(txtStream != null)
            {
                b = new byte[txtStream.available()];
                while (txtStream.read(b) != -1) ;
                txtStream.close();
            }

            enText = null;
            if(b != null) {  enText = new String(b);  }
        }
        catch (Exception e)
        {
            Log.e("ResultDetails l572",e.getLocalizedMessage());
            Log.e("Fehler Inputstream",""+e.toString());
        }

           current_config.locale = new Locale(deviceLanguage);
           dm = new DisplayMetrics();
           this.getWindowManager().getDefaultDisplay().getMetrics(dm);
           custom_resources = new Resources(this.getAssets(), dm, current_config);

           if(enText != null) {  return (new String(enText)); }

          return enText;

    } // public String loadDataFile()

    /**
     * Takes the lowercased "genus species" between the label's parentheses and loads the
     * description text. With refresh, the English copy is used; otherwise the current locale's. It
     * then walks the '#'-separated entries and returns the first entry whose key position passes
     * the checks below, with braces removed, or "" otherwise.
     */
    public String getDescription(String label, Boolean refresh)
    {
        String deviceLanguage = getDeviceLanguage();

        String latin = label;

        try
        {
            // Example: "Name (Genus species) x" gives "genus species" after lowercasing. Without
            // '(' this throws, and the whole label is lowercased and used as the key.
            String[] parts = label.split("\\(");
            latin = parts[1];
            parts = latin.split("\\)");
            latin = parts[0];
        }
        catch (Exception err) { Log.e("ResultDetails l273",err.getLocalizedMessage());}


        latin = latin.toLowerCase();

        String enText = null;

        if (refresh)
        {
            enText = loadDataFile();
        }
        else
        {
            try
            {
                // getResources() follows the device locale here. On an exception, enText becomes "
                // ", the key search then finds nothing, and "" is returned.
                InputStream binaryStream = getResources().openRawResource(R.raw.res_530);
                byte[] b = null;

                if(binaryStream != null)
                {
                    b = new byte[binaryStream.available()];
                    while (binaryStream.read(b) != -1) ;
                    binaryStream.close();
                    enText = new String(b);
                }
                else
                {
                    enText = loadDataFile();
                }
            } // try
            catch (Exception e) { Log.e("ResultDetails l284",e.getLocalizedMessage()); Log.e("Fehler Inputstream",""+e.toString()); enText = " "; } // catch

        } // else

        try
        {
           if (latin.length() > 0)
           {
                int treffer = 0; // 0 || 1

                int startIndex = 0;
                int endIndex = 0;
                int multi = 5;

                String text = enText;
                // The key is searched in a lowercased copy so case does not matter. Positions
                // found there are applied to the original text, which assumes lowercasing keeps
                // the length.
                String lText = text.toLowerCase();

                // each entry starts at '#'; its text runs from the first '{' up to the next '#'
                do
                {
                    startIndex = text.indexOf("#", endIndex);
                    endIndex = text.indexOf("#", startIndex + 1);
                    // p1 is the entry's first '{'. p3 is the first ':' after the next '{', and p4
                    // is the '}' after that colon. The key counts only if it starts within two
                    // characters after p3 and before p4.
                    int p1 = text.indexOf("{", startIndex + 1);
                    int p3 = text.indexOf(":", text.indexOf("{", p1 + 1) + 1);
                    int p4 = text.indexOf("}", p3 + 1);
                    int index1 = lText.indexOf(latin, startIndex);

                    // The last entry has no following '#', so it runs to the end of the text.
                    if ((startIndex > -1) && (endIndex < 0))
                    {
                        endIndex = lText.length();
                    }

                    // No later occurrence of the key, or no entry left after the last one, means
                    // no entry can match, so the scan stops and "" is returned.
                    if ((index1 < 0) || (startIndex < 0))
                    {
                        break; // out while
                    }

                    if ((index1 < endIndex) && (index1 > -1) && (index1 > p1) && (index1 < p4) && (index1 - p3 < 3))
                    {
                        // The returned text runs from the entry's first '{' to the next '#', with
                        // all braces deleted.
                        text = text.substring(p1, endIndex).replace("{", "").replace("}", "");

                        treffer = 1;
                    }

                    // Skip-ahead step. If the next occurrence of the key lies more than five entry
                    // lengths past this entry's end, the next '#' search restarts near it.
                    // Example: an entry spanning 2800..3000 gives skipDistance = 1000; a hit at 50000 moves
                    // endIndex to 49000.
                    int skipDistance = (endIndex - startIndex) * multi;

                    if ((index1 - endIndex) > skipDistance)
                    {
                        endIndex = index1 - skipDistance;
                    }
                } while ((endIndex >= 0) && (treffer == 0)); // do

                if (treffer == 1)  { return text;} else {return "";}
            }// if (latin.length() > 0)
        } // try
        catch (Exception e) { Log.e("ResultDetails l549",e.getLocalizedMessage()); }

        return "";

    } // public String getDescription(String label, Boolean refresh)

    /**
     * Looks up the name in labels.txt and returns what follows the first ") ". Example: "Name
     * (Genus species) essbar" gives "essbar". When several lines are joined with ';', the tail
     * runs on to the next ") ". No tail gives "giftig", and an exception gives "".
     */
    public String getEdibility(String latin)
    {
        try
        {
            String labelLine = lookupLabels(latin, false);
            String[] parts = labelLine.split("\\) ");
            return (parts.length>1)?parts[1]:"giftig";
        }
        catch (Exception err) { Log.e("ResultDetails l643",err.getLocalizedMessage()); return ""; }

    } // public String getEdibility(String latin)

    /**
     * Substrings are tested in a fixed priority, "dlich", "giftig", "ungenie", then "essbar", so
     * text containing both "giftig" and "essbar" gets the giftig icon. No match or a null text
     * keeps the toedlich icon.
     */
    int getEdibilityIcon(String text)
    {
        int iconID = R.drawable.toedlich;

        try
        {
            int tdl = text.indexOf("dlich");
            int tdg = text.indexOf("giftig");
            int tdu = text.indexOf("ungenie");
            int tde = text.indexOf("essbar");

            iconID = R.drawable.toedlich;

            if (tdl > -1) { iconID = R.drawable.toedlich; }
            else if (tdg > -1) {iconID = R.drawable.giftig; }
            else if (tdu > -1) {iconID = R.drawable.ungeniessbar; }
            else if (tde > -1) {iconID = R.drawable.essbar; }
        }
        catch (Exception err) { Log.e("ResultDetails GetEdebilityIdentifier l654",err.getLocalizedMessage()); }

            return iconID;

    } // int getEdibilityIcon(String text)

    /**
     * Returns the first two words between the parentheses, with '-' in the second word turned into
     * '_' and case kept. Example: "Name (Genus spe-cies var) x" gives "Genus spe_cies". A null
     * label, missing parentheses or a one-word name give "".
     */
    String getLatinKey(String label)
    {
      try
        {
            if (label == null)
            {
              return "";
            } //if (label == null)

            String latin = "";
            latin = label;

        try
        {
            String[] parts = label.split("\\(");
            latin = parts[1];
            parts = latin.split("\\)");
            latin = parts[0];

            String[] lat = latin.split(" ");

            lat[1] = lat[1].replace("-", "_");
            return (lat.length > 1)?(lat[0] + " " + lat[1]):"about";
        } catch (Exception err) { Log.e("ResultDetails l377", err.getLocalizedMessage()); return ""; }

      }
      catch (Exception err) { Log.e("ResultDetails GetLatin l676",err.getLocalizedMessage()); return ""; }

    } // String getLatinKey(String label)

   /**
    * Same extraction as getLatinKey, but returns "_" + lowercased genus + "_" + species. Example:
    * "Name (Genus spe-cies) x" gives "_genus_spe_cies". Any failure, including a null label, gives
    * "about".
    */
   public String getImageResourceName(String label)
   {
        try
        {
            String[] lat = new String[0];
            String[] teil = new String[0];

            String[] labelParts = (label != null) ? label.split("\\(") : null;
            teil = (labelParts != null) ? labelParts : teil;

            lat = teil[1].split("\\)");
            lat = lat[0].split(" ");
            lat[1] = lat[1].replace("-", "_");
            if (lat.length > 1)
            {
                return "_" + lat[0].toLowerCase() + "_" + lat[1];
            }
            return "about";
        }
        catch (Exception err) {}

        return "about";

    } // public String getImageResourceName(String label)

    /**
     * Collects the full lines of labels.txt that contain the prepared name, joined with ';'. With
     * justFirst, only the text before '(' is searched, with spaces removed. The loop advances one
     * match at a time and returns after indexOf reports no further match.
     */
    public String lookupLabels(String latin, boolean justFirst)
    {
        String labels = "";
        String found = "";
        String title = "";
        String insert = "";
        String result = "";
        int ptr = 0;
        boolean done = false;

        try
        {
            // Drops one leading non-letter, e.g. "_genus species" becomes "genus species". An
            // empty string throws here, and "" is returned.
            if (!Character.isLetter(latin.charAt(0)) && latin.length() > 1)
            {
                latin = latin.substring(1);
            }
            found = ResultsView.capitalize(latin);

            String[] nameParts = found.split("\\(");

            title = found;

            if (justFirst) { title = nameParts[0].replace(" ", ""); }

            try
            {
                labels = readAsset("labels.txt");
            }
            catch (Exception e)
            {
                labels = ""; Log.e("ResultDetails l414 labels read error",""+e.toString());
            }

            while (true)
            {
                if (done) { return result; }

                ptr = labels.indexOf(title,ptr+1);

                int pos = labels.indexOf("\n", ptr);

                // Start of the line holding the match; with no earlier newline this is 0.
                int ptr2 = labels.lastIndexOf("\n", ptr) + 1;
                if (ptr2 == -1) { ptr2 = 0; }

                int pos1 = ptr;
                int ff = 2;
                int krit = 3;
                int q = ptr - ff;

                // pos2 is the first '(' at or after two characters before the match, and a hit is
                // kept when the match starts less than three characters past it. A name directly
                // after '(', as in "(Genus species)", meets this.
                int pos2 = labels.indexOf("(", q);

                // The separator is added only once result already holds more than one character,
                // so the first line carries no leading ';'.
                insert = (result.length() > 1)?";":"";

                if ((pos1 - pos2 < krit) && (pos1 > -1) && (pos > -1))
                {
                    insert += labels.substring(ptr2, pos);
                    result +=insert;
                }

                done = (ptr< 0);

            } // while
        }
        catch (Exception e)
        {
            Log.e("ResultDetails l666 labels read error",""+e.toString());
        }

        return result;

    }// public String lookupLabels(String latin, boolean justFirst)

    /**
     * Reads the whole asset with one read call into a buffer sized by available() and decodes it
     * with the default charset. Any failure returns "".
     */
    public String readAsset(String file)
    {
        String retval = "";
        try
        {
           InputStream is = getAssets().open(file);
           int size = is.available();
           byte[] buffer = new byte[size];
           is.read(buffer);
           is.close();
           retval = new String(buffer);

        }
        catch (Exception wt) { Log.e("ResultDetails l454",wt.getLocalizedMessage());}

        return retval;

    }// public String readAsset(String file)

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Keeps the soft keyboard hidden whenever this window gets focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.details_item_web);

        detailImage  = findViewById(R.id.detail_image);
        edebilityImage = findViewById(R.id.edebility);
        backButton   = findViewById(R.id.quiz_button_back);
        scrollView   = findViewById(R.id.main_scroll_view);
        imageCredit  = findViewById(R.id.details_image_credit);
        webView      = findViewById(R.id.details_webview) ;
        detailsText  = findViewById(R.id.details_text) ;
        fontPlusButton   = findViewById(R.id.font_plus) ;
        fontMinusButton  = findViewById(R.id.font_minus) ;
        onlineDescSwitch = findViewById(R.id.online_desc_switch) ;
        offlineDescSwitch = findViewById(R.id.offline_desc_switch) ;
        offlineDesc = getBooleanPref("offline_desc");
        onlineDesc  = getBooleanPref("online_desc");

        // updateVisibility must run after the views are bound and the flags are read, because it
        // dereferences both.
        updateVisibility();
        loadDetails();

        onlineDescSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Turning the online switch on reloads everything so the WebView gets a URL.
                // Turning it off only hides the view.
                onlineDesc = !onlineDesc;
                saveBooleanPref("online_desc",onlineDesc);
                if(onlineDesc)
                {
                    loadDetails();
                }

                updateVisibility();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                finish();
            }
        });

        offlineDescSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                offlineDesc = !offlineDesc;
                saveBooleanPref("offline_desc",offlineDesc);
                updateVisibility();

            }
        });

        // Each drag event delivered to the switch toggles the flag once, the same as a click.
        onlineDescSwitch.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View view, DragEvent dragEvent) {

                onlineDesc = !onlineDesc;
                saveBooleanPref("online_desc",onlineDesc);
                if(onlineDesc)
                {
                    loadDetails();
                }

                updateVisibility();
                return true;
            }
        });

        offlineDescSwitch.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View view, DragEvent dragEvent) {

                offlineDesc = !offlineDesc;
                saveBooleanPref("offline_desc",offlineDesc);
                updateVisibility();
                return true;
            }
        });

        if(!offlineDesc)
        {
            fontPlusButton.setVisibility(View.GONE);
            fontMinusButton.setVisibility(View.GONE);
        }

        // The size is read after loadDetails has already run, so the first rendering uses whatever
        // LandingPage.fontSize held before.
        LandingPage.fontSize= getIntPref("font_size");

        fontPlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                int fs = LandingPage.fontSize;

                // The size stays within 5..30 through the buttons. From the first-launch value 0,
                // plus gives 1, and minus does nothing until the size exceeds 5.
                if (fs < 30)
                {
                    LandingPage.fontSize = ++fs;
                    applyFontSize();
                    saveFontSize();
                }
            }
        });

        fontMinusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                int fs = LandingPage.fontSize;

                if (fs > 5)
                {
                    LandingPage.fontSize = --fs;
                    applyFontSize();
                    saveFontSize();
                }


            }
        });

    } // onCreate(Bundle savedInstanceState)

    /**
     * Persists the shared size under "font_size", the key onCreate reads back through getIntPref.
     */
    public void saveFontSize()
    {

        SharedPreferences sharedPreferences;
        sharedPreferences = getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("font_size", LandingPage.fontSize);
        editor.apply();

    }

} // class

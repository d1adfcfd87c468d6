/*
 * Supplies five onboarding pages to a ViewPager. instantiateItem inflates each page on demand from
 * one of three layouts chosen by position. Page 0 is a welcome page, pages 1 to 3 each show a
 * negative and a positive example side by side, and page 4 holds only text. Titles and texts are
 * copied from OnboardingActivity's static arrays when the adapter is built, and they are rendered
 * as HTML. The inflated view itself serves as the page key, which isViewFromObject and destroyItem
 * both rely on.
 */
package my.tensorflow.lite.examples.classification;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

// Pager adapter filling the onboarding slides with images and texts
public class SliderAdapter extends PagerAdapter {

    // Variables
    private Context context;
    /**
     * Looked up again from the stored context on every instantiateItem call.
     */
    private LayoutInflater inflater;
    // Base text size
    private int textSizeBase = 12;
    // Dynamic lists and corresponding images
    public int[] negativeImages = {
            R.drawable.welcome2,
            R.drawable.zu_klein,
            R.drawable.nur_hut,
            R.drawable.bad_backgr,
            0
    };
    /**
     * Both image arrays are indexed by page position. Entry 4 is 0 and is never read, because the
     * last page sets no image.
     */
    public int[] positiveImages = {
            R.drawable.welcome2,
            R.drawable.nah_genug,
            R.drawable.optimal,
            R.drawable.good_background,
            0
    };
    /**
     * These initializers run when the adapter is constructed, so the arrays hold whatever
     * OnboardingActivity's arrays contain at that moment. Those arrays need at least five entries,
     * or construction throws ArrayIndexOutOfBoundsException.
     */
    public String[] titles = {
            OnboardingActivity.titles[0],
            OnboardingActivity.titles[1],
            OnboardingActivity.titles[2],
            OnboardingActivity.titles[3],
            OnboardingActivity.titles[4]
    };
    public String[] captions = {
            OnboardingActivity.captions[0],
            OnboardingActivity.captions[1],
            OnboardingActivity.captions[2],
            OnboardingActivity.captions[3],
            OnboardingActivity.captions[4]
    };
    public String[] negativeTexts = {
            OnboardingActivity.negativeTexts[0],
            OnboardingActivity.negativeTexts[1],
            OnboardingActivity.negativeTexts[2],
            OnboardingActivity.negativeTexts[3],
            OnboardingActivity.negativeTexts[4]
    };
    public String[] positiveTexts = {
            OnboardingActivity.positiveTexts[0],
            OnboardingActivity.positiveTexts[1],
            OnboardingActivity.positiveTexts[2],
            OnboardingActivity.positiveTexts[3],
            OnboardingActivity.positiveTexts[4]
    };

    // Constructor
    public SliderAdapter(Context context) {
        this.context = context;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so an identity comparison is
        // the whole check.
        return view == object;
    }

    @Override
    public int getCount() {
        // The page count follows the titles array, which has five entries and matches the position
        // branches 0, 1 to 3, and 4 in instantiateItem.
        return titles.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Stays null only for a position outside 0 to 4, which a five-page count never requests.
        View view = null;
        // First slide: welcome screen
        if (position == 0) {
            view = inflater.inflate(R.layout.slide_layout, container, false);
            // The page is added to the container here, as PagerAdapter expects of instantiateItem,
            // and is then returned as its key.
            container.addView(view);
            ImageView slideImageView = view.findViewById(R.id.imageView1);
            TextView slideHeading = view.findViewById(R.id.tvHeading);
            TextView slideDescription = view.findViewById(R.id.tvDescription);
            // set image and texts
            slideImageView.setImageResource(negativeImages[position]);
            slideHeading.setText(Html.fromHtml(titles[position]));
            slideDescription.setText(Html.fromHtml(negativeTexts[position]));
            // Text sizes are offsets from textSizeBase in scaled pixels, the unit
            // TextView.setTextSize(float) uses. The welcome heading gets 12 + 10 = 22 and its
            // description 12 + 6 = 18.
            slideHeading.setTextSize(textSizeBase + 10);
            slideDescription.setTextSize(textSizeBase + 6);
        }
        // Slides 1 to 3: comparison of bad and good example
        else if (position > 0 && position < 4) {
            // The comparison layout holds two image, heading and description groups. The views
            // ending in 2 get the positive image, caption and text. The plain ones get the
            // negative image, title and text, and both groups are sized 16 and 14.
            view = inflater.inflate(R.layout.slide_layout2, container, false);
            container.addView(view);
            ImageView comparisonImageView = view.findViewById(R.id.imageView2);
            TextView comparisonHeading = view.findViewById(R.id.tvHeading2);
            TextView comparisonDescription = view.findViewById(R.id.tvDescription2);
            comparisonImageView.setImageResource(positiveImages[position]);
            comparisonHeading.setText(Html.fromHtml(captions[position]));
            comparisonDescription.setText(Html.fromHtml(positiveTexts[position]));
            // Get ids
            ImageView slideImageView = view.findViewById(R.id.imageView1);
            TextView slideHeading = view.findViewById(R.id.tvHeading);
            TextView slideDescription = view.findViewById(R.id.tvDescription);
            // set image and texts of the first example
            slideImageView.setImageResource(negativeImages[position]);
            slideHeading.setText(Html.fromHtml(titles[position]));
            slideDescription.setText(Html.fromHtml(negativeTexts[position]));
            slideHeading.setTextSize(textSizeBase + 4);
            slideDescription.setTextSize(textSizeBase + 2);
            comparisonHeading.setTextSize(textSizeBase + 4);
            comparisonDescription.setTextSize(textSizeBase + 2);
        }
        // Show when last screen should be shown
        else if (position == 4) {
            // On the last page only the heading and description are filled, from titles[4] and
            // negativeTexts[4], at sizes 20 and 14.
            view = inflater.inflate(R.layout.slide_layout3, container, false);
            container.addView(view);
            TextView slideHeading = view.findViewById(R.id.tvHeading);
            TextView slideDescription = view.findViewById(R.id.tvDescription);
            // set the texts
            slideHeading.setText(Html.fromHtml(titles[position]));
            slideDescription.setText(Html.fromHtml(negativeTexts[position]));
            slideHeading.setTextSize(textSizeBase + 8);
            slideDescription.setTextSize(textSizeBase + 2);
        }
        // Return View
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast requires the root of each of the three layouts to be a RelativeLayout; any
        // other root type throws ClassCastException here.
        container.removeView((RelativeLayout) object);
    }

}

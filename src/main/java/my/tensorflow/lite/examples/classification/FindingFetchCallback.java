package my.tensorflow.lite.examples.classification;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

/**
 * Callback of LandingPage.refreshFinding: the finding's cloud object is fetched by its id and then
 * overwritten with the local finding (LandingPage.dispatchUploadDone).
 */
class FindingFetchCallback implements GetCallback<ParseObject> {
    final LandingPage page;
    final ParseRecord finding;

    FindingFetchCallback(LandingPage page, ParseRecord finding) {
        this.page = page;
        this.finding = finding;
    }

    @Override
    public void done(ParseObject obFinding, ParseException e) {
        LandingPage.dispatchUploadDone(page, finding, obFinding, e);
    }
}

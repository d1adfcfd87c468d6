package my.tensorflow.lite.examples.classification;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

/**
 * Callback of LandingPage.deleteQueuedFindings: each finding queued for deletion is fetched by its id
 * and then flagged as deleted (LandingPage.dispatchDeleteDone).
 */
class FindingLoadCallback implements GetCallback<ParseObject> {
    final LandingPage page;

    FindingLoadCallback(LandingPage page) {
        this.page = page;
    }

    @Override
    public void done(ParseObject obFinding, ParseException e) {
        LandingPage.dispatchDeleteDone(page, obFinding, e);
    }
}

/*
 * Passes a Parse query's result list and error, unchanged, to the static
 * HallOfFameActivity.handleQueryResult, together with the activity given at construction.
 */
package my.tensorflow.lite.examples.classification;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.List;

/**
 * Query callback of HallOfFameActivity; forwards the week's best scores to
 * HallOfFameActivity.handleQueryResult.
 */
class HallOfFameCallback implements FindCallback<ParseObject> {
    /**
     * Held until the query finishes.
     */
    final HallOfFameActivity activity;

    HallOfFameCallback(HallOfFameActivity activity) {
        this.activity = activity;
    }

    @Override
    public void done(List<ParseObject> objects, ParseException e) {
        HallOfFameActivity.handleQueryResult(activity, objects, e);
    }
}

package my.tensorflow.lite.examples.classification;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

/**
 * Callback of ResultsView.syncFinding: forwards the fetched cloud finding and the local one to
 * ResultsView.onSaveFindingResult.
 */
class SaveFindingCallback implements GetCallback<ParseObject> {
    final ResultsView view;
    final ParseRecord record;

    SaveFindingCallback(ResultsView view, ParseRecord record) {
        this.view = view;
        this.record = record;
    }

    @Override
    public void done(ParseObject finding, ParseException e) {
        ResultsView.onSaveFindingResult(view, record, finding, e);
    }
}

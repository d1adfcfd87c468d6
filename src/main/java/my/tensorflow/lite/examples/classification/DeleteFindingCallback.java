package my.tensorflow.lite.examples.classification;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

/**
 * Callback of ResultsView.deleteFinding: forwards the fetched cloud finding and its id to
 * ResultsView.onDeleteFindingResult.
 */
class DeleteFindingCallback implements GetCallback<ParseObject> {
    final ResultsView view;
    final String id;

    DeleteFindingCallback(ResultsView view, String id) {
        this.view = view;
        this.id = id;
    }

    @Override
    public void done(ParseObject finding, ParseException e) {
        ResultsView.onDeleteFindingResult(view, id, finding, e);
    }
}

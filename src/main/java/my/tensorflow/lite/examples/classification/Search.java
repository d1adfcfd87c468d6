/*
 * Searches the lines of the labels.txt asset for a typed query and opens ResultsView with the
 * matching lines. A button click hands the query to searchLabels, which reads the asset through
 * readAsset and tests each line, after formatLabel rewrites it into a display form, for containing
 * the lowercased query. removeDuplicates then strips repeated lines in place. Up to 40 matches
 * travel to ResultsView as string extras; with none, a dialog and a toast appear instead.
 */
package my.tensorflow.lite.examples.classification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Search extends AppCompatActivity {

    private EditText searchField;
    private Button searchButton;
    /**
     * Reassigned on each search click; holds the raw label lines that matched the latest query.
     */
    public List<String> results = new ArrayList<>();


    /**
     * Mutates and returns the same list, keeping the first occurrence of each string; an O(n²)
     * scan that shifts later entries left when a repeat is found.
     */
    public static List<String> removeDuplicates(List<String> list) {
        boolean duplicate;
        for (int outer = 0; outer < list.size(); outer++) {
            duplicate = false;
            try {
                for (int inner = outer + 1; inner < list.size(); inner++) {
                    if (list.get(outer).equals(list.get(inner)))
                        duplicate = true;
                    // Once a repeat is seen at inner, every later slot takes its right neighbour
                    // and the last slot is removed, so one copy disappears per pass: [a,b,a,c]
                    // becomes [a,b,c,c] and then [a,b,c].
                    if (duplicate) {
                        if (inner < list.size() - 1) {
                            list.set(inner, list.get(inner + 1));
                        } else {
                            list.remove(inner);
                        }
                    }
                }
            } catch (Exception e) {}
            // Re-examines the same outer index, because only one repeat is removed per pass.
            if (duplicate) outer--;
        }
        return list;
    }

    /**
     * Reads the whole asset in one read sized by available() and decodes it with the default
     * charset; any failure yields an empty string.
     */
    public String readAsset(String assetName) {
        String string;
        InputStream stream;
        try {
            stream = getAssets().open(assetName);
            byte[] buffer = new byte[stream.available()];
            stream.read(buffer);
            stream.close();
            string = new String(buffer);
        } catch (Exception e) {
            string = "";
        }
        return string;
    }

    public List<String> searchLabels(String query) {
        List<String> matches = new ArrayList<>();
        String labelsAsString;
        // Queries shorter than two characters return an empty list without reading the asset.
        if(query.length() >= 2) {
            query = query.toLowerCase();
        } else {
            return matches;
        }
        try {
            labelsAsString = this.readAsset("labels.txt");
        } catch (Exception e) {
            Log.e("labels read error", "" + e.toString());
            labelsAsString = "";
        }
        String[] labels = labelsAsString.split("\n");
        // Blanks the first line so it can never match, since a query of two or more characters is
        // never contained in " ".
        labels[0] = " ";
        for(String label : labels) {
            // Matching is a case-insensitive substring test on the formatted text, but the
            // unformatted line is what gets stored.
            if (formatLabel(label).toLowerCase().indexOf(query, 0) > -1) {
                matches.add(label);
            }
        }
        return matches;
    }

    /**
     * Turns a line shaped like "X (Genus species) name" into a string resource for Genus_species
     * followed by " (Genus species) ", then the resource named name. If a lookup fails, the
     * normalized text is kept instead.
     */
    public String formatLabel (String labelName) {
        try {
            labelName = labelName.replace(" (", "(");
            labelName = labelName.replace(") ", ")");
            labelName = labelName.replace("ö", "oe");
            labelName = labelName.replace("ß", "ss");
            labelName = labelName.replace("jung ","");
            labelName = labelName.replace("-", "_");
        } catch (Exception e) {}
        String label = "";
        String labelGer = "";
        try {
            // Text after the first ")" becomes the second part and text between "(" and the next
            // ")" the inner part; a line without brackets throws here, leaving both empty.
            labelGer = labelName.split("\\)")[1];
            labelGer = labelGer.replace("toedlich giftig", "toedlich");
            label = labelName.split("\\(")[1];
            label = label.split("\\)")[0];
            // getIdentifier returns 0 for an unknown name and getString then throws, so labelGer
            // keeps its raw text.
            labelGer = getString(getResources().getIdentifier(labelGer, "string", getPackageName()));
        } catch (Exception e) {}
        try {
            // Needs at least two space-separated words, e.g. "Genus species" gives
            // "Genus_species"; fewer words throws, and labelName keeps its normalized form.
            String labelID = label.split(" ")[0] + "_" + label.split(" ")[1];
            String labelBT = getString(getResources().getIdentifier(labelID, "string", getPackageName()));
            labelName = labelBT + " (" + label + ") " + labelGer;
        } catch (Exception e) {

        }
        return labelName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);

        searchField = findViewById(R.id.search_text);
        searchButton = findViewById(R.id.search_button);

        searchField.requestFocus();
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = searchField.getText().toString();
                SplashActivity.splashBitmap = null;
                results = searchLabels(text);
                if(results.size() > 0) {
                    results = removeDuplicates(results);
                    int count = results.size();
                    // Caps the extras at 40 entries.
                    count = Math.min(count, 40);
                    if(count > 0) {
                        Intent intent = new Intent(getBaseContext(), ResultsView.class);
                        for (int i = 0; i < count; i++) {
                            // Each result i is sent under "r"+i with "-1" under "c"+i, and "y"
                            // carries the count as a string.
                            intent.putExtra("r" + Integer.toString(i), results.get(i));
                            intent.putExtra("c" + Integer.toString(i), "-1");
                        }
                        intent.putExtra("y", Integer.toString(count));
                        startActivity(intent);
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            Search.this);
                    View dialogView = getLayoutInflater().inflate(R.layout.not_found_dialog, null);
                    builder.setView(dialogView);
                    final AlertDialog dialog = builder.create();
                    TextView dialogMessage = dialogView.findViewById(R.id.dialog_message);
                    Button dialogResetButton = dialogView.findViewById(R.id.dialog_reset_button);
                    Button dialogCancelButton = dialogView.findViewById(R.id.dialog_cancel_button);
                    dialogResetButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Clears the query so the user can type a new search.
                            searchField.setText("");
                            dialog.dismiss();
                        }
                    });
                    dialogCancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    Toast.makeText(Search.this, searchField.getText() + " " + getString(R.string.not_found), Toast.LENGTH_SHORT).show();
                }
            }
        });

        searchField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Consumes the Enter key-down so the field does not handle it; all other events
                // pass through.
                if (event.getAction() == KeyEvent.ACTION_DOWN &&
                        keyCode == KeyEvent.KEYCODE_ENTER) {
                    return true;
                }
                return false;
            }
        });
    }
}

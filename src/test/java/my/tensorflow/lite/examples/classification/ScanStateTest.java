/*
 * Drives ClassifierActivity through Robolectric with hand-made result lists and static fields of
 * CameraActivity and SplashActivity. One test checks when showResults sets hasResult; the other
 * checks how an evaluation launch treats the stored orientation and pending flag. The static
 * fields outlive each launch, so the steps within a test depend on their order.
 */
package my.tensorflow.lite.examples.classification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tflite.Classifier;

/** A scan counts by the thresholds the landing page sets, and an evaluation keeps its crop's rotation. */
@RunWith(RobolectricTestRunner.class)
public class ScanStateTest {

    /**
     * Ten results with only the top entry varying; the nine fillers sit at 0.01.
     */
    private static List<Classifier.Recognition> ranked(String top, float confidence) {
        List<Classifier.Recognition> results = new ArrayList<>();
        results.add(new Classifier.Recognition(top, confidence));
        for (int i = 1; i < 10; i++) {
            results.add(new Classifier.Recognition("Fly agaric (Amanita muscaria) giftig", 0.01f));
        }
        return results;
    }

    private static ClassifierActivity scanner() {
        // The "*" extra chooses the mode: "Scan" here, "Evaluation" below.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ClassifierActivity.class).putExtra("*", "Scan");
        return Robolectric.buildActivity(ClassifierActivity.class, start).setup().get();
    }

    @Test
    public void aScanCountsByTheThresholdsTheLandingPageSets() {
        // Set up before the scanner, so its thresholds are in place when showResults runs.
        Robolectric.buildActivity(LandingPage.class).setup();
        ClassifierActivity scanner = scanner();

        scanner.showResults(ranked("Cep (Boletus edulis) essbar", 0.1f));
        // A mushroom at 0.1 falls short and at 0.3 counts, so its threshold lies between them.
        assertFalse(scanner.hasResult);
        scanner.showResults(ranked("Cep (Boletus edulis) essbar", 0.3f));
        assertTrue(scanner.hasResult);
        scanner.showResults(ranked("kein Pilz (null null) null", 0.9f));
        // For the no-mushroom name it goes the other way: 0.9 gives no result, 0.5 does.
        assertFalse(scanner.hasResult);
        scanner.showResults(ranked("kein Pilz (null null) null", 0.5f));
        assertTrue(scanner.hasResult);
    }

    @Test
    public void aCroppedImageKeepsItsRotationThroughTheEvaluation() {
        ClassifierActivity scanner = scanner();
        CameraActivity.orientation = 2;
        CameraActivity.evaluation_pending = true;
        Intent evaluation = new Intent(RuntimeEnvironment.getApplication(), ClassifierActivity.class).putExtra("*", "Evaluation");
        // A blank 64x48 bitmap is put into the splash screen's static field before the evaluation
        // launch.
        SplashActivity.splashBitmap = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);

        Robolectric.buildActivity(ClassifierActivity.class, evaluation).setup();
        assertEquals(2, CameraActivity.orientation);
        // This launch uses up the pending flag and keeps orientation 2.
        assertFalse(CameraActivity.evaluation_pending);

        // Without a crop the evaluation has no orientation of its own.
        Robolectric.buildActivity(ClassifierActivity.class, evaluation).setup();
        // evaluation_pending is false now, so this launch counts as one without a crop and resets
        // orientation to -1.
        assertEquals(-1, CameraActivity.orientation);
    }
}

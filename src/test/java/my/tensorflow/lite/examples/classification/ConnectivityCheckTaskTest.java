package my.tensorflow.lite.examples.classification;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The host check the results and details screens ask before going online, without a shadow. */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityCheckTaskTest {
  @Test
  public void aHostWhoseNameDoesNotResolveIsNotReachable() throws Exception {
    // ".invalid" never resolves, with or without a network.
    assertEquals("", new ConnectivityCheckTask().execute("host.invalid").get(10, TimeUnit.SECONDS));
  }
}

// Stand-in for the ad SDK (not served): callback of a full-screen ad while it is shown.
package i3;

public abstract class l_2 {

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdShowedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(a_2 adError) {
    }
}

package i3;

// Stand-in for the ad SDK (not served): an ad error.
public class a_2 {
}

// Stand-in for the ad SDK (not served): an ad error.
package i3;

public class a_2 {
}

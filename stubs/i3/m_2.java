// Stand-in for the ad SDK (not served): the error of a failed ad load.
package i3;

public class m_2 extends a_2 {
}

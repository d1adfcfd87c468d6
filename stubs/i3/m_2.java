package i3;

// Stand-in for the ad SDK (not served): the error of a failed ad load.
public class m_2 extends a_2 {
}

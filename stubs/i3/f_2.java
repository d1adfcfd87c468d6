// Stand-in for the ad SDK (not served): an ad request, made by its builder f_2.a_2.
package i3;

public class f_2 {

    public static class a_2 {
        /** Builds the request. */
        public f_2 c() {
            return new f_2();
        }
    }
}

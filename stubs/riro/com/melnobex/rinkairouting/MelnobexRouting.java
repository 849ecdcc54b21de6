// Stand-in for the routing program's main class, which can't be had: it only says that it ran
// and which arguments it got.
package com.melnobex.rinkairouting;

import java.util.Arrays;

public class MelnobexRouting {
    public static void main(String[] args) {
        System.out.println("MelnobexRouting stand-in ran with arguments " + Arrays.toString(args));
    }
}

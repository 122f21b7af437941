/*
 * Stand-in for a closed SDK that the app starts under the obfuscated name com.c.a.d_2 (only its
 * start, b(), is called): it starts nothing.
 */
package com.c.a;

public class d_2 {
    public static void b() {
    }
}

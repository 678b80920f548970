/*
 * Runs every Audio448241Test case against Audio448265, passing its class and its title string to
 * the base constructor.
 */
package com.ixdaren.acc;

/** Audio448265 is written like Audio448241: the same jobs, rules and error paths, through this screen. */
public class Audio448265Test extends Audio448241Test {
    public Audio448265Test() {
        super(Audio448265.class, R.string.Audio448265_activity_title);
    }
}

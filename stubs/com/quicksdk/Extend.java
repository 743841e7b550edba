// Stand-in for the QuickSDK sign-in and billing SDK, which no registry serves: just what MainActivity calls.
package com.quicksdk;

/** An ordinary channel unless a test's own call sets another. */
public class Extend {
    private static final Extend INSTANCE = new Extend();

    private int channelType = 1;

    public static Extend getInstance() { return INSTANCE; }

    public int getChannelType() { return channelType; }

    public void setChannelType(int channelType) { this.channelType = channelType; }
}

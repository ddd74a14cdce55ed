package com.crashlytics.android;

// Stand-in for the Crashlytics crash-reporting kit, which no registry serves: a kit that reports nothing.
public class Crashlytics {
}

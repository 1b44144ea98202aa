package app.debug;

public final class DebugFlags {

    // When set, the login screen shows a "DEBUG" toast.
    public static final Boolean debugEnabled = Boolean.FALSE;
}

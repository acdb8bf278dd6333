package com.galbelor.gui.utils;

/**
 * Lets the engine be launched by a command of the user's own (for example a service start
 * script) instead of the java command line EngineLauncher builds.
 */
public class UnixService
{
    /** true to launch the engine with launchCode */
    public static boolean overrideLaunchCode = false;

    /** the command line that launches the engine when overrideLaunchCode is set */
    public static String launchCode = "";
}

package com.evtavel.enums;

/**
 * Orientation of a page, for which ScreenUtility gives the screen dimensions.
 */
public enum PageOrientation {
    Portrait,
    Landscape
}

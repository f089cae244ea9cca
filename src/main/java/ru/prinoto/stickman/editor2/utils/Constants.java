package ru.prinoto.stickman.editor2.utils;

public class Constants {

    public enum HOST_APP {
        STICKMAN, RIGID
    }

    /**
     * The app that hosts the editors. This is the stickman one unless a host sets it.
     */
    public static HOST_APP sHostApp = HOST_APP.STICKMAN;
}

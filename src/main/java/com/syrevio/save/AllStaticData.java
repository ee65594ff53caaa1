/*
 * Holds the names shared by the services, activities and tests: the folder tree under external
 * storage and the preferences file name.
 */
package com.syrevio.save;

public class AllStaticData {
    public static final String RootDirectory = "PostSaver";
    public static final String ImageDirectory = "Images";
    public static final String VideoDirectory = "Videos";
    public static final String MyPREFERENCES = "MyPrefs";
}

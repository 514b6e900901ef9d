/*
 * Inherits all USB handling and lifecycle behaviour from ActivityMain unchanged.
 */
package com.garvozo.ubiomacpa.wellness.english;

import com.bribera.android.uBioAndroidHID.ActivityMain;

public class Main  extends ActivityMain{
}

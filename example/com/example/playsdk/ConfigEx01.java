package com.example.playsdk;

/** Read by PlayRec by reflection: true when the game links the recording SDK in. */
public class ConfigEx01 {
    public static boolean gFlag_PlaySDK_Static = true;
}

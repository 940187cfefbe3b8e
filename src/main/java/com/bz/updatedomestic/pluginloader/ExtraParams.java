/*
 * Holds one process-wide game ID string that any code can read.
 */
package com.bz.updatedomestic.pluginloader;

public class ExtraParams {
    /**
     * Not final, so any class can reassign it at runtime.
     */
    public static String gameId ="YOUR_GAME_ID"; // 一些附加参数

}

/*
 * Declares one callback that receives a results string.
 */
package com.valviria.mxpro.mobilexpressprolib;

public interface AviaryUtilsInterface {
    void updateMe(String results);
}

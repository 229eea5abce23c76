/*
 * Stand-in for the OAID library's IGetter (the library is not on Maven Central): the callback
 * that DeviceID.getOAID answers, as IDManger calls it.
 */
package com.github.gzuliyujiang.oaid;

public interface IGetter {
    void onOAIDGetComplete(String oaid);

    void onOAIDGetError(Exception error);
}

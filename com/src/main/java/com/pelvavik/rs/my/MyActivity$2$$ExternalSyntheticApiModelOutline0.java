/*
 * Empty synthetic holder class with no members or behavior of its own.
 */
package com.pelvavik.rs.my;

public final /* synthetic */ class MyActivity$2$$ExternalSyntheticApiModelOutline0 {
}

// Stand-in for AndroidAutoSize (not served by the registry): marker for activities that opt out of screen adaptation.
package me.jessyan.autosize.internal;

public interface CancelAdapt {
}

// Stand-in for the Goodix fast-DFU library's progress listener (com.goodix.ble.gr.toolbox.app.libfastdfu.DfuProgressCallback).
package com.goodix.ble.gr.toolbox.app.libfastdfu;

public interface DfuProgressCallback {
    void onDfuStart();

    /** The percentage (0..100) of the image's bytes sent so far. */
    void onDfuProgress(int progress);

    void onDfuComplete();

    void onDfuError(String msg, Error error);
}

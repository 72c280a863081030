// Stand-in for the Goodix SDK's logger interface (com.goodix.ble.libcomx.ILogger) that EasyDfu2 logs its steps through.
package com.goodix.ble.libcomx;

public interface ILogger {
    void v(String tag, String msg);

    void d(String tag, String msg);

    void i(String tag, String msg);

    void w(String tag, String msg);

    void e(String tag, String msg);

    void e(String tag, String msg, Throwable e);
}

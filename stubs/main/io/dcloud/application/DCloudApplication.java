// Stand-in for the uni-app host's Application class (io.dcloud); the host itself is not rebuilt.
package io.dcloud.application;

import android.app.Application;

public class DCloudApplication extends Application {
}

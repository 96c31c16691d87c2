/* Stand-in for DCloud's mini-app SDK application base, which no registry serves: a plain Application. */
package io.dcloud.application;

import android.app.Application;

public class DCloudApplication extends Application {
}

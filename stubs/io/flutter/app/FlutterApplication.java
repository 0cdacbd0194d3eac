// Stand-in for the Flutter embedding's FlutterApplication (io.flutter is served by no registry
// here): a plain Application.
package io.flutter.app;

import android.app.Application;

public class FlutterApplication extends Application {
}

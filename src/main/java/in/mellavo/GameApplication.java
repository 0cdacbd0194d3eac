/*
 * Application class for the Flutter app; it adds nothing to FlutterApplication.
 */
package in.mellavo;

import io.flutter.app.FlutterApplication;

public class GameApplication extends FlutterApplication {

}

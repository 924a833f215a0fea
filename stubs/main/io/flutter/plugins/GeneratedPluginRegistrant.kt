// Stand-in for the registrant that Flutter's tool generates from the app's plugins; without the
// Flutter tool there are no plugins to register.
package io.flutter.plugins

import io.flutter.embedding.engine.FlutterEngine

object GeneratedPluginRegistrant {
    fun registerWith(flutterEngine: FlutterEngine) {}
}

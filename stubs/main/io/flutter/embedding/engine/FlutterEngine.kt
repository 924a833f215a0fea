// Stand-in for Flutter's engine: it runs no Dart; it holds the messenger that the Dart side's
// method calls come in through.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val dartExecutor = DartExecutor()

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }
}

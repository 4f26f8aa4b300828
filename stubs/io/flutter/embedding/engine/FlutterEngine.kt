// Stand-in for Flutter's FlutterEngine and its DartExecutor: no Dart VM runs here; the messenger
// is where whoever plays the Dart side meets the channels.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

/**
 * Takes no Context and starts nothing, unlike Flutter's.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}

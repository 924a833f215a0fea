/*
 * Hosts the Flutter UI, registers the generated plugins and the app's channels when the engine is
 * set up, and answers Flutter's request for media access. requestMediaPermission keeps the Flutter
 * result in pendingResult, then either replies at once or waits for onRequestPermissionsResult,
 * which replies and clears it. Only one pending result is held, so a second request made before
 * the system callback replaces the first.
 */
package com.ralmezo.ledsuite

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import bridge.ChannelRegistrar
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

class MainActivity : FlutterActivity() {

    // 记录当前的 Flutter 结果回调，用于在权限请求返回后通知 Flutter
    private var pendingResult: MethodChannel.Result? = null
    /**
     * Matched in onRequestPermissionsResult so that only the reply to this permission request
     * answers Flutter.
     */
    private val REQUEST_CODE = 1001

    fun requestMediaPermission(result: MethodChannel.Result) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // The result is kept before the check, so the immediate reply and the later system
            // callback both answer through the same field.
            pendingResult = result

            // 1. 检查权限
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
                != PackageManager.PERMISSION_GRANTED
            ) {

                // 2. 发起请求
                ActivityCompat.requestPermissions(this, arrayOf(
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
                ), REQUEST_CODE)
            } else {
                // 已经授权，直接返回成功
                pendingResult?.success(true)
                // Cleared because a Result may be answered only once; a stray later callback then
                // finds null and does nothing.
                pendingResult = null
            }
        } else {
            // Below Android 14 there is no selected-photos permission to ask for.
            result.success(true)
        }
    }

    /**
     * Called when the engine is attached; plugins are registered first, then ChannelRegistrar gets
     * the engine and this activity.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {

        // 注册插件
        GeneratedPluginRegistrant.registerWith(flutterEngine)

        // 注册 channel
        ChannelRegistrar().register(flutterEngine, this)
    }


    // 系统权限回调方法
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Replies to other request codes are ignored and leave pendingResult as it is.
        if (requestCode == REQUEST_CODE) {
            // Any grant is access: "Select photos" grants READ_MEDIA_VISUAL_USER_SELECTED alone, as
            // the check above accepts. An empty array gives false.
            val isSuccess = grantResults.isNotEmpty() && grantResults.any { it == PackageManager.PERMISSION_GRANTED }
            // 将授权结果返回给 Flutter
            pendingResult?.success(isSuccess)
            // For example, grantResults of [DENIED, GRANTED] gives true, and [DENIED, DENIED]
            // gives false.
            pendingResult = null
        }
    }
}

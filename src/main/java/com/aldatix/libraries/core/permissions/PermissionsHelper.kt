/*
 * Checks and requests Android runtime permissions. allPermissionsGranted reads the permissions the
 * app declares in its package info and tests each one through isPermissionGranted. The two ask
 * methods send requests through ActivityCompat with the same request code, so the activity's
 * permission-result callback can tell these requests apart. Below API 23 every permission is
 * reported as granted and nothing is checked.
 */
package com.aldatix.libraries.core.permissions

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

@Suppress("unused", "MemberVisibilityCanBePrivate")
object PermissionsHelper {
    private val TAG = PermissionsHelper::class.java.simpleName
    /**
     * Request code sent with every permission request; the activity gets it back with the result.
     */
    private const val PERMISSION_REQUESTS = 1001

    @JvmStatic
    fun allPermissionsGranted(context: Context): Boolean {
        val permissions = getRequiredPermissions(context)

        // An empty array (nothing declared, or the lookup failed) skips the loop and yields true;
        // the return inside forEach leaves the whole function at the first missing permission.
        if (permissions.isNotEmpty())
            permissions.forEach { if (!isPermissionGranted(context, it)) return false }

        return true
    }

    @JvmStatic
    fun askPermissionForAll(activity: Activity, requiredPermissions: List<String>) {
        // Only permissions not yet granted are collected, so granted ones are not asked for again;
        // if none are missing, no request is made.
        val handledPermissions = ArrayList<String>()

        for (permission in requiredPermissions) {
            if (!isPermissionGranted(activity, permission)) {
                handledPermissions.add(permission)
            }
        }

        if (handledPermissions.isNotEmpty()) {
            ActivityCompat.requestPermissions(activity, handledPermissions.toTypedArray(), PERMISSION_REQUESTS)
        }
    }

    @JvmStatic
    fun askPermissionsFor(activity: Activity, requiredPermission: String) {
        // A blank name is ignored; a non-blank one is requested even if it is already granted.
        if (requiredPermission.isBlank()) return
        ActivityCompat.requestPermissions(activity, arrayOf(requiredPermission), PERMISSION_REQUESTS)
    }

    private fun getRequiredPermissions(context: Context): Array<String> {
        try {
            // GET_PERMISSIONS fills requestedPermissions from the manifest; any exception, such as
            // a missing package, yields an empty array, so allPermissionsGranted then returns
            // true.
            val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
            val permissions = info.requestedPermissions
            return if (permissions != null && permissions.isNotEmpty()) permissions else emptyArray()
        } catch (e: Exception) {
            return emptyArray()
        }
    }

    @JvmStatic
    fun isPermissionGranted(context: Context, permission: String): Boolean {
        // Before Android 6.0 (M), permissions are granted at install time, so no runtime check is
        // made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "Permission granted: $permission")
                return true
            }
            Log.i(TAG, "Permission NOT granted: $permission")
            return false
        } else {
            Log.i(TAG, "Permission granted: $permission")
            return true
        }
    }
}

package com.quaravik.kids

import android.app.admin.DeviceAdminReceiver

/** The device-admin component that makes this app the device owner. */
class AdminReceiver : DeviceAdminReceiver()

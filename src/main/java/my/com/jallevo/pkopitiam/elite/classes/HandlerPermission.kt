/*
 * Works out which runtime permissions the app still lacks and asks for all of them in one system
 * request. getAllNeededPermission runs a fixed series of checkSelfPermission calls against the
 * context and adds each one not granted to a single list. It then hands that list to
 * ActivityCompat.requestPermissions through the stored activity, together with the caller's
 * request code. The two fields split the work: context is only read for grant state, and activity
 * carries the request. Either one can be replaced with its setter before the next call.
 */
package my.com.jallevo.pkopitiam.elite.classes

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat

class HandlerPermission {
    /**
     * Used only by the final requestPermissions call; its onRequestPermissionsResult gets the
     * result.
     */
    private var activity: Activity
    /**
     * Used for every checkSelfPermission call; it only reads grant state and shows nothing.
     */
    private var context: Context

    constructor(activity: Activity, context: Context) {
        this.activity = activity
        this.context = context
    }

    fun getActivity(): Activity {
        return activity
    }

    fun getContext(): Context {
        return context
    }

    /**
     * Later requests go through the new activity, so its onRequestPermissionsResult gets the
     * results instead of the old one's.
     */
    fun setActivity(activity: Activity) {
        this.activity = activity
    }

    fun setContext(context: Context) {
        this.context = context
    }

    /**
     * Checks each permission in turn and collects the ones not granted; background location waits
     * until coarse and fine location are granted. The outcome comes back
     * through the Activity's onRequestPermissionsResult, with PERMISSION_ID as the request code.
     * This method returns nothing and does not wait.
     */
    fun getAllNeededPermission(PERMISSION_ID: Int)
    {
        // Holds each permission that was not granted, once, in the order of the checks below. The
        // callback's permissions and grantResults arrays come back in this same order.
        val listPermissionNeeded = ArrayList<String>()

        // Every block below follows one pattern: any result other than PERMISSION_GRANTED adds the
        // name. That includes a permission the manifest does not declare, since the check reports
        // it as denied.
        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.INTERNET
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            listPermissionNeeded.add(Manifest.permission.INTERNET)
        }

        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.CAMERA
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            listPermissionNeeded.add(Manifest.permission.CAMERA)
        }


        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.CALL_PHONE
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            listPermissionNeeded.add(Manifest.permission.CALL_PHONE)
        }


        // The Bluetooth checks do not depend on one another, so the list gets only the ones that
        // were denied; for example, if only BLUETOOTH_SCAN is denied, that is the one Bluetooth
        // entry added.
        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.BLUETOOTH
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            listPermissionNeeded.add(Manifest.permission.BLUETOOTH)
        }


        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.BLUETOOTH_ADMIN
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            listPermissionNeeded.add(Manifest.permission.BLUETOOTH_ADMIN)
        }



        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.BLUETOOTH_ADVERTISE
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            listPermissionNeeded.add(Manifest.permission.BLUETOOTH_ADVERTISE)
        }





        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.BLUETOOTH_CONNECT
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            listPermissionNeeded.add(Manifest.permission.BLUETOOTH_CONNECT)
        }



        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.BLUETOOTH_PRIVILEGED
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            listPermissionNeeded.add(Manifest.permission.BLUETOOTH_PRIVILEGED)
        }



        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.BLUETOOTH_SCAN
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            listPermissionNeeded.add(Manifest.permission.BLUETOOTH_SCAN)
        }



        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_NETWORK_STATE
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            listPermissionNeeded.add(Manifest.permission.ACCESS_NETWORK_STATE)
        }


        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.CHANGE_NETWORK_STATE
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            listPermissionNeeded.add(Manifest.permission.CHANGE_NETWORK_STATE)
        }




        // Read and write storage are checked separately, so either one can be in the list without
        // the other.
        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            listPermissionNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            listPermissionNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }





        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.MANAGE_EXTERNAL_STORAGE
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            listPermissionNeeded.add(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        }







        // Images, video and audio are three separate entries, so the list can hold any number of
        // them, from none to all three.
        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_MEDIA_IMAGES
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            listPermissionNeeded.add(Manifest.permission.READ_MEDIA_IMAGES)
        }



        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_MEDIA_VIDEO
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            listPermissionNeeded.add(Manifest.permission.READ_MEDIA_VIDEO)
        }



        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_MEDIA_AUDIO
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            listPermissionNeeded.add(Manifest.permission.READ_MEDIA_AUDIO)
        }


        // Coarse and fine location have to be checked before the background block, because that
        // block reads the list these two checks fill.
        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            listPermissionNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }


        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            listPermissionNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }



        // Worked case: coarse is granted, while fine and background are denied. The list then
        // holds fine, so this round asks only for fine. After the user grants fine, a later call
        // finds neither foreground entry in the list and adds background. If background is already
        // granted, it is never added, whatever the foreground state.
        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            )
            != PackageManager.PERMISSION_GRANTED
            && !listPermissionNeeded.contains(Manifest.permission.ACCESS_COARSE_LOCATION)
            && !listPermissionNeeded.contains(Manifest.permission.ACCESS_FINE_LOCATION)
        ) {
            listPermissionNeeded.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        }


        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_MEDIA_LOCATION
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            listPermissionNeeded.add(Manifest.permission.ACCESS_MEDIA_LOCATION)
        }



        // SMS, MMS and WAP push are each checked on their own, so granting one does not stop the
        // others from being requested.
        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_SMS
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            listPermissionNeeded.add(Manifest.permission.READ_SMS)
        }


        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.RECEIVE_SMS
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            listPermissionNeeded.add(Manifest.permission.RECEIVE_SMS)
        }


        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.RECEIVE_MMS
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            listPermissionNeeded.add(Manifest.permission.RECEIVE_MMS)
        }



        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.RECEIVE_WAP_PUSH
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            listPermissionNeeded.add(Manifest.permission.RECEIVE_WAP_PUSH)
        }



        // Read and write contacts are separate entries; either one may be requested alone.
        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_CONTACTS
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            listPermissionNeeded.add(Manifest.permission.READ_CONTACTS)
        }


        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.WRITE_CONTACTS
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            listPermissionNeeded.add(Manifest.permission.WRITE_CONTACTS)
        }


        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.WAKE_LOCK
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            listPermissionNeeded.add(Manifest.permission.WAKE_LOCK)
        }


        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.VIBRATE
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            listPermissionNeeded.add(Manifest.permission.VIBRATE)
        }

        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.USE_BIOMETRIC
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            listPermissionNeeded.add(Manifest.permission.USE_BIOMETRIC)
        }



        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.RECORD_AUDIO
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            listPermissionNeeded.add(Manifest.permission.RECORD_AUDIO)
        }


        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.BROADCAST_STICKY
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            listPermissionNeeded.add(Manifest.permission.BROADCAST_STICKY)
        }


        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.NEARBY_WIFI_DEVICES
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            listPermissionNeeded.add(Manifest.permission.NEARBY_WIFI_DEVICES)
        }


        // This is the last check; any new permission check belongs above the request that follows,
        // or it will not be part of this call's request.
        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.SYSTEM_ALERT_WINDOW
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            listPermissionNeeded.add(Manifest.permission.SYSTEM_ALERT_WINDOW)
        }


        // When every permission is already granted, no request is made and
        // onRequestPermissionsResult is not called, so the caller should not wait for that
        // callback. Otherwise a single request carries every missing permission, with
        // PERMISSION_ID as its code.
        if (listPermissionNeeded.isNotEmpty()) {
            ActivityCompat.requestPermissions(
                activity,
                listPermissionNeeded.toTypedArray(),
                PERMISSION_ID
            )
        }
    }
}

/*
 * Exposes the app's default shared preferences as typed properties and adds small helpers for
 * connectivity, base64 image conversion, downscaling and random percentages. Every property getter
 * reads the stored value again and every setter writes it with apply(), so any Utils built on any
 * Context sees the same values, with nothing cached and no call order to respect. Images are
 * turned into base64 text as PNG bytes by encodeBase64. decodeBase64 turns that text back into a
 * subsampled bitmap sized against a 320 pixel box. The one in-memory flag lives in the companion
 * object and is shared by all instances.
 */
package net.melmetia.nevvon

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.preference.PreferenceManager
import android.util.Base64
import java.io.ByteArrayOutputStream

/**
 * The Context is used only to reach preferences and system services; getDefaultSharedPreferences
 * resolves to the same package-wide file whichever Context is passed.
 */
class Utils(val context: Context) {


    /**
     * A missing key reads as an empty string, not null. Passing null to a setter removes the key,
     * so the next read again yields an empty string. The same holds for every String property
     * below.
     */
    var mAuthToken: String?
        get() = PreferenceManager.getDefaultSharedPreferences(
            context
        ).getString("AUTH_TOKEN", "")
        set(authToken) {
            // apply() updates the in-memory copy at once and writes to disk in the background, so
            // a read right after the set already sees the new value.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("AUTH_TOKEN", authToken).apply()
        }


    var mDloadToken: String?
        get() = PreferenceManager.getDefaultSharedPreferences(
            context
        ).getString("DOWNLOAD_TOKEN", "")
        set(downloadToken) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("DOWNLOAD_TOKEN", downloadToken).apply()
        }

    var mUserSSN: String?
        get() = PreferenceManager.getDefaultSharedPreferences(
            context
        ).getString("USER_SSN", "")
        set(userSSN) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("USER_SSN", userSSN).apply()
        }

    var mUserEmail: String?
        get() = PreferenceManager.getDefaultSharedPreferences(
            context
        ).getString("USER_EMAIL", "")
        set(userEmail) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("USER_EMAIL", userEmail).apply()
        }

    var mUserPasswd: String?
        get() = PreferenceManager.getDefaultSharedPreferences(
            context
        ).getString("USER_PASSWORD", "")
        set(passwd) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("USER_PASSWORD", passwd).apply()
        }

    var mUserId: String?
        get() = PreferenceManager.getDefaultSharedPreferences(
            context
        ).getString("USER_ID", "")
        set(userId) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("USER_ID", userId).apply()
        }

    var mUserName: String?
        get() = PreferenceManager.getDefaultSharedPreferences(
            context
        ).getString("USER_NAME", "")
        set(userName) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("USER_NAME", userName).apply()
        }

    var mUserFamilyName: String?
        get() = PreferenceManager.getDefaultSharedPreferences(
            context
        ).getString("USER_FAMILY_NAME", "")
        set(userFamName) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("USER_FAMILY_NAME", userFamName).apply()
        }

    var mUserBirthday: String?
        get() = PreferenceManager.getDefaultSharedPreferences(
            context
        ).getString("USER_BIRTHDAY", "")
        set(userBirthday) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("USER_BIRTHDAY", userBirthday).apply()
        }


    var mUserImage: String?
        get() = PreferenceManager.getDefaultSharedPreferences(
            context
        ).getString("USER_IMAGE", "")
        set(userImage) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("USER_IMAGE", userImage).apply()
        }

    var mUserBase64: String?
        get() = PreferenceManager.getDefaultSharedPreferences(
            context
        ).getString("USER_BASE64", "")
        set(userImgBase64) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("USER_BASE64", userImgBase64).apply()
        }

    var mUserPhone: String?
        get() = PreferenceManager.getDefaultSharedPreferences(
            context
        ).getString("USER_PHONE", "")
        set(phone) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("USER_PHONE", phone).apply()
        }


    var mUserCountryCode: String?
        get() = PreferenceManager.getDefaultSharedPreferences(
            context
        ).getString("USER_COUNTRY_CODE", "")
        set(code) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("USER_COUNTRY_CODE", code).apply()
        }

    var mPushToken: String?
        get() = PreferenceManager.getDefaultSharedPreferences(
            context
        ).getString("FIREBASE_TOKEN", "")
        set(pushToken) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("FIREBASE_TOKEN", pushToken).apply()
        }

    /**
     * Kept as one opaque string; this class neither parses nor checks the JSON.
     */
    var mContinueWatchingJsonString: String?
        get() = PreferenceManager.getDefaultSharedPreferences(
            context
        ).getString("CONTINUE_WATCHING_JSON", "")
        set(json) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("CONTINUE_WATCHING_JSON", json).apply()
        }


    /**
     * Reads false until it has been written once.
     */
    var mTutorialFlag: Boolean
        get() = PreferenceManager.getDefaultSharedPreferences(
            context
        ).getBoolean("TUTORIAL_FLAG", false)
        set(flag) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("TUTORIAL_FLAG", flag).apply()
        }


    var mDownloadedLessonsJsonString: String?
        get() = PreferenceManager.getDefaultSharedPreferences(
            context
        ).getString("DOWNLOADED_LESSONS_JSON", "")
        set(json) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("DOWNLOADED_LESSONS_JSON", json).apply()
        }


    var mContactFormUrlStr: String?
        get() = PreferenceManager.getDefaultSharedPreferences(
            context
        ).getString("CONTACT_FORM_URL", "")
        set(json) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("CONTACT_FORM_URL", json).apply()
        }



    companion object {
        /**
         * Because it sits in the companion, every Utils instance in the process shares this flag.
         * It is not persisted and starts as false again after a process restart.
         */
        var isOfflinePlayer = false
    }



    fun isDeviceConnected():Boolean {
        var isConnected: Boolean = false
        val manager:ConnectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // This is null when there is no default network, and the check below then leaves the
        // result false.
        val networkInfo: NetworkInfo? = manager.activeNetworkInfo

        // isConnectedOrConnecting also counts a link that is still being set up, so true does not
        // promise that traffic can flow yet.
        if(networkInfo != null && networkInfo.isAvailable && networkInfo.isConnectedOrConnecting){
            isConnected = true
        }

        return isConnected
    }

    /**
     * Base64.decode throws IllegalArgumentException on malformed input. The result is only reduced
     * by a power of two, so both sides stay at or above the 320 box fitted to the image; a
     * 2000x1000 source comes back as 500x250.
     */
    fun decodeBase64( imgStr: String): Bitmap {
        val decodedBytes = Base64.decode(imgStr, Base64.DEFAULT)
        return downscaleToMaxAllowedDimension(decodedBytes, 320)
    }

     fun encodeBase64( bmp: Bitmap): String {
        val byteArrayOutputStream = ByteArrayOutputStream()
        // PNG is lossless and ignores the quality argument, so the 100 has no effect, and
        // transparency is kept.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
        val byteArray = byteArrayOutputStream.toByteArray()
        // DEFAULT breaks long output into lines, and the DEFAULT flag in decodeBase64 accepts
        // them.
        return Base64.encodeToString(byteArray, Base64.DEFAULT)
    }

    /**
     * Fits the longer side to maxRes and keeps the aspect ratio, so images smaller than maxRes are
     * enlarged the same way.
     */
    fun downscaleToMaxAllowedDimension(bmp: Bitmap, maxRes: Int): Bitmap {
        var height = bmp.height
        var width = bmp.width

        // Multiplying before dividing keeps integer precision: 1000x500 with 320 gives height
        // 500*320/1000 = 160 and width 320. A square image takes the else branch and becomes
        // maxRes by maxRes.
        if (width > height) {
            // landscape
            height = height * maxRes / width
            width = maxRes
        }
        else
        {
            width = width * maxRes / height;
            height = maxRes;
        }

        // filter = true smooths the result instead of picking the nearest pixels.
        return Bitmap.createScaledBitmap(bmp, width, height, true);
    }

    private fun downscaleToMaxAllowedDimension(bArray: ByteArray, maxRes: Int): Bitmap {

        // First decode with inJustDecodeBounds=true to check dimensions
        val options = BitmapFactory.Options()
        // In bounds-only mode no pixels are allocated; the call only fills outWidth and outHeight.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(bArray, 0, bArray.size, options)
        var width = options.outWidth;
        var height = options.outHeight;

        // Same fitting as the Bitmap overload; the resulting width and height serve as the minimum
        // size for subsampling.
        if (width > height) {
            // landscape
            height = height * maxRes / width
            width = maxRes
        }
        else
        {
            width = width * maxRes / height;
            height = maxRes;
        }

        options.inSampleSize = calculateInSampleSize(options, width, height);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false
        // Second pass: pixels are now decoded, reduced by inSampleSize while reading, so the
        // full-size image never sits in memory.
        return BitmapFactory.decodeByteArray(bArray, 0, bArray.size, options)


    }

    /**
     * Returns the largest power of two that keeps both decoded sides at or above the requested
     * size. For a 2000x1000 image and a 320x160 request, halves are 1000 and 500: 1 passes to 2, 2
     * passes to 4, then 500/4 = 125 < 160 stops, giving 4 and a 500x250 result.
     */
    private fun calculateInSampleSize(options:BitmapFactory.Options,
                                      reqWidth:Int, reqHeight:Int):Int {
        // Raw height and width of image
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1

        // Images already inside the requested size keep 1 and decode at full size.
        if (height > reqHeight || width > reqWidth) {

            val halfHeight = height / 2
            val halfWidth = width / 2

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while (halfHeight / inSampleSize >= reqHeight
                && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }

    fun getRandomPercent() : Int {
        // Shuffles all 101 values and takes the first, so each of 0 to 100 inclusive is equally
        // likely.
        return (0..100).shuffled().first()
    }
}

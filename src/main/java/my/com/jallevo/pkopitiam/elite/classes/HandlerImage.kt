/*
 * Stores, reads and deletes JPEG images in the app's private "imageDir" directory, and converts
 * bitmaps to and from JPEG bytes, Base64 text, content URIs and HTTP URLs. Each file method builds
 * its path the same way: the directory, then the given name, then ".jpg". So a name passed to
 * saveImage finds the same file in checkImageExist, getImage, getImageAsBitmap and removeImage.
 * The context field supplies that directory and the content resolver, and calls made after
 * setContext use the new context.
 */
package my.com.jallevo.pkopitiam.elite.classes

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.util.Base64
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

open class HandlerImage {

    private var activity: Activity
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

    fun setActivity(activity: Activity) {
        this.activity = activity
    }

    fun setContext(context: Context) {
        this.context = context
    }

    /**
     * Rotates by the given degrees, then writes the result as a JPEG at quality 50, but only when
     * no file with that name exists yet; otherwise it returns false and leaves the old file as it
     * is. For example, rotation 90 on a 400x300 bitmap gives a 300x400 image.
     */
    fun saveImage(bitmap: Bitmap, imageName: String?, rotation: Float): Boolean {
        val matrix = Matrix().apply { postRotate(rotation) }
        val rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap!!.width, bitmap!!.height, matrix, true)
        // Private app directory "imageDir", created if missing
        val directory = ContextWrapper(context).getDir("imageDir", Context.MODE_PRIVATE)
        Log.d("DIR", directory.absolutePath.toString())
        // A null name turns into the text "null", so the file becomes "null.jpg".
        val mypath = File(directory, imageName + ".jpg")
        var fos: FileOutputStream? = null
        if (!mypath.exists()) {
            Log.d("path", mypath.toString())

            try {
                fos = FileOutputStream(mypath)
                // Use the compress method on the BitMap object to write image to the OutputStream
                rotatedBitmap?.compress(Bitmap.CompressFormat.JPEG, 50, fos)
                fos.flush()
                fos.close()
                return true
            } catch (e: IOException) {
                try { fos?.close() } catch (ignored: IOException) { }
                return false
            }
        } else
            return false

    }

    fun checkImageExist(imageName: String?): Boolean {
        val directory = ContextWrapper(context).getDir("imageDir", Context.MODE_PRIVATE)
        val mypath = File(directory, imageName + ".jpg")
        return mypath.exists()
    }

    /**
     * The File is returned whether or not it exists, so check it with checkImageExist before
     * reading.
     */
    fun getImage(imageName: String?): File {
        val directory = ContextWrapper(context).getDir("imageDir", Context.MODE_PRIVATE)
        val mypath = File(directory, imageName + ".jpg")
        Log.d("path", mypath.toString())
        return mypath
    }

    /**
     * Returns null both when the file is missing and when BitmapFactory cannot decode it.
     */
    fun getImageAsBitmap(imageName: String?): Bitmap? {
        val directory = ContextWrapper(context).getDir("imageDir", Context.MODE_PRIVATE)
        val mypath = File(directory, imageName + ".jpg")
        var b: Bitmap? = null
        if (mypath.exists()) {
            Log.d("path", mypath.toString())
            val filePath = mypath.path
            b = BitmapFactory.decodeFile(filePath)
        }
        return b
    }

    /**
     * openFileDescriptor throws FileNotFoundException when the URI cannot be opened; content that
     * is not an image gives null.
     */
    @Throws(IOException::class)
    fun getBitmapFromUri(uri: Uri): Bitmap? {
        val parcelFileDescriptor = context!!.contentResolver.openFileDescriptor(uri, "r")
        val fileDescriptor = parcelFileDescriptor!!.fileDescriptor
        val image = BitmapFactory.decodeFileDescriptor(fileDescriptor)
        parcelFileDescriptor.close()
        return image
    }

    /**
     * An HTTP error status makes inputStream throw, which the catch turns into null; finally
     * disconnects whether decoding worked or not.
     */
    fun getBitmapFromUrl(url: URL): Bitmap? {
        var bitmap: Bitmap? = null
        var connection: HttpURLConnection? = null
        try {
            connection = url.openConnection() as HttpURLConnection
            connection.doInput = true
            connection.connect()
            val input = connection.inputStream
            bitmap = input.use { BitmapFactory.decodeStream(it) }

        } catch (e: IOException) {
            e.printStackTrace()
            bitmap = null
        } finally {
            connection?.disconnect()
        }

        return bitmap
    }

    fun getBytesFromBitmap(bitmap: Bitmap): ByteArray {
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream)
        return stream.toByteArray()
    }

    /**
     * The bytes are a quality-70 JPEG of the bitmap. NO_WRAP keeps the text on one line, and the
     * DEFAULT flag in convertStringToBitmap also accepts that form.
     */
    fun convertBitmapToString(bitmap: Bitmap): String {
        val imageStr = Base64.encodeToString(getBytesFromBitmap(bitmap), Base64.NO_WRAP)

        return imageStr
    }

    /**
     * Text that is not valid Base64 makes Base64.decode throw IllegalArgumentException; valid
     * Base64 that holds no image gives null.
     */
    fun convertStringToBitmap(imageStr: String): Bitmap? {
        val decodedString = Base64.decode(imageStr, Base64.DEFAULT)
        val decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
        return decodedByte
    }

    fun removeImage(picName: String) {
        val directory = ContextWrapper(context).getDir("imageDir", Context.MODE_PRIVATE)
        if (directory.isDirectory) {
            val picNameChildren = File(directory, "$picName.jpg")
            picNameChildren.delete()
        }
    }

    /**
     * Deletes every entry, not only .jpg files; a subdirectory that still has contents stays,
     * because File.delete returns false for it.
     */
    fun removeAllImages() {
        val directory = ContextWrapper(context).getDir("imageDir", Context.MODE_PRIVATE)
        if (directory.isDirectory) {
            val children = directory.list()!!
            for (i in children) {
                File(directory, i).delete()
            }
        }

    }
}

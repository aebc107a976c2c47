/*
 * Wraps app-private storage under context.filesDir. Writers take a relative folder path and a file
 * name, create each missing folder level, create the file and then overwrite its contents. Readers
 * and lookups build the same "path/name" string and return "", false or null when the name is
 * blank or the file is absent. When the folder path is blank, I/O goes through the activity's
 * openFileOutput/openFileInput, which address the same filesDir by name; otherwise a plain stream
 * on the File is used. Other helpers handle Base64, MIME types, copying a content Uri into
 * filesDir, and listing or counting folder entries.
 */
package my.com.jallevo.pkopitiam.elite.classes

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import android.util.Log
import android.webkit.MimeTypeMap
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.nio.charset.Charset

/**
 * activity is used only for openFileOutput/openFileInput in the blank-folder case; every other
 * path resolves against context.filesDir.
 */
open class HandlerFiles (var activity: Activity, var context: Context){
    /**
     * Returns true only after dataStr has been written. A blank filename or blank dataStr returns
     * false before anything touches disk, so this cannot empty a file; clearFile does that.
     * Existing content is replaced, not appended, because neither stream is opened in append mode.
     */
    fun writeFile(filepath: String, filename: String, dataStr: String): Boolean {
        // Check File Leader
        Log.d("FILE", "WRITE")
        if (filename == "") return false
        if (dataStr == "") return false
        // File path -> root/filepath
        if (filepath != "") {
            // If there is path, check first
            val fileArray = filepath.split("/")
            Log.d("FilePath", "FILECOUNT: " + fileArray.size)
            var childFilePath = ""
            // mkdir creates only one level, so the path is rebuilt one segment at a time: for
            // "a/b" it checks and creates "a", then "a/b".
            for (i in fileArray.indices) {
                childFilePath = if (childFilePath == "") {
                    childFilePath + fileArray[i]
                } else {
                    childFilePath + "/" + fileArray[i]
                }
                Log.d("FilePath", "FILE: $childFilePath")
                val childFile = File(context.filesDir, childFilePath) //create folder
                if (!childFile.exists()) {
                    Log.d("File", "Not Exist $childFilePath")
                    childFile.mkdir()
                }
            }
        }
        val fileFullPath: String
        fileFullPath = if (filepath != "") {
            "$filepath/$filename" //concatenate
        } else {
            filename
        }
        Log.d("Path", fileFullPath)
        val file = File(context.filesDir, fileFullPath)
        // Check if file exist
        if (!file.exists()) { // If not exist
            // createNewFile sits outside the try, so an IOException here propagates to the caller
            // instead of producing false.
            file.createNewFile() // Create New File
        }
        try {
            val fileOut: FileOutputStream?
            fileOut = if (filepath != "") {
                FileOutputStream(file)
            } else {
                // With no folder, the bare name goes to openFileOutput, which resolves inside
                // filesDir and truncates the file; MODE_PRIVATE keeps it private to this app.
                activity.openFileOutput(fileFullPath, Context.MODE_PRIVATE)
            }
            // use closes the writer and the underlying stream; the writer encodes with the
            // platform default charset.
            OutputStreamWriter(fileOut).use { outputWriter ->
                outputWriter.write(dataStr)
            }
            return true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Same folder and file creation as writeFile, but leaves the file empty: opening the stream
     * without append already truncates it, and the empty write adds nothing. Returns false only
     * for a blank filename or an I/O error.
     */
    fun clearFile(filepath: String, filename: String): Boolean {
        // Check File Leader
        Log.d("FILE", "WRITE")
        if (filename == "") return false
        // File path -> root/filepath
        if (filepath != "") {
            // If there is path, check first
            val fileArray = filepath.split("/")
            Log.d("FilePath", "FILECOUNT: " + fileArray.size)
            var childFilePath = ""
            for (i in fileArray.indices) {
                childFilePath = if (childFilePath == "") {
                    childFilePath + fileArray[i]
                } else {
                    childFilePath + "/" + fileArray[i]
                }
                Log.d("FilePath", "FILE: $childFilePath")
                val childFile = File(context.filesDir, childFilePath) //create folder
                if (!childFile.exists()) {
                    Log.d("File", "Not Exist $childFilePath")
                    childFile.mkdir()
                }
            }
        }
        val fileFullPath: String
        fileFullPath = if (filepath != "") {
            "$filepath/$filename" //concatenate
        } else {
            filename
        }
        Log.d("Path", fileFullPath)
        val file = File(context.filesDir, fileFullPath)
        // Check if file exist
        if (!file.exists()) { // If not exist
            file.createNewFile() // Create New File
        }
        try {
            val fileOut: FileOutputStream?
            fileOut = if (filepath != "") {
                FileOutputStream(file)
            } else {
                activity.openFileOutput(fileFullPath, Context.MODE_PRIVATE)
            }
            val outputWriter = OutputStreamWriter(fileOut)
            outputWriter.write("")
            outputWriter.close()
            return true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Returns the lines joined with no separator, because readLine strips line terminators and
     * nothing re-adds them; a file holding "a\nb" reads back as "ab". A blank name, a missing file
     * and a read error all yield "", which cannot be told apart from an empty file.
     */
    fun readFile(filepath: String, filename: String): String {
        // Check File Leader
        if (filename == "") return ""
        val fileFullPath: String
        fileFullPath = if (filepath != "") {
            "$filepath/$filename" //concatenate
        } else {
            filename
        }
        val file = File(context.filesDir, fileFullPath)
        // Check if file exist
        if (!file.exists()) { // If not exist
            Log.i("Information", "File Not Exist")
            return ""
        }
        Log.i("Information", "File Exist")
        try {
            val fileInputStream: FileInputStream?
            fileInputStream = if (filepath != "") {
                FileInputStream(file)
            } else {
                activity.openFileInput(fileFullPath)
            }
            // use closes the reader and the wrapped input stream even when returning from inside
            // the block.
            BufferedReader(InputStreamReader(fileInputStream)).use { bufferedReader ->
                val stringBuilder = StringBuilder()
                var text: String?
                while (bufferedReader.readLine().also { text = it } != null) stringBuilder.append(
                    text)
                return stringBuilder.toString()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

    /**
     * Byte counterpart of writeFile. Empty data is accepted and produces an empty file. The stream
     * is flushed and closed explicitly rather than through use, and an exception from write goes
     * to the catch, which returns false.
     */
    fun writeFileByteArray(filepath: String, filename: String, data: ByteArray): Boolean {
        // Check File Leader
        Log.d("FILE", "WRITE")
        if (filename == "") return false
        // File path -> root/filepath
        if (filepath != "") {
            // If there is path, check first
            val fileArray = filepath.split("/")
            Log.d("FilePath", "FILECOUNT: " + fileArray.size)
            var childFilePath = ""
            for (i in fileArray.indices) {
                childFilePath = if (childFilePath == "") {
                    childFilePath + fileArray[i]
                } else {
                    childFilePath + "/" + fileArray[i]
                }
                Log.d("FilePath", "FILE: $childFilePath")
                val childFile = File(context.filesDir, childFilePath) //create folder
                if (!childFile.exists()) {
                    Log.d("File", "Not Exist $childFilePath")
                    childFile.mkdir()
                }
            }
        }
        val fileFullPath: String
        fileFullPath = if (filepath != "") {
            "$filepath/$filename" //concatenate
        } else {
            filename
        }
        Log.d("Path", fileFullPath)
        val file = File(context.filesDir, fileFullPath)
        // Check if file exist
        if (!file.exists()) { // If not exist
            file.createNewFile() // Create New File
        }
        try {
            val fileOut: FileOutputStream?
            fileOut = if (filepath != "") {
                FileOutputStream(file)
            } else {
                activity.openFileOutput(fileFullPath, Context.MODE_PRIVATE)
            }
            return if (fileOut != null) {
                fileOut.write(data)
                fileOut.flush()
                fileOut.close()
                true
            } else {
                false
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Resolves the name like the other methods but has no blank-name guard. It returns
     * File.delete's result, which is false when the target is missing or is a non-empty folder.
     */
    fun deleteFile(filePath: String, filename: String): Boolean {
        val fileFullPath: String
        fileFullPath = if (filePath != "") {
            "$filePath/$filename" //concatenate
        } else {
            filename
        }
        val file = File(context.filesDir, fileFullPath)
        return file.delete()
    }

    /**
     * Only tests existence, so a folder with that name also counts as present.
     */
    fun checkFileExist(filepath: String, filename: String): Boolean {
        // Check File Leader
        if (filename == "") return false
        val fileFullPath: String
        fileFullPath = if (filepath != "") {
            "$filepath/$filename"
        } else {
            filename
        }
        val file = File(context.filesDir, fileFullPath)
        return if (file.exists()) {
            Log.w("FILE", "EXIST")
            true
        } else {
            Log.w("FILE", "NOT EXIST")
            false
        }
    }

    /**
     * Returns the File handle itself, not its contents, or null when the name is blank or nothing
     * exists there.
     */
    fun retrieveFile(filepath: String, filename: String): File? {
        // Check File Leader
        if (filename == "") return null
        val fileFullPath: String
        fileFullPath = if (filepath != "") {
            "$filepath/$filename"
        } else {
            filename
        }
        val file = File(context.filesDir, fileFullPath)
        if (file.exists()) {
            return file
        }
        return null
    }

    /**
     * DEFAULT decoding accepts the line breaks that the DEFAULT encoders below insert, and throws
     * IllegalArgumentException on malformed input.
     */
    fun decodeBase64(dataStr: String): ByteArray {
        return Base64.decode(dataStr, Base64.DEFAULT)
    }

    /**
     * DEFAULT output wraps lines at 76 characters and ends with a newline, so the result is not a
     * single-line string.
     */
    fun encodeBase64(byteArray: ByteArray): String {
        return Base64.encodeToString(byteArray, Base64.DEFAULT)
    }

    /**
     * Loads the whole file into memory with readBytes before encoding, so memory use grows with
     * file size.
     */
    fun encodeFileBase64(file: File): String {
        return Base64.encodeToString(file.readBytes(), Base64.DEFAULT)
    }

    fun getMimeType(extension: String): String {
        var extension = extension
        extension = extension.replace(".", "")
        val mimeTypeMap = MimeTypeMap.getSingleton()
        if (extension.isNotEmpty()) {
            val mimeType = mimeTypeMap.getMimeTypeFromExtension(extension)
            if (mimeType != null) {
                return mimeType
            }
        }
        return "*/*"
    }

    /**
     * Copies the content behind uri into filesDir under the provider's display name.
     * File(...).name keeps only the last path segment, and the canonical-parent check rejects any
     * name whose resolved parent is not filesDir itself. Failures inside the try, including that
     * SecurityException, are only logged, and the same File is returned anyway. The returned File
     * may therefore not exist or may be partly written.
     */
    fun getExternalFile(uri: Uri): File {
        val newFile = File(context.filesDir.path + File.separatorChar + File(queryName(uri)).name)
        try {
            if (newFile.canonicalFile.parentFile != context.filesDir.canonicalFile) {
                throw SecurityException("Invalid file name")
            }
            context.contentResolver.openInputStream(uri).use { ins ->
                createFileFromStream(ins!!, newFile)
            }
        } catch (ex: Exception) {
            Log.e("Save File", ex.message.toString())
            ex.printStackTrace()
        }
        return newFile
    }

    fun createFileFromStream(ins: InputStream, destination: File?) {
        try {
            FileOutputStream(destination).use { os ->
                val buffer = ByteArray(4096)
                var length: Int
                // Reads 4096-byte chunks until read returns 0 or -1. ins is left open for the
                // caller; the destination is created or truncated.
                while (ins.read(buffer).also { length = it } > 0) {
                    os.write(buffer, 0, length)
                }
                os.flush()
            }
        } catch (ex: Exception) {
            Log.e("Save File", ex.message!!)
            ex.printStackTrace()
        }
    }

    /**
     * Reads the DISPLAY_NAME column from the first cursor row. A null cursor makes the !! throw
     * NullPointerException straight to the caller, since getExternalFile calls this before its
     * try.
     */
    private fun queryName(uri: Uri): String {
        val returnCursor = context.contentResolver.query(uri, null, null, null, null)!!
        val nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        returnCursor.moveToFirst()
        val name = returnCursor.getString(nameIndex)
        returnCursor.close()
        return name
    }

    /**
     * Lists only direct entries, files and folders alike, without recursing, in listFiles order. A
     * missing path gives an empty list.
     */
    fun getFileList(filePath: String): ArrayList<String> {
        val list = ArrayList<String>()
        val directory = File(context.filesDir, filePath)
        if (directory.exists()) {
            val file = directory.listFiles()
            for (f in file) {
                list.add(f.name)
            }
        }
        return list
    }

    /**
     * Counts direct entries of the folder, or returns 0 when the path does not exist.
     */
    fun countFile(filePath: String): Int {
        val file = File(context.filesDir, filePath)
        return if (!file.exists()) {
            0
        } else file.listFiles().size
    }

    /**
     * Writes the UTF-8 bytes of data to a fixed system file, replacing its content. Any failure,
     * such as lacking permission on that path, is only printed.
     */
    fun writeToOpenDrawer(data: String) {
        val file = File("/sys/class/gpio/gpio14/value")
        try {
            val outputStream = FileOutputStream(file)
            val charset = Charset.forName("UTF-8")
            val bytes = data.toByteArray(charset)
            outputStream.write(bytes)
            outputStream.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Like readFile, but appends "\n" after every line: "a\nb" comes back as "a\nb\n", with a
     * trailing newline even if the file had none.
     */
    fun readTextFile(filepath: String, filename: String): String {
        // Check File Leader
        if (filename == "") return ""
        val fileFullPath: String
        fileFullPath = if (filepath != "") {
            "$filepath/$filename" //concatenate
        } else {
            filename
        }
        val file = File(context.filesDir, fileFullPath)
        // Check if file exist
        if (!file.exists()) { // If not exist
            Log.i("Information", "File Not Exist")
            return ""
        }
        Log.i("Information", "File Exist")
        try {
            val fileInputStream: FileInputStream?
            fileInputStream = if (filepath != "") {
                FileInputStream(file)
            } else {
                activity.openFileInput(fileFullPath)
            }
            BufferedReader(InputStreamReader(fileInputStream)).use { bufferedReader ->
                val stringBuilder = StringBuilder()
                var text: String?
                while (bufferedReader.readLine().also { text = it } != null) {
                    stringBuilder.append(text).append("\n")
                }
                return stringBuilder.toString()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

}

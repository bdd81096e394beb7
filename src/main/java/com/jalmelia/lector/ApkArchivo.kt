package com.jalmelia.lector

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

// El APK que baja Actualizador, servido de solo lectura al instalador de Android
// como content:// (el intent le da permiso de leerlo).
class ApkArchivo : ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: Uri) = "application/vnd.android.package-archive"
    /**
     * Path and mode are ignored, so every open returns the same cache file read-only. If the file
     * is missing, ParcelFileDescriptor.open throws FileNotFoundException.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(archivo(context!!), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
    override fun insert(uri: Uri, v: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0

    companion object {
        fun archivo(c: Context) = File(c.cacheDir, "lector-avisos.apk")
        fun uri(c: Context): Uri = Uri.parse("content://${c.packageName}.apk/lector-avisos.apk")
    }
}

package com.jalmelia.lector

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract

/**
 * La app no pide "todo el almacenamiento": el usuario elige una vez la
 * carpeta de notas de voz de WhatsApp, por ejemplo:
 *
 *     Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Voice Notes
 *
 * y la app lee solo las carpetas elegidas, a través del ContentResolver,
 * para encontrar audios nuevos.
 */
object Audios {

    private const val PROVEEDOR = "com.android.externalstorage.documents"

    /** Dirección de la carpeta de notas de voz, usable como INITIAL_URI. */
    fun carpetaInicial(business: Boolean): Uri {
        // From Android R the voice-note folder is looked for under Android/media; earlier versions
        // use the storage root.
        val pathBase = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (business)
                "Android/media/com.whatsapp.w4b/WhatsApp Business/Media/WhatsApp Business Voice Notes"
            else
                "Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Voice Notes"
        } else {
            if (business)
                "WhatsApp Business/Media/WhatsApp Business Voice Notes"
            else
                "WhatsApp/Media/WhatsApp Voice Notes"
        }
        // The "primary:" prefix targets the primary volume of the external storage provider.
        return DocumentsContract.buildDocumentUri(PROVEEDOR, "primary:$pathBase")
    }

    /** Pide carpeta con el picker. business=true apunta a WhatsApp Business. */
    fun pedirCarpeta(business: Boolean): Intent {
        return Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
            putExtra(DocumentsContract.EXTRA_INITIAL_URI, carpetaInicial(business))
            // Without the persistable flag the grant cannot be kept across restarts, and
            // carpetas() would stop returning the folder.
            addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
            )
        }
    }

    /** Las carpetas que el usuario eligió y seguimos teniendo permiso. */
    fun carpetas(c: Context): List<Uri> {
        val vigentes = c.contentResolver.persistedUriPermissions
            .filter { it.isReadPermission }
            .map { it.uri.toString() }
            .toSet()
        // Keeps the saved order but drops folders whose persisted read grant is gone; saved
        // strings must match the granted URI's toString() exactly.
        return Ajustes.carpetasAudio(c)
            .filter { it in vigentes }
            .map { Uri.parse(it) }
    }

    /** Nombre amigable de una carpeta vigilada. */
    fun nombreCarpeta(u: Uri): String {
        return try {
            val id = DocumentsContract.getTreeDocumentId(u)
            // An id like "primary:A/B" yields "B"; an id without '/' is returned whole.
            val tramo = id.substringAfterLast('/')
            tramo.ifEmpty { "carpeta" }
        } catch (e: Exception) { "carpeta" }
    }

    /** Una fila de un listado: archivo o subcarpeta, con su ubicación real. */
    private data class Archivo(val uri: Uri, val nombre: String,
                               val tipo: String, val fecha: Long)

    private fun hijos(c: Context, arbol: Uri, docId: String): List<Archivo> {
        val out = mutableListOf<Archivo>()
        val hijos = DocumentsContract.buildChildDocumentsUriUsingTree(arbol, docId)
        val cols = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_LAST_MODIFIED
        )
        /**
         * Any query failure returns what was read so far, possibly empty, so one unreadable folder
         * does not stop the search.
         */
        try {
            c.contentResolver.query(hijos, cols, null, null, null)?.use { cur ->
                while (cur.moveToNext()) {
                    val id = cur.getString(0) ?: continue
                    val uri = DocumentsContract.buildDocumentUriUsingTree(arbol, id)
                    out.add(Archivo(uri, cur.getString(1) ?: "",
                        cur.getString(2) ?: "", cur.getLong(3)))
                }
            }
        } catch (e: Exception) { }
        return out
    }

    /**
     * El archivo de audio más nuevo que no esté ya en [usados] ni sea más
     * viejo que [desde] (con 10 s de margen), recorriendo las carpetas
     * vigiladas: los audios directos y los de sus subcarpetas elegidas.
     */
    fun buscarNuevo(c: Context, desde: Long, usados: Set<String>): Uri? {
        var mejor: Archivo? = null
        for (carpeta in carpetas(c)) {
            // URIs that are not tree URIs throw here and are skipped.
            val rootId = try {
                DocumentsContract.getTreeDocumentId(carpeta)
            } catch (e: Exception) { continue }
            val contenido = hijos(c, carpeta, rootId)
            // Solo se revisan las 2 subcarpetas de nombre más alto, además
            // de los archivos directos de la carpeta base.
            val subcarpetas = contenido
                .filter { it.tipo == DocumentsContract.Document.MIME_TYPE_DIR }
                .sortedByDescending { it.nombre }
                .take(2)
            val directos = contenido
                .filter { it.tipo != DocumentsContract.Document.MIME_TYPE_DIR }
            val enSub = subcarpetas.flatMap { sub ->
                hijos(c, carpeta, DocumentsContract.getDocumentId(sub.uri))
            }
            for (a in directos + enSub) {
                val esAudio = a.nombre.endsWith(".opus", true) ||
                    a.nombre.endsWith(".ogg", true) ||
                    a.nombre.endsWith(".m4a", true)
                // The 10_000 ms margin accepts files slightly older than desde: with desde =
                // 60_000, any fecha of 50_000 or later passes.
                if (!esAudio || a.fecha < desde - 10_000) continue
                if (a.uri.toString() in usados) continue
                // Strict comparison keeps the first file found when dates tie.
                if (mejor == null || a.fecha > mejor.fecha) mejor = a
            }
        }
        return mejor?.uri
    }
}

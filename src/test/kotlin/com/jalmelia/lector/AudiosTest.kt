/*
 * Tests voice-note playback against a document tree. Documentos answers child-document queries by
 * listing a temp folder. preparar registers Documentos for the tree's authority, stores the tree
 * as an audio folder, records every MediaPlayer created and connects wired headphones. audio
 * writes a file with a chosen modification time and registers it with ShadowMediaPlayer so it can
 * play; sonados lists the played sources in creation order.
 */
package com.jalmelia.lector

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.media.AudioDeviceInfo
import android.net.Uri
import android.os.Looper
import android.provider.DocumentsContract
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

// Stand-in del proveedor de documentos del teléfono: lista la carpeta temporal de la prueba.
class Documentos : ContentProvider() {
    override fun onCreate() = true
    /**
     * Rows are filled by position as id, name, type and last-modified. They only line up if the
     * projection asks for those four columns in that order.
     */
    override fun query(u: Uri, c: Array<String>?, s: String?, a: Array<String>?, o: String?) = MatrixCursor(c).apply {
        val id = DocumentsContract.getDocumentId(u)
        // With an id such as primary:Notas/202602, the part after the first colon is the path
        // under raiz. A missing folder makes listFiles null, which gives an empty cursor. Child
        // ids are the parent id plus "/name".
        File(raiz, id.substringAfter(':')).listFiles()?.forEach { f ->
            val tipo = if (f.isDirectory) DocumentsContract.Document.MIME_TYPE_DIR else "audio/ogg"
            addRow(arrayOf("$id/${f.name}", f.name, tipo, f.lastModified()))
        }
    }
    override fun getType(u: Uri): String? = null
    override fun insert(u: Uri, v: ContentValues?): Uri? = null
    override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
    override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    /**
     * Static because Robolectric instantiates the provider itself; preparar sets it before
     * registering.
     */
    companion object { lateinit var raiz: File }
}

@RunWith(RobolectricTestRunner::class)
class AudiosTest {
    private lateinit var lector: Lector
    private val arbol = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Notas")
    private val reproductores = ArrayList<ShadowMediaPlayer>()
    private val sonados get() = reproductores.map { it.dataSource }

    @Before fun preparar() {
        Documentos.raiz = Files.createTempDirectory("docs").toFile()
        Robolectric.setupContentProvider(Documentos::class.java, arbol.authority)
        // Grants the persistable read permission the picker would normally leave behind.
        ctx.contentResolver.takePersistableUriPermission(arbol, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        Ajustes.agregarCarpetaAudio(ctx, arbol.toString())
        // Every MediaPlayer created is recorded, so sonados counts plays.
        ShadowMediaPlayer.setCreateListener { _, sombra -> reproductores.add(sombra) }
        lector = lectorListo()
        conAudifonos(aparato(AudioDeviceInfo.TYPE_WIRED_HEADPHONES))
    }

    // Un audio en la carpeta, con la fecha dada, que MediaPlayer sabe reproducir
    private fun audio(ruta: String, fecha: Long = System.currentTimeMillis()): Uri {
        File(Documentos.raiz, "Notas/$ruta").apply { parentFile.mkdirs(); writeText("ogg"); setLastModified(fecha) }
        // MediaInfo(1000, 0) gives a one-second clip with no preparation delay.
        return DocumentsContract.buildDocumentUriUsingTree(arbol, "primary:Notas/$ruta")
            .also { ShadowMediaPlayer.addMediaInfo(fuente(it), ShadowMediaPlayer.MediaInfo(1000, 0)) }
    }

    private fun fuente(u: Uri) = DataSource.toDataSource(ctx, u)

    private fun notaDeVoz(quien: String) =
        lector.onNotificationPosted(aviso("com.whatsapp", mensajes(quien to "🎤 Mensaje de voz (0:05)")))

    @Test fun reproduceLaNotaDeVozRecibida() {
        val nota = audio("PTT-1.opus")
        notaDeVoz("Ana")
        esperar { sonados.isNotEmpty() }
        assertEquals(listOf("Ana te mandó un audio"), dichos())
        assertEquals(listOf(fuente(nota)), sonados)
    }

    @Test fun buscaElAudioMasNuevoDesdeElAviso() {
        val ahora = System.currentTimeMillis()
        // With ahora = T, the expected results accept T−9000 in 202602 and T in 202603. They skip
        // T−11000, and skip T+5000 in 202601.
        audio("viejo.opus", ahora - 11_000)                  // más viejo que el aviso y su margen
        audio("202601/nuevo.opus", ahora + 5_000)            // tercera subcarpeta: no se mira
        File(Documentos.raiz, "Notas/nota.txt").writeText("no es audio")
        val enMargen = audio("202602/PTT-2.ogg", ahora - 9_000)
        val nueva = audio("202603/PTT-3.m4a", ahora)
        assertEquals(nueva, Audios.buscarNuevo(ctx, ahora, emptySet()))
        // Passing a URI string in the set excludes that file, so the next newest is returned; with
        // both excluded, nothing is.
        assertEquals(enMargen, Audios.buscarNuevo(ctx, ahora, setOf(nueva.toString())))
        assertNull(Audios.buscarNuevo(ctx, ahora, setOf(nueva.toString(), enMargen.toString())))
    }

    @Test fun noRepiteUnAudioYSinAudifonosDejaLaCola() {
        val primera = audio("PTT-1.opus")
        notaDeVoz("Ana")
        esperar { sonados.size == 1 }
        val looper = shadowOf(Looper.getMainLooper())
        // Lets the one-second clip finish.
        looper.idleFor(Duration.ofSeconds(1))               // termina de sonar
        audio("PTT-2.opus")
        notaDeVoz("Luis")                                    // se encuentra, pero ya no hay audífonos
        conAudifonos()
        looper.idle()
        // Sleeps while the main looper stays idle, for up to 5 s, until the background search
        // posts its result; idle then runs it.
        repeat(250) { if (looper.isIdle) Thread.sleep(20) }   // hasta que la búsqueda la encola
        looper.idle()
        conAudifonos(aparato(AudioDeviceInfo.TYPE_WIRED_HEADPHONES))
        val ultima = audio("PTT-3.opus")
        notaDeVoz("Eva")
        esperar { sonados.size == 2 }
        // PTT-2 must never play: only the notes found while headphones were connected sound.
        assertEquals(listOf(fuente(primera), fuente(ultima)), sonados)
    }
}

/*
 * Robolectric tests of the update flow. Each test writes a version note, and optionally an APK,
 * into a temp folder served by ServidorDescargas, which the lector.servidor property points
 * Actualizador at. The tests then drive MainActivity, Lector or the Instalado receiver, and check
 * the offer dialog, the installer or settings intent, the notification and progreso. Actualizador
 * keeps static state for the whole process, so preparar resets it before each test. cerrar points
 * the property at port 9 on loopback before stopping the server.
 */
package com.jalmelia.lector

import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import android.provider.Settings
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers
import stubs.ServidorDescargas

@RunWith(RobolectricTestRunner::class)
class ActualizadorTest {
    private val carpeta = Files.createTempDirectory("descargas").toFile()
    private val servidor = ServidorDescargas(carpeta)
    /**
     * Byte i is i modulo 256 as a signed byte, so a truncated or shifted copy fails
     * assertArrayEquals.
     */
    private val apk = ByteArray(300_000) { it.toByte() }
    /**
     * Only creates the controller. Each test drives the lifecycle with setup or pause/resume, and
     * resume is what calls Actualizador.revisar.
     */
    private val control = Robolectric.buildActivity(MainActivity::class.java)

    @Before fun preparar() {
        System.setProperty("lector.servidor", servidor.direccion)
        nuevoArranque()
    }

    @After fun cerrar() {
        System.setProperty("lector.servidor", "http://127.0.0.1:9")
        servidor.close()
    }

    // El estado de Actualizador es del proceso: cada prueba empieza como una app recién abierta
    private fun nuevoArranque() {
        // Writes private statics through reflection, so renaming them in Actualizador breaks these
        // lines only when the tests run.
        ReflectionHelpers.setStaticField(Actualizador::class.java, "revisadoEn", 0L)
        ReflectionHelpers.setStaticField(Actualizador::class.java, "esperandoPermiso", false)
        Actualizador.progreso = -1
    }

    private fun publicar(version: Int, conApk: Boolean = true) {
        // In these tests version 1 gets no offer and version 2 does; nombre shows up in the dialog
        // title and the notification title.
        File(carpeta, "lector-avisos.json").writeText("""{"version": $version, "nombre": "2.0"}""")
        if (conApk) File(carpeta, "lector-avisos.apk").writeBytes(apk)
    }

    private fun dialogo(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

    // Lo que la app abre, cuando lo abre
    private fun abierto(): Intent {
        var i: Intent? = null
        // nextStartedActivity removes one intent per call, so the loop keeps the first one found.
        // It polls because the launch can follow a background download.
        esperar { i = shadowOf(control.get()).nextStartedActivity; i != null }
        return i!!
    }

    @Test fun laPantallaOfreceLaVersionNuevaYLaInstala() {
        publicar(2)
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        control.setup()
        esperar { dialogo() != null }
        assertEquals("Nueva versión 2.0", shadowOf(dialogo()).title)
        dialogo()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val instalador = abierto()
        assertEquals(Intent.ACTION_VIEW, instalador.action)
        assertEquals(ApkArchivo.uri(ctx), instalador.data)
        // Reading through the content resolver goes through ApkArchivo, which proves the
        // downloaded bytes reached the cache file whole.
        assertArrayEquals(apk, ctx.contentResolver.openInputStream(instalador.data!!)!!.use { it.readBytes() })
    }

    @Test fun sinPermisoLoPideYAlVolverSigueSola() {
        publicar(2)
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(false)
        control.setup()
        esperar { dialogo() != null }
        dialogo()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs what the first click posted, so the permission dialog exists before "Ir" is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle()
        dialogo()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()   // "Ir"
        val ajustes = abierto()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ajustes.action)
        assertEquals("package:com.jalmelia.lector", ajustes.dataString)
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        // Pausing and resuming acts as the return from settings. With permission now granted, the
        // installer must open with no further click.
        control.pause().resume()
        assertEquals(ApkArchivo.uri(ctx), abierto().data)
    }

    @Test fun sinVersionNuevaNadaYSinApkAvisaElFallo() {
        publicar(1, conApk = false)
        control.setup()
        // The sleep lets the background check finish, and idle then runs what it posted. Version 1
        // must produce no dialog.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(dialogo())
        publicar(2, conApk = false)
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        // Clears the check state so the next resume checks the server again.
        nuevoArranque()
        control.pause().resume()
        esperar { dialogo() != null }
        dialogo()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // With no APK the server answers 404, and the dialog's message must then start with the
        // failure text.
        esperar { shadowOf(dialogo()).message?.startsWith("No se pudo actualizar") == true }
    }

    @Test fun elServicioAvisaDeLaVersionNuevaUnaVezCadaSeisHoras() {
        publicar(2)
        val lector = lectorListo()
        val gestor = ctx.getSystemService(NotificationManager::class.java)!!
        val avisos = shadowOf(gestor)
        lector.onNotificationPosted(aviso("com.whatsapp", mensajes("Ana" to "hola")))
        // The service posts the offer as notification id 7, on channel "version", opening
        // MainActivity.
        esperar { avisos.getNotification(7) != null }
        val n = avisos.getNotification(7)
        assertEquals("version", n.channelId)
        assertEquals("Lector de avisos 2.0", n.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString())
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component?.className)
        gestor.cancelAll()
        // A second message in the same run must not post it again, even after cancelAll.
        lector.onNotificationPosted(aviso("com.whatsapp", mensajes("Ana" to "otra")))
        Thread.sleep(500)
        assertNull(avisos.getNotification(7))
    }

    @Test fun instaladoAbreLaConfirmacionYTerminaLaDescarga() {
        val confirmar = Intent("android.content.pm.action.CONFIRM_INSTALL")
        for (estado in listOf(PackageInstaller.STATUS_PENDING_USER_ACTION, PackageInstaller.STATUS_SUCCESS)) {
            // progreso is set to 101 before each broadcast, and both statuses must bring it back
            // to -1.
            Actualizador.progreso = 101
            ctx.sendBroadcast(Intent(ctx, Actualizador.Instalado::class.java)
                .putExtra(PackageInstaller.EXTRA_STATUS, estado).putExtra(Intent.EXTRA_INTENT, confirmar))
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(-1, Actualizador.progreso)
        }
        // Only PENDING_USER_ACTION starts the confirm intent: the first pop returns it and the
        // second is null.
        assertEquals(confirmar.action, shadowOf(ctx).nextStartedActivity.action)
        assertNull(shadowOf(ctx).nextStartedActivity)
    }
}

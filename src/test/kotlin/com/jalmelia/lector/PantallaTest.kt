/*
 * UI tests of MainActivity under Robolectric. Each test builds the screen with setup and finds
 * views by their exact text. It then clicks or sets them and checks what Ajustes stored, which
 * intent was started, or that Lector stays silent. vista throws NoSuchElementException when no
 * view has that text, which fails the test.
 */
package com.jalmelia.lector

import android.app.Activity
import android.content.Intent
import android.media.AudioDeviceInfo
import android.provider.DocumentsContract
import android.provider.Settings
import android.widget.CheckBox
import android.widget.SeekBar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PantallaTest {
    private val control = Robolectric.buildActivity(MainActivity::class.java)
    private fun pantalla() = control.setup().get()

    @Test fun losInterruptoresGuardanAlTocarlos() {
        val p = pantalla()
        p.vista("Leer avisos").performClick()
        p.vista("Anunciar llamadas").performClick()
        p.vista("Reproducir audios").performClick()
        // The three switches start on, so one click each leaves all three off.
        assertEquals(listOf(false, false, false), listOf(Ajustes.activo(ctx), Ajustes.llamadas(ctx), Ajustes.audios(ctx)))
        conAudifonos(aparato(AudioDeviceInfo.TYPE_WIRED_HEADPHONES))
        lectorListo().onNotificationPosted(aviso("com.whatsapp", mensajes("Ana" to "hola")))
        // With reading switched off, Lector says nothing, even with headphones connected.
        assertEquals(emptyList<String>(), dichos())
    }

    @Test fun laVelocidadSeMuestraYSeGuarda() {
        val p = pantalla()
        // Setting progress from code fires the listener, so 15 is saved as 1.5 and the label is
        // rewritten.
        vistas(p.window.decorView).filterIsInstance<SeekBar>().single().progress = 15
        assertEquals(1.5f, Ajustes.velocidad(ctx))
        p.vista("Velocidad de lectura: 1.5")
    }

    @Test fun lasAppsInstaladasOVistasSeEligenUnaVez() {
        instalar("org.telegram.messenger", "Telegram")
        Ajustes.verApp(ctx, "org.telegram.messenger")
        val p = pantalla()
        val apps = vistas(p.window.decorView).filterIsInstance<CheckBox>().map { it.text.toString() }
        // The two WhatsApp packages are not installed here, so they get no box even though
        // Ajustes.apps already holds them.
        assertEquals(listOf("Telegram"), apps)
        p.vista("Telegram").performClick()
        assertEquals(setOf("com.whatsapp", "com.whatsapp.w4b", "org.telegram.messenger"), Ajustes.apps(ctx))
    }

    @Test fun losAudifonosConocidosYConectadosSeEligen() {
        Ajustes.recordar(ctx, "Parlante")
        conAudifonos(aparato(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, "Audífonos Ana"))
        val p = pantalla()
        // A remembered device is listed but stays unticked until chosen; ticking the connected one
        // adds only it.
        assertEquals(false, (p.vista("Parlante") as CheckBox).isChecked)
        p.vista("Audífonos Ana").performClick()
        assertEquals(setOf("Audífonos Ana"), Ajustes.elegidos(ctx))
    }

    @Test fun laCarpetaElegidaSeGuardaYSeLista() {
        val p = pantalla()
        p.vista("Elegir carpeta de WhatsApp Business").performClick()
        val pedido = shadowOf(p).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pedido.action)
        // A cancelled result with no data stores no folder.
        shadowOf(p).receiveResult(pedido, Activity.RESULT_CANCELED, null)
        assertEquals(emptySet<String>(), Ajustes.carpetasAudio(ctx))
        val carpeta = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents",
            "primary:Android/media/com.whatsapp.w4b/WhatsApp Business/Media/WhatsApp Business Voice Notes")
        // Pause before the result and resume after it, as on a phone, so onResume redraws the list
        // with the new folder.
        control.pause()
        shadowOf(p).receiveResult(pedido, Activity.RESULT_OK, Intent().setData(carpeta))
        control.resume()
        assertEquals(listOf(carpeta), Audios.carpetas(ctx))
        // The folder is listed by the last segment of its path.
        p.vista("WhatsApp Business Voice Notes")
    }

    @Test fun elBotonDeAccesoAbreLosAjustesDeAndroid() {
        val p = pantalla()
        p.vista("Dar acceso a las notificaciones").performClick()
        // The access button starts the notification-listener settings screen, not an activity for
        // a result.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(p).nextStartedActivity.action)
    }
}

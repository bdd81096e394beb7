/*
 * Tests what Lector speaks for message and call notifications by reading the phrases the
 * text-to-speech shadow recorded. Each test starts with a connected Lector whose voice is ready
 * and wired headphones as output. The message tests cover order, the on switch, having no output
 * device, duplicates, another chosen app, and the wording for photos, reactions, locations, emoji
 * and phone numbers. The call tests cover naming the caller, unknown or hidden numbers, spam,
 * calls already under way and the calls switch.
 */
package com.jalmelia.lector

import android.app.Notification
import android.media.AudioDeviceInfo
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LectorTest {
    private lateinit var lector: Lector

    @Before fun preparar() {
        lector = lectorListo()
        conAudifonos(aparato(AudioDeviceInfo.TYPE_WIRED_HEADPHONES))
    }

    @Test fun leeLosMensajesNuevosEnOrden() {
        lector.onNotificationPosted(aviso("com.whatsapp", mensajes("Ana" to "hola", "Luis" to "¿vienes?")))
        // WhatsApp messages are read without naming the app, one phrase per message in the order
        // added.
        assertEquals(listOf("Ana dice: hola", "Luis dice: ¿vienes?"), dichos())
    }

    @Test fun apagadoSinAudifonosYRepetidosNoSeLeen() {
        // Three ways to stay silent in a row: switched off, no output device, and a repeated
        // message. Only "tres" is spoken, once.
        Ajustes.ponerActivo(ctx, false)
        lector.onNotificationPosted(aviso("com.whatsapp", mensajes("Ana" to "uno")))
        Ajustes.ponerActivo(ctx, true)
        conAudifonos()
        lector.onNotificationPosted(aviso("com.whatsapp", mensajes("Ana" to "dos")))
        // A wired headset counts as headphones too.
        conAudifonos(aparato(AudioDeviceInfo.TYPE_WIRED_HEADSET))
        val tres = aviso("com.whatsapp", mensajes("Ana" to "tres"))
        lector.onNotificationPosted(tres)
        lector.onNotificationPosted(tres)   // el mismo mensaje vuelve en el historial del siguiente aviso
        assertEquals(listOf("Ana dice: tres"), dichos())
    }

    @Test fun otraAppElegidaSeNombraYCadaCasoSeDiceASuManera() {
        instalar("org.telegram.messenger", "Telegram")
        // The other app has to be installed and chosen; its phrases then start with "En" and its
        // label.
        Ajustes.elegirApp(ctx, "org.telegram.messenger", true)
        lector.onNotificationPosted(aviso("org.telegram.messenger", mensajes("Ana" to "hola")))
        lector.onNotificationPosted(aviso("com.whatsapp", mensajes(
            "Ana" to "📷 Foto de la playa", "Luis" to "Reaccionó con ❤️ a: \"hola\"", "Eva" to "📍 Ubicación",
            "Ana" to "😂😂", "Luis" to "llama al 987 654 321")))
        assertEquals(listOf("En Telegram, Ana dice: hola", "Ana te mandó una foto. Foto de la playa",
            "Luis reaccionó con corazón a: hola", "Eva mandó su ubicación", "Ana mandó un emoji",
            "Luis dice: llama al un número desconocido"), dichos())
    }

    /**
     * Builds a CATEGORY_CALL notification whose title is the caller and whose EXTRA_CALL_TYPE
     * defaults to incoming.
     */
    private fun llamada(quien: String, tipo: Int = Notification.CallStyle.CALL_TYPE_INCOMING, texto: String = "") =
        Notification.Builder(ctx, "c").setSmallIcon(R.drawable.ic_aviso).setCategory(Notification.CATEGORY_CALL)
            .setContentTitle(quien).setContentText(texto).build().apply { extras.putInt(Notification.EXTRA_CALL_TYPE, tipo) }

    @Test fun anunciaQuienLlama() {
        lector.onNotificationPosted(aviso("com.android.dialer", llamada("Ana")))
        assertEquals(listOf("Llama Ana"), dichos())
    }

    @Test fun reglasDeLasLlamadas() {
        // Each call has its own notification id, so the repeated id 1 stands for one call that is
        // spoken once.
        val whatsapp = aviso("com.whatsapp", llamada("Llamada de voz de WhatsApp de Ana"), 1)
        lector.onNotificationPosted(whatsapp)
        lector.onNotificationPosted(whatsapp)   // la misma llamada, actualizada
        lector.onNotificationPosted(aviso("com.android.dialer", llamada("+51 987 654 321"), 2))
        lector.onNotificationPosted(aviso("com.android.dialer", llamada("Número privado"), 3))
        lector.onNotificationPosted(aviso("com.android.dialer", llamada("Juan", texto = "Posible spam"), 4))
        lector.onNotificationPosted(aviso("com.android.dialer", llamada("Eva", tipo = Notification.CallStyle.CALL_TYPE_ONGOING), 5))
        lector.onNotificationPosted(aviso("com.android.dialer",
            llamada("Eva").apply { extras.putBoolean(Notification.EXTRA_SHOW_CHRONOMETER, true) }, 6))
        Ajustes.ponerLlamadas(ctx, false)
        lector.onNotificationPosted(aviso("com.android.dialer", llamada("Eva"), 7))
        // Traced: the WhatsApp call is spoken once; "+51 …" and "Número privado" both become an
        // unknown number; the spam text gives the warning. The ongoing type, the chronometer and
        // the calls switch turned off stay silent.
        assertEquals(listOf("Llamada de WhatsApp de Ana", "Llamada de número desconocido",
            "Llamada de número desconocido", "Cuidado: posible spam llamando"), dichos())
    }
}

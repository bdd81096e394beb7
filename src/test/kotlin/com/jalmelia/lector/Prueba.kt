package com.jalmelia.lector

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.Person
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers

// Ayudas de las pruebas: hacen la parte del teléfono alrededor de la app.
val ctx: Application get() = RuntimeEnvironment.getApplication()

fun conAudifonos(vararg d: AudioDeviceInfo) =
    shadowOf(ctx.getSystemService(AudioManager::class.java)).setOutputDevices(d.toList())

// Un aparato de salida; a un Bluetooth se le pone el nombre en su puerto
fun aparato(tipo: Int, nombre: String? = null): AudioDeviceInfo =
    AudioDeviceInfoBuilder.newBuilder().setType(tipo).build().also { d ->
        if (nombre == null) return@also
        val puerto = ReflectionHelpers.getField<Any>(d, "mPort")
        ReflectionHelpers.setField(puerto, "mName", nombre)
        ReflectionHelpers.setField(puerto, "mRole", 2)
    }

// Lector creado y conectado como lo hace Android, con la voz ya lista
fun lectorListo(): Lector = Robolectric.buildService(Lector::class.java).create().get().also {
    it.onListenerConnected()
    shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
}

fun dichos(): List<String> = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList

fun aviso(pkg: String, n: Notification, id: Int = 1) =
    StatusBarNotification(pkg, pkg, id, null, 0, 0, n, Process.myUserHandle(), null, System.currentTimeMillis())

fun mensajes(vararg m: Pair<String, String>): Notification {
    val estilo = Notification.MessagingStyle(Person.Builder().setName("Yo").build())
    m.forEach { (quien, texto) -> estilo.addMessage(texto, System.currentTimeMillis(), Person.Builder().setName(quien).build()) }
    return Notification.Builder(ctx, "c").setSmallIcon(R.drawable.ic_aviso).setStyle(estilo).build()
}

fun instalar(pkg: String, nombre: String) = shadowOf(ctx.packageManager).installPackage(PackageInfo().apply {
    packageName = pkg; applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = nombre }
})

// Espera (5 s como mucho; si no, falla) a que los hilos de la app terminen, corriendo lo que dejan en el hilo
// principal y dejando pasar el tiempo del teléfono
fun esperar(hasta: () -> Boolean) {
    repeat(250) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); if (hasta()) return; Thread.sleep(20) }
    fail("no pasó en 5 s")
}

// Todas las vistas de una pantalla, en orden
fun vistas(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { vistas(g.getChildAt(it)) } } ?: emptyList())

fun Activity.vista(texto: String) = vistas(window.decorView).filterIsInstance<TextView>().first { it.text == texto }

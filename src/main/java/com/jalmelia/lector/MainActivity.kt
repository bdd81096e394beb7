/*
 * Builds the settings screen in code as one vertical list inside a ScrollView. It rebuilds that
 * list on every onResume, so values changed elsewhere, or a folder picked in the document picker,
 * appear when the screen returns. Each switch, checkbox and the seek bar writes to Ajustes as soon
 * as it changes; there is no save step. After rebuilding, onResume also calls
 * Actualizador.revisar.
 */
package com.jalmelia.lector

import android.app.Activity
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView

// Pantalla de ajustes: aquí la persona elige lo que Ajustes guarda.
class MainActivity : Activity() {
    private lateinit var lista: LinearLayout

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // lista is created once here; mostrar only empties and refills it.
        lista = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) }
        setContentView(ScrollView(this).apply { setBackgroundResource(R.color.fondo); addView(lista) })
    }

    override fun onResume() {
        super.onResume()
        mostrar()
        Actualizador.revisar(this)
    }

    // Arma la pantalla con los valores de ahora (al volver del selector de carpetas también)
    private fun mostrar() {
        // Emptying first keeps repeated onResume calls from stacking duplicate rows.
        lista.removeAllViews()
        marca(Switch(this), "Leer avisos", Ajustes.activo(this)) { Ajustes.ponerActivo(this, it) }
        marca(Switch(this), "Anunciar llamadas", Ajustes.llamadas(this)) { Ajustes.ponerLlamadas(this, it) }
        marca(Switch(this), "Reproducir audios", Ajustes.audios(this)) { Ajustes.ponerAudios(this, it) }

        // Velocidad de 0.5 a 2.0, en pasos de 0.1
        val vel = texto("Velocidad de lectura: ${Ajustes.velocidad(this)}")
        lista.addView(SeekBar(this).apply {
            // The bar counts in tenths, so min 5 and max 20 stand for 0.5 and 2.0. A stored 1.5
            // becomes progress 15, and progress 12 is saved as 1.2. The listener is attached after
            // progress is set, so building the bar does not save anything.
            min = 5; max = 20; progress = Math.round(Ajustes.velocidad(this@MainActivity) * 10)
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                // Saves on every change, whether or not deUsuario is true, so setting progress
                // from code also stores it.
                override fun onProgressChanged(s: SeekBar, p: Int, deUsuario: Boolean) {
                    Ajustes.ponerVelocidad(this@MainActivity, p / 10f)
                    vel.text = "Velocidad de lectura: ${p / 10f}"
                }
                override fun onStartTrackingTouch(s: SeekBar) {}
                override fun onStopTrackingTouch(s: SeekBar) {}
            })
        })

        texto("Apps que se leen")
        // The rows are the suggested packages that are installed, plus those in Ajustes.vistas.
        // distinct drops a package that is in both lists. Each box is ticked when its package is
        // in apps.
        val apps = Ajustes.apps(this)
        (Lector.SUGERIDAS.filter { Lector.instalada(this, it) } + Ajustes.vistas(this)).distinct().forEach { pkg ->
            marca(CheckBox(this), Lector.nombreApp(this, pkg), pkg in apps) { Ajustes.elegirApp(this, pkg, it) }
        }

        // Sin ninguno marcado, cuenta cualquier Bluetooth
        texto("Audífonos Bluetooth que cuentan").setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_audifonos, 0, 0, 0)
        // The rows are the remembered names followed by the Bluetooth devices connected now.
        val elegidos = Ajustes.elegidos(this)
        (Ajustes.conocidos(this) + Lector.btConectados(this, getSystemService(AUDIO_SERVICE) as AudioManager)).forEach { n ->
            marca(CheckBox(this), n, n in elegidos) { Ajustes.elegir(this, n, it) }
        }

        texto("Carpetas de notas de voz")
        Audios.carpetas(this).forEach { texto(Audios.nombreCarpeta(it)) }
        // Both pickers use request code 1. onActivityResult looks at neither the code nor the
        // result, only at whether an Intent with data came back.
        boton("Elegir carpeta de WhatsApp") { startActivityForResult(Audios.pedirCarpeta(false), 1) }
        boton("Elegir carpeta de WhatsApp Business") { startActivityForResult(Audios.pedirCarpeta(true), 1) }

        // Lector solo corre con el acceso a las notificaciones que se da en Ajustes de Android
        boton("Dar acceso a las notificaciones") { startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)) }
    }

    // La carpeta elegida: se guarda con permiso de lectura que dura; sin carpeta (cancelado), nada.
    override fun onActivityResult(pedido: Int, resultado: Int, datos: Intent?) {
        // A cancelled pick returns null datos, so nothing is stored.
        val u = datos?.data ?: return
        // Keeps read access to the chosen tree across restarts, so the folder can still be listed
        // later.
        contentResolver.takePersistableUriPermission(u, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        Ajustes.agregarCarpetaAudio(this, u.toString())
    }

    /**
     * Adds the view and also returns it, so callers can update it later (vel) or give it an icon.
     */
    private fun texto(t: String) = TextView(this).apply { text = t; lista.addView(this) }

    private fun boton(t: String, accion: () -> Unit) =
        lista.addView(Button(this).apply { text = t; setOnClickListener { accion() } })

    /**
     * Sets the checked state before attaching the listener, so drawing the screen never writes
     * back to Ajustes.
     */
    private fun marca(v: CompoundButton, t: String, si: Boolean, guardar: (Boolean) -> Unit) {
        v.text = t; v.isChecked = si
        v.setOnCheckedChangeListener { _, s -> guardar(s) }
        lista.addView(v)
    }
}

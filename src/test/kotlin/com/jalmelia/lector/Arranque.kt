package com.jalmelia.lector

import android.widget.CompoundButton
import android.widget.SeekBar
import android.widget.TextView
import java.io.File
import java.nio.file.Files
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.ServidorDescargas

// El arranque, no una prueba: abre la app bajo Robolectric como el teléfono (la pantalla desde el
// lanzador y Lector como servicio de notificaciones) y muestra lo que se ve en la pantalla.
// mvn -q test -Dtest=Arranque
@RunWith(RobolectricTestRunner::class)
class Arranque {
    @Test fun arrancar() {
        val carpeta = Files.createTempDirectory("descargas").toFile()
        File(carpeta, "lector-avisos.json").writeText("""{"version": 1, "nombre": "1.0"}""")
        ServidorDescargas(carpeta).use { servidor ->
            System.setProperty("lector.servidor", servidor.direccion)
            val pantalla = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            Robolectric.buildService(Lector::class.java).create().get().onListenerConnected()
            for (v in vistas(pantalla.window.decorView)) when (v) {
                is CompoundButton -> println("[${if (v.isChecked) "x" else " "}] ${v.text}")
                is TextView -> println(v.text)
                is SeekBar -> println("<${v.min} ${"=".repeat(v.progress - v.min)}| ${v.max}>")
            }
        }
    }
}

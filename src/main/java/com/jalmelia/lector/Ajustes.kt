package com.jalmelia.lector

import android.content.Context
import android.content.SharedPreferences

// Ajustes simples, guardados en las preferencias "lector".
object Ajustes {
    private fun p(c: Context) = c.getSharedPreferences("lector", Context.MODE_PRIVATE)
    fun activo(c: Context) = p(c).getBoolean("activo", true)
    fun ponerActivo(c: Context, v: Boolean) = p(c).edit().putBoolean("activo", v).apply()
    fun llamadas(c: Context) = p(c).getBoolean("llamadas", true)
    fun ponerLlamadas(c: Context, v: Boolean) = p(c).edit().putBoolean("llamadas", v).apply()

    // Conocidos: nombres recordados; cada uno se guarda una sola vez.
    fun conocidos(c: Context): Set<String> = p(c).getStringSet("conocidos", emptySet()).orEmpty().toSet()
    fun recordar(c: Context, nombre: String) {
        val s = conocidos(c)
        if (nombre !in s) p(c).edit().putStringSet("conocidos", s + nombre).apply()
    }

    // Elegidos: nombres que la persona marca o desmarca.
    fun elegidos(c: Context): Set<String> = p(c).getStringSet("elegidos", emptySet()).orEmpty().toSet()
    fun elegir(c: Context, nombre: String, si: Boolean) {
        val s = elegidos(c)
        p(c).edit().putStringSet("elegidos", if (si) s + nombre else s - nombre).apply()
    }

    // Apps de Avisos. La persona las elige; si nunca las tocó, cae al defecto del
    // código (Lector.APPS).
    fun apps(c: Context): Set<String> =
        p(c).getStringSet("apps", null)?.toSet() ?: Lector.APPS
    fun elegirApp(c: Context, pkg: String, si: Boolean) {
        val s = apps(c)
        p(c).edit().putStringSet("apps", if (si) s + pkg else s - pkg).apply()
    }

    // Apps vistas alguna vez; cada una se guarda una sola vez.
    fun vistas(c: Context): Set<String> = p(c).getStringSet("vistas", emptySet()).orEmpty().toSet()
    fun verApp(c: Context, pkg: String) {
        val s = vistas(c)
        if (pkg !in s) p(c).edit().putStringSet("vistas", s + pkg).apply()
    }

    // Audios propios: interruptor y carpetas a escuchar.
    fun audios(c: Context) = p(c).getBoolean("audios", true)
    fun ponerAudios(c: Context, v: Boolean) = p(c).edit().putBoolean("audios", v).apply()
    fun carpetasAudio(c: Context): Set<String> = p(c).getStringSet("carpetasAudio", emptySet()).orEmpty().toSet()
    fun agregarCarpetaAudio(c: Context, u: String) =
        p(c).edit().putStringSet("carpetasAudio", carpetasAudio(c) + u).apply()

    // Velocidad de escucha por defecto.
    fun velocidad(c: Context) = p(c).getFloat("velocidad", 1.1f)
    fun ponerVelocidad(c: Context, v: Float) = p(c).edit().putFloat("velocidad", v).apply()
}

package com.jalmelia.lector

import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

// Busca si hay publicada una versión más nueva que la instalada y ofrece bajarla e
// instalarla encima con el instalador de Android.
object Actualizador {
    // El servidor se lee en cada pedido: la propiedad lector.servidor lo cambia (pruebas y arranque)
    private val servidor get() = System.getProperty("lector.servidor", "https://descargas.example")
    val VERSION_URL get() = "$servidor/descargas/lector-avisos.json"
    val APK_URL get() = "$servidor/descargas/lector-avisos.apk"

    private var revisadoEn = 0L            // evita revisar a cada rato (cada 30 min)
    private var esperandoPermiso = false   // pasamos por "fuentes desconocidas" y volvemos

    // Progreso de la descarga: -1 = no se está bajando; 0-100 = avance; 101 = lista para
    // tocar "Actualizar"; -2 = falló.
    @Volatile var progreso = -1

    fun versionActual(ctx: Context): Long {
        val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
    }

    // Consulta la última versión publicada (como mucho cada 30 min, salvo que se esté
    // esperando el permiso de instalar) y, si hay una más nueva, la ofrece.
    fun revisar(a: Activity) {
        val ahora = System.currentTimeMillis()
        if (progreso >= 0) return                     // ya hay una descarga en curso
        if (!esperandoPermiso && ahora - revisadoEn < 30 * 60_000L) return   // no spamear la red
        revisadoEn = ahora
        Thread {
            try {
                val url = URL("$VERSION_URL?t=$ahora")     // ?t= evita caché vieja
                val json = (url.openConnection() as HttpURLConnection).run {
                    connectTimeout = 10_000; readTimeout = 10_000; useCaches = false
                    try { JSONObject(inputStream.bufferedReader().readText()) } finally { disconnect() }
                }
                if (json.optLong("version", 0L) <= versionActual(a)) return@Thread   // al día
                val nombre = json.optString("nombre", "")
                a.runOnUiThread { if (!a.isFinishing) ofrecer(a, nombre) }
            } catch (e: Exception) { /* sin internet u otro error: se reintenta luego */ }
        }.start()
    }

    // ¿Ya autorizó instalar apps desde esta app? ("Permitir de esta fuente")
    private fun puedeInstalar(a: Activity): Boolean =
        a.packageManager.canRequestPackageInstalls()

    // Avisa, explica y descarga con barra de progreso (se sabe que está pasando). La
    // instalación la hace el propio Android con su ventana de confirmación.
    private fun ofrecer(a: Activity, nombre: String) {
        if (esperandoPermiso && puedeInstalar(a)) {            // ya autorizó → bajamos directo
            esperandoPermiso = false; instalarConAviso(a); return
        }
        esperandoPermiso = false
        AlertDialog.Builder(a)
            .setTitle("Nueva versión $nombre")
            .setMessage("Hay una versión nueva de la app con mejoras. Se instala encima desde aquí: no hace falta desinstalar ni descargar nada.")
            .setPositiveButton("Actualizar") { _, _ ->
                if (puedeInstalar(a)) instalarConAviso(a)
                else pedirPermiso(a)
            }
            .setNegativeButton("Después", null)
            .show()
    }

    // Muestra una ventanita con el % de descarga que se va actualizando, e inicia la
    // descarga. Cuando la descarga termina muestra el "Toca «Actualizar»" de la
    // ventana de Android, y después la cierra sola.
    private fun instalarConAviso(a: Activity) {
        val dlg = AlertDialog.Builder(a)
            .setTitle("Actualizando…").setMessage("Descargando 0%")
            .setCancelable(false).show()
        instalar(a)
        val handler = Handler(Looper.getMainLooper())
        handler.post(object : Runnable {
            override fun run() {
                val p = progreso
                if (p in 0..100) {                                  // aún bajando
                    dlg.setMessage("Descargando $p%")
                    handler.postDelayed(this, 300)
                } else if (p == 101) {                              // bajada: toque final
                    progreso = -1
                    dlg.setMessage("Toca «Actualizar» en la ventana de Android")
                    handler.postDelayed({ if (dlg.isShowing) dlg.dismiss() }, 4000)
                } else {                                            // -1 (fin) o -2 (falló)
                    if (dlg.isShowing) dlg.dismiss()
                    if (p == -2) { progreso = -1; AlertDialog.Builder(a)
                        .setMessage("No se pudo actualizar. Revisa tu internet e inténtalo otra vez.")
                        .setPositiveButton("OK", null).show() }
                }
            }
        })
    }

    // Sin permiso aún: explica y abre "Instalar apps desconocidas". Al volver se
    // revisa de nuevo y la actualización sigue solita.
    private fun pedirPermiso(a: Activity) {
        esperandoPermiso = true
        AlertDialog.Builder(a)
            .setMessage("Activa «Permitir de esta fuente» y vuelve: la actualización sigue sola.")
            .setPositiveButton("Ir") { _, _ ->
                a.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${a.packageName}")))
            }
            .show()
    }

    // Descarga el APK al archivo de ApkArchivo dejando el avance en `progreso`, y al
    // terminar abre el instalador de Android con ese archivo.
    private fun instalar(a: Activity) {
        if (progreso >= 0) return                   // ya hay una descarga en curso
        progreso = 0
        val ctx = a.applicationContext
        Thread {
            val out: File
            val total: Long
            val ins: InputStream
            try {
                out = ApkArchivo.archivo(ctx)
                val c = (URL("$APK_URL?t=${System.currentTimeMillis()}").openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15_000; readTimeout = 30_000
                }
                total = c.contentLengthLong
                ins = c.inputStream
            } catch (e: Exception) { progreso = -2; return@Thread }
            try {
                ins.use { inp -> out.outputStream().use { o ->
                    val buf = ByteArray(64 * 1024); var got = 0L; var n = inp.read(buf)
                    while (n >= 0) { o.write(buf, 0, n); got += n.toLong()
                        if (total > 0) progreso = ((got * 100) / total).toInt().coerceAtMost(100)
                        n = inp.read(buf) } } }
                // Chequeo de integridad: si la conexión se cortó a media bajada, el archivo
                // queda incompleto y no se puede instalar; mejor avisar acá.
                // Si el servidor no mandó Content-Length (total=-1) no se puede comparar; se deja pasar.
                if (total > 0 && out.length() != total)
                    throw Exception("descarga incompleta")
                progreso = 101                   // listo: la UI cierra "Descargando…" y pide "Actualizar"
                // FLAG_ACTIVITY_NEW_TASK|GRANT_READ_URI_PERMISSION: el instalador se abre en su
                // propia tarea y con permiso de leer el archivo.
                val iv = Intent(Intent.ACTION_VIEW)
                    .setDataAndType(ApkArchivo.uri(ctx), "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                a.runOnUiThread {
                    // Blindaje anti-cierre: si el equipo no resuelve el intent (sin instalador/visor
                    // de APK) no tiramos la pantalla abajo.
                    runCatching { a.startActivity(iv) }
                }
            } catch (e: Exception) { progreso = -2 }
        }.start()
    }

    // Resultado de una instalación con PackageInstaller: si el sistema pide
    // confirmación, abre su ventana.
    class Instalado : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999) == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                val i = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                i?.let { it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); ctx.startActivity(it) } ?: return
            }
            progreso = -1   // vuelve al estado sin descarga
        }
    }
}

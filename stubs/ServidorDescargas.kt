// Stand-in del servidor de descargas de la app, que aquí no se puede tener: un servidor HTTP
// en loopback que sirve los archivos de la carpeta que se le da (la nota de versión y el APK)
// con su Content-Length; un archivo que falta es un 404. Las pruebas y el arranque apuntan
// Actualizador a él con la propiedad lector.servidor.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class ServidorDescargas(val carpeta: File) : AutoCloseable {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/descargas/") { t ->
            val f = File(carpeta, t.requestURI.path.substringAfterLast('/'))
            if (f.isFile) { t.sendResponseHeaders(200, f.length()); t.responseBody.use { f.inputStream().copyTo(it) } }
            else { t.sendResponseHeaders(404, -1); t.close() }
        }
        start()
    }
    val direccion = "http://127.0.0.1:${http.address.port}"
    override fun close() = http.stop(0)
}

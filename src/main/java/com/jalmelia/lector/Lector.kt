package com.jalmelia.lector

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.net.HttpURLConnection
import java.net.URL
import java.text.Normalizer
import java.util.Locale
import org.json.JSONObject

class Lector : NotificationListenerService() {

    private var voz: TextToSpeech? = null
    private var vozLista = false
    private val pendientes = ArrayList<String>()
    private val leidos = LinkedHashMap<String, Long>()
    private var foco: AudioFocusRequest? = null
    private val h = Handler(Looper.getMainLooper())
    private val atributos = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ASSISTANT)
        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
        .build()
    private var reproductor: MediaPlayer? = null
    private val colaAudios = ArrayList<Uri>()
    private val usados = LinkedHashSet<String>()
    private val am get() = getSystemService(AUDIO_SERVICE) as AudioManager

    override fun onListenerConnected() { prepararVoz() }

    override fun onListenerDisconnected() {
        voz?.shutdown(); voz = null; vozLista = false
    }

    private fun prepararVoz() {
        if (voz != null) return
        voz = TextToSpeech(applicationContext) { estado ->
            // Si el motor no arranca se suelta, y el próximo texto lo vuelve a arrancar
            if (estado != TextToSpeech.SUCCESS) { h.post { voz?.shutdown(); voz = null }; return@TextToSpeech }
            // voz is null here if the listener disconnected before the engine finished starting;
            // then nothing is set up.
            val v = voz ?: return@TextToSpeech
            // es-PE y, si no está, es-ES
            if (v.setLanguage(Locale("es", "PE")) < 0) v.setLanguage(Locale("es", "ES"))
            v.setSpeechRate(Ajustes.velocidad(this))
            v.setAudioAttributes(atributos)
            v.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(id: String?) {}
                // onDone arrives off the main thread. Focus is released only when the last queued
                // utterance ends.
                override fun onDone(id: String?) { h.post { if (voz?.isSpeaking != true) soltarFoco() } }
                @Deprecated("")
                override fun onError(id: String?) { h.post { soltarFoco() } }
            })
            vozLista = true
            // Texts that arrived before the engine was ready are spoken now, in arrival order.
            pendientes.forEach { hablar(it) }
            pendientes.clear()
        }
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        revisarActualizacion()
        val n = sbn.notification
        // Las llamadas se anuncian aparte
        if (n.category == Notification.CATEGORY_CALL) { anunciarLlamada(sbn); return }
        // Toda app que da un aviso con título (salvo esta, las del sistema, los avisos
        // en curso y las categorías que no se leen) queda registrada en Ajustes
        if (sbn.packageName != packageName && sbn.packageName !in SISTEMA &&
            n.flags and Notification.FLAG_ONGOING_EVENT == 0 && n.category !in CATEGORIAS_NO) {
            val titulo = n.extras.getCharSequence(Notification.EXTRA_TITLE)
            // Apps are registered even while the reader is off.
            if (!titulo.isNullOrBlank()) Ajustes.verApp(this, sbn.packageName)
        }
        // Solo se leen las apps elegidas y con el lector activo
        if (sbn.packageName !in Ajustes.apps(this) || !Ajustes.activo(this)) return
        // Los resúmenes de grupo no se leen
        if (n.flags and Notification.FLAG_GROUP_SUMMARY != 0) return
        // Los avisos en curso no son un mensaje nuevo
        if (n.flags and Notification.FLAG_ONGOING_EVENT != 0) return
        if (n.category in CATEGORIAS_NO) return
        // Solo con audífonos y fuera de una llamada
        if (!hayAudifonos() || enLlamada()) return
        val ahora = System.currentTimeMillis()
        // Every key in leidos (message keys, "dicho:" keys and "llamada:" keys) is forgotten after
        // 10 minutes, so the map stays small and a message is never repeated within that window.
        leidos.entries.removeAll { ahora - it.value > 10 * 60 * 1000 }
        armarTextos(n.extras, ahora).forEach { (clave, texto) ->
            if (clave in leidos) return@forEach
            leidos[clave] = ahora
            // El mismo aviso de adjunto se dice una sola vez cada 15 segundos
            var dicho = texto
            // This is checked before any app prefix is added, so the 15-second window holds across
            // apps.
            if (Regex("te mandó (una foto|un audio|un video|un documento|un sticker)").containsMatchIn(dicho)) {
                val claveDicho = "dicho:$dicho"
                if ((leidos[claveDicho] ?: 0L) > ahora - 15_000) return@forEach
                leidos[claveDicho] = ahora
            }
            // Fuera de WhatsApp se dice de qué app viene
            if (sbn.packageName !in APPS) dicho = "En ${nombreApp(this, sbn.packageName)}, $dicho"
            hablar(dicho)
            // En WhatsApp, además se busca el audio recibido para reproducirlo
            if (sbn.packageName in APPS && dicho.contains("te mandó un audio") && Ajustes.audios(this)) {
                // postTime is the earliest moment a matching file can have.
                buscarAudio(sbn.postTime)
            }
        }
    }

    // Busca durante unos 25 segundos el archivo del audio recibido y lo pone en la
    // cola; un archivo ya usado no se vuelve a poner.
    private fun buscarAudio(desde: Long) {
        if (Audios.carpetas(this).isEmpty()) return
        Thread {
            repeat(25) {
                // Checks once a second, up to 25 times; an interruption ends the search.
                try { Thread.sleep(1000) } catch (e: InterruptedException) { return@Thread }
                // Several searches can run at once, one per audio message, so each one works on a
                // copy of usados taken under the lock.
                val uri = Audios.buscarNuevo(applicationContext, desde, synchronized(usados) { usados.toSet() })
                    ?: return@repeat
                synchronized(usados) {
                    // Two searches can find the same file; only the first one to add it queues it.
                    if (!usados.add(uri.toString())) return@Thread  // ya encolado
                    // A LinkedHashSet keeps insertion order, so past 50 entries the oldest are
                    // dropped first.
                    while (usados.size > 50) usados.remove(usados.first())
                }
                // colaAudios and reproductor are only touched on the main thread.
                h.post { colaAudios.add(uri); siguienteAudio() }
                return@Thread
            }
        }.start()
    }

    // Reproduce los audios de la cola en orden, después de que la voz termine. El foco
    // se pide una vez y se suelta al vaciarse la cola. Solo con audífonos y nunca
    // encima de una llamada.
    private fun siguienteAudio() {
        if (reproductor != null || colaAudios.isEmpty()) return
        // Audio waits for the spoken announcement to end, checking again every 300 ms.
        if (voz?.isSpeaking == true) { h.postDelayed({ siguienteAudio() }, 300); return }
        // If the headphones are gone or a call has started, the whole queue is dropped, not just
        // this audio.
        if (!hayAudifonos() || enLlamada()) { colaAudios.clear(); soltarFoco(); return }
        val uri = colaAudios.removeAt(0)
        pedirFoco()
        val p = MediaPlayer()
        reproductor = p
        fun alTerminar() {
            try { p.release() } catch (e: Exception) {}
            // Clears reproductor only if it still points to this player, so a newer player is
            // never lost.
            if (reproductor === p) reproductor = null
            if (colaAudios.isEmpty()) soltarFoco() else siguienteAudio()
        }
        try {
            p.setAudioAttributes(atributos)
            p.setDataSource(applicationContext, uri)
            p.setOnPreparedListener { it.start() }
            p.setOnCompletionListener { alTerminar() }
            p.setOnErrorListener { _, _, _ -> alTerminar(); true }
            p.prepareAsync()
        } catch (e: Exception) { alTerminar() }
    }

    // Anuncia quién llama, solo si está activo, con audífonos y fuera de una llamada
    private fun anunciarLlamada(sbn: StatusBarNotification) {
        if (!Ajustes.activo(this) || !Ajustes.llamadas(this)) return
        if (!hayAudifonos() || enLlamada()) return
        val n = sbn.notification
        val e = n.extras
        val tipo = e.getInt(Notification.EXTRA_CALL_TYPE, Notification.CallStyle.CALL_TYPE_UNKNOWN)
        if (tipo == Notification.CallStyle.CALL_TYPE_ONGOING || e.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER)) return
        // Sin tipo de llamada ni señales de llamada entrante, no se anuncia
        if (tipo == Notification.CallStyle.CALL_TYPE_UNKNOWN && n.fullScreenIntent == null && n.actions.isNullOrEmpty()) return
        val quien = e.getCharSequence(Notification.EXTRA_TITLE)?.toString()?.trim().orEmpty()
        val desc = listOf(
            Notification.EXTRA_TEXT, Notification.EXTRA_SUB_TEXT, Notification.EXTRA_BIG_TEXT
        ).joinToString(" ") { e.getCharSequence(it)?.toString().orEmpty() }
        val esWa = sbn.packageName in APPS
        // Strips the call label, e.g. "Llamada de voz de WhatsApp de Ana" → "Ana".
        val nombre = quien.replace(Regex("(?i)llamada (entrante|de voz|de video)( de whatsapp)?( de)?[ ]*|incoming (voice |video )?call( from)?[ ]*"), "").trim()
        val texto = when {
            Regex("spam|fraude|estafa", RegexOption.IGNORE_CASE).containsMatchIn("$quien $desc") ->
                "Cuidado: posible spam llamando"
            // A name with no letters, such as a bare number, is announced as unknown.
            nombre.isEmpty() || nombre.contains(Regex("desconocid|privad|oculto|unknown|private", RegexOption.IGNORE_CASE)) || !nombre.any { it.isLetter() } ->
                if (esWa) "Llamada de WhatsApp de un número desconocido" else "Llamada de número desconocido"
            else -> if (esWa) "Llamada de WhatsApp de $nombre" else "Llama $nombre"
        }
        val clave = "llamada:${sbn.key}"
        val ahora = System.currentTimeMillis()
        // sbn.key is the same for every update of one call notification, so repeated updates
        // within a minute stay silent.
        if ((leidos[clave] ?: 0L) > ahora - 60_000) return  // un anuncio por llamada cada minuto
        leidos[clave] = ahora
        hablar(texto)
    }

    // Textos a leer de una notificación, cada uno con la clave para no repetirlo.
    // Se toman de los mensajes (MessagingStyle); el texto plano solo se usa si no
    // hay ninguno.
    private fun armarTextos(e: Bundle, ahora: Long): List<Pair<String, String>> {
        val grupo = e.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE)?.toString()
        val titulo = e.getCharSequence(Notification.EXTRA_TITLE)?.toString()
        val mensajes = e.getParcelableArray(Notification.EXTRA_MESSAGES)
            ?.mapNotNull { it as? Bundle }.orEmpty()
        val salida = ArrayList<Pair<String, String>>()
        for (m in mensajes) {
            val mensaje = m.getCharSequence("text")?.toString()
            val quien = m.getCharSequence("sender")?.toString()
                ?: (m.get("sender_person") as? Person)?.name?.toString() ?: titulo
            val fecha = m.getLong("time", 0)
            // Messages older than 3 minutes are skipped; a message with no time (0) is always
            // kept.
            if (fecha > 0 && ahora - fecha > 3 * 60_000) continue
            val texto = armarTexto(quien, mensaje, grupo) ?: continue
            // The key joins sender, time and text. A message that comes back in a later
            // notification's history is skipped, while the same text sent again at another time is
            // read.
            salida.add("$quien|$fecha|$mensaje" to texto)
        }
        if (mensajes.isEmpty()) {
            armarTexto(titulo, e.getCharSequence(Notification.EXTRA_TEXT)?.toString(), grupo)
                ?.let { salida.add(it to it) }
        }
        return salida
    }

    // Arma lo que se lee desde el remitente, el mensaje y el grupo
    private fun armarTexto(quienOriginal: String?, mensaje: String?, grupo: String?): String? {
        if (mensaje.isNullOrBlank() || quienOriginal.isNullOrBlank()) return null
        // Resúmenes y relleno que no son un mensaje que leer
        if (mensaje.contains(Regex("^[0-9]+ (mensajes|messages)|mensajes nuevos|new messages|buscando|checking", RegexOption.IGNORE_CASE))) return null
        // Removes a count suffix, e.g. "Ana (3 mensajes)" → "Ana".
        val quien = quienOriginal.replace(Regex("\\s*\\(\\d+ (mensajes|messages)\\)"), "")
        // The group is left out when the sender already contains its name.
        val de = if (grupo.isNullOrBlank() || quien.contains(grupo)) ""
                 else " en ${soloLetras(grupo.replace(Regex("\\s*\\(\\d+.*\\)"), ""))}"
        val nombre = soloLetras(quien)
        val reaccion = reaccion(mensaje)
        // A reaction is read as it is and skips the attachment cases below.
        if (reaccion != null) return "$nombre$de $reaccion"
        val quedecirse = when {
            mensaje.startsWith("📷") -> "te mandó una foto. " + mensaje.removePrefix("📷").trim()
            mensaje.startsWith("🎤") || mensaje.contains("Mensaje de voz") -> "te mandó un audio"
            mensaje.startsWith("🎥") -> "te mandó un video"
            mensaje.startsWith("📄") -> "te mandó un documento"
            // A location is a message that starts with the pin, or one under 400 characters that
            // mentions a location or maps link and also has the pin or "http".
            mensaje.startsWith("📍") ||
            (mensaje.contains(Regex("ubicaci[oó]n|maps\\.google|google\\.[a-z.]+/maps|maps\\.app\\.goo\\.gl|goo\\.gl/maps", RegexOption.IGNORE_CASE)) &&
             mensaje.length < 400 &&
             (mensaje.contains("📍") || mensaje.contains("http"))) -> "mandó su ubicación"
            else -> {
                // Un mensaje de texto: sin enlaces, emojis ni marcas de formato
                val limpio = mensaje.replace(Regex("https?://\\S+"), "")
                    .let { sinEmojis(it) }
                    .replace(Regex("[*_~`]"), "")
                // A message made only of links, emojis or format marks is read as an emoji.
                if (limpio.isBlank()) "mandó un emoji" else "dice: $limpio"
            }
        }
        // The last pass also replaces long numbers in the name and group.
        return sinEmojis("$nombre$de $quedecirse")
    }

    // Deja solo letras y apóstrofos; si no hay ninguna letra, devuelve el texto tal cual
    private fun soloLetras(texto: String): String {
        val n = Normalizer.normalize(texto, Normalizer.Form.NFKC)
        // With no letters, the unnormalized text is returned, so a number-only sender reaches
        // sinEmojis, which can turn it into "un número desconocido".
        if (n.none { it.isLetter() }) return texto
        val sb = StringBuilder()
        var i = 0
        while (i < n.length) {
            val cp = Character.codePointAt(n, i)
            // Only letters and the apostrophe survive, e.g. "Ana_María 🌸" → "Ana María".
            sb.appendCodePoint(if (Character.isLetter(cp) || cp == 0x27) cp else 0x20)
            i += Character.charCount(cp)
        }
        return sb.toString().replace(Regex("\\s+"), " ").trim()
    }

    // Reacción: "reaccionó con ❤ a: hola" → "reaccionó con corazón a: hola"
    private fun reaccion(mensaje: String): String? {
        val m = Regex("(?i)^\\s*(reaccion[oó]|reacted)\\s*(con|with)?\\s*(.+?)\\s*(a|to)\\s*(tu mensaje|your message)?\\s*:?\\s*(.*)$").find(mensaje)
            ?: return null
        val emoji = m.groupValues[3].trim()
        val lectura = sinEmojis(emoji)
        // If removing emojis changes nothing, the text has no emoji and is not a reaction.
        if (lectura.isNotEmpty() && lectura == emoji) return null  // sin emoji: no es una reacción
        // Entries are tried in map order and the first one contained wins.
        val nombre = NOMBRES_EMOJI.entries.firstOrNull { emoji.contains(it.key) }?.value
            ?: emoji.replace("\uFE0F", "")  // sin el selector de variante invisible
        // The quoted text is cut to 80 characters.
        val citado = sinEmojis(m.groupValues[6].replace(Regex("[\"“”«»]"), "")).take(80)
        return if (citado.isBlank()) "reaccionó con $nombre" else "reaccionó con $nombre a: $citado"
    }

    // Quita emojis y símbolos, y cambia los números largos (9 dígitos o más) por
    // "un número desconocido"
    private fun sinEmojis(mensaje: String): String {
        val normal = Normalizer.normalize(mensaje, Normalizer.Form.NFKC)
        // The match needs at least 9 characters; only 9 or more digits are replaced. "+51 987 654
        // 321" (11 digits) is replaced; "12 345 678" (8) is kept.
        val sinNumeros = normal.replace(Regex("""\+?\d[\d\s\u00A0-]{7,}\d""")) {
            if (it.value.count(Char::isDigit) >= 9) "un número desconocido" else it.value
        }
        val sb = StringBuilder()
        var i = 0
        while (i < sinNumeros.length) {
            val cp = Character.codePointAt(sinNumeros, i)
            // Besides emoji blocks, this also drops joiners, variation selectors, keycaps, tag
            // characters, arrows and ©, ®, ™.
            val emoji = cp in 0x1F000..0x1FAFF || cp in 0x2600..0x26FF ||
                cp in 0x2700..0x27BF || cp in 0x2300..0x23FF || cp in 0x2B00..0x2BFF ||
                cp in 0xE0020..0xE007F ||
                cp == 0xFE0F || cp == 0x200D || cp == 0x20E3 || cp == 0x3030 || cp == 0x303D ||
                cp == 0xA9 || cp == 0xAE || cp == 0x2122 || cp in 0x2190..0x21FF
            if (!emoji) sb.appendCodePoint(cp)
            i += Character.charCount(cp)
        }
        return sb.toString().replace(Regex("\\s+"), " ").trim()
    }

    private fun hablar(texto: String) {
        val v = voz
        if (v != null && vozLista) {
            pedirFoco()
            // The rate is read on every call, so a change in Ajustes applies to the next text.
            v.setSpeechRate(Ajustes.velocidad(this))
            // QUEUE_ADD keeps announcements in order; nanoTime gives each utterance its own id.
            v.speak(texto, TextToSpeech.QUEUE_ADD, null, "m${System.nanoTime()}")
            return
        }
        // Until the engine is ready, texts are kept and prepararVoz starts the engine again if it
        // was shut down.
        pendientes.add(texto)
        prepararVoz()
    }

    private fun pedirFoco() {
        // One focus request is held across several utterances and audios until soltarFoco releases
        // it.
        if (foco != null) return
        val f = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(atributos).setOnAudioFocusChangeListener { }.build()
        am.requestAudioFocus(f)
        foco = f
    }

    private fun soltarFoco() {
        // Se suelta tras una breve espera, si ya no suena nada
        h.postDelayed({
            // Runs 400 ms later and only releases focus if nothing is speaking, playing or queued,
            // so back-to-back utterances and the next audio keep the same focus instead of
            // dropping and requesting it again.
            if (voz?.isSpeaking == true || reproductor != null || colaAudios.isNotEmpty()) return@postDelayed
            foco?.let { am.abandonAudioFocusRequest(it) }
            foco = null
        }, 400)
    }

    private fun hayAudifonos(): Boolean = Companion.hayAudifonos(this, am)

    private fun enLlamada() = am.mode == AudioManager.MODE_IN_CALL ||
        am.mode == AudioManager.MODE_IN_COMMUNICATION

    // Una vez cada 6 horas mira la nota de versiones y, si hay versión nueva, avisa.
    private fun revisarActualizacion() {
        val ahora = System.currentTimeMillis()
        val g = getSharedPreferences("lector", MODE_PRIVATE)
        // The time is saved before the request, so a failed check also waits 6 hours; it persists
        // across restarts.
        if (ahora - g.getLong("revisado", 0) < 6 * 3600 * 1000) return
        g.edit().putLong("revisado", ahora).apply()
        Thread {
            try {
                val url = URL("${Actualizador.VERSION_URL}?t=$ahora")
                val nota = (url.openConnection() as HttpURLConnection).run {
                    connectTimeout = 10_000; readTimeout = 10_000
                    try { JSONObject(inputStream.bufferedReader().readText()) } finally { disconnect() }
                }
                // A missing version reads as 0 and never counts as newer.
                if (nota.optLong("version", 0) <= Actualizador.versionActual(this)) return@Thread
                val nombre = nota.optString("nombre", "")
                getSystemService(NotificationManager::class.java).apply {
                    createNotificationChannel(NotificationChannel("version",
                        "Actualizaciones", NotificationManager.IMPORTANCE_DEFAULT))
                    val toque = PendingIntent.getActivity(this@Lector, 1,
                        Intent(this@Lector, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        PendingIntent.FLAG_IMMUTABLE)
                    // The fixed id 7 makes a later notice replace an earlier one; a
                    // SecurityException just leaves no notice.
                    try { notify(7, Notification.Builder(this@Lector, "version")
                        .setSmallIcon(R.drawable.ic_aviso).setContentTitle("Lector de avisos $nombre")
                        .setContentText("Hay una versión nueva. Toca para actualizar.")
                        .setContentIntent(toque).setAutoCancel(true).build())
                    } catch (e: SecurityException) {}
                }
            } catch (e: Exception) {}
        }.start()
    }

    companion object {
        private val CABLE = setOf(AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_USB_HEADSET)
        private val BT = setOf(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_BLE_HEADSET, AudioDeviceInfo.TYPE_BLE_SPEAKER, AudioDeviceInfo.TYPE_HEARING_AID)
        val APPS = setOf("com.whatsapp", "com.whatsapp.w4b")

        // Nombre visible de la app; si no se encuentra, la última parte del paquete
        fun nombreApp(c: Context, pkg: String): String = try {
            // On failure the last part of the package is used, e.g. "org.telegram.messenger" →
            // "messenger".
            c.packageManager.getApplicationLabel(c.packageManager.getApplicationInfo(pkg, 0)).toString()
        } catch (e: Exception) { pkg.substringAfterLast(".") }

        // Si el paquete está instalado
        fun instalada(c: Context, pkg: String): Boolean = try {
            c.packageManager.getApplicationInfo(pkg, 0); true
        } catch (e: Exception) { false }

        // Apps de mensajería sugeridas
        val SUGERIDAS = listOf(
            "com.whatsapp",               // WhatsApp
            "com.whatsapp.w4b",           // WhatsApp Business
            "org.telegram.messenger",     // Telegram
            "com.facebook.orca",          // Messenger
            "com.instagram.android",      // Instagram
            "com.facebook.katana",        // Facebook
            "com.google.android.apps.messaging", // Mensajes (SMS)
            "com.samsung.android.messaging",     // Samsung Mensajes
            "org.thoughtcrime.securesms", // Signal
            "com.google.android.gm",      // Gmail
            "com.zhiliaoapp.musically",   // TikTok
            "com.facebook.lite",           // Facebook Lite
            "com.facebook.mlite",          // Messenger Lite
        )
        // Paquetes del sistema cuyos avisos no registran apps nuevas
        private val SISTEMA = setOf(
            "android", "com.android.systemui", "com.android.providers.downloads",
            "com.google.android.gms", "com.android.vending",
        )
        // Categorías de avisos que no se leen
        private val CATEGORIAS_NO = setOf(Notification.CATEGORY_TRANSPORT, Notification.CATEGORY_PROGRESS,
            Notification.CATEGORY_SERVICE, Notification.CATEGORY_NAVIGATION, Notification.CATEGORY_SYSTEM,
            Notification.CATEGORY_CALL)
        // Cómo se dice cada emoji en una reacción
        val NOMBRES_EMOJI = linkedMapOf(
            "❤" to "corazón", "💗" to "corazón rosado", "💖" to "corazón brillante",
            "💕" to "corazones", "💓" to "corazón latiendo", "💘" to "corazón con flecha",
            "💞" to "corazones", "🥰" to "carita enamorada", "😍" to "ojitos de corazón",
            "😘" to "un beso", "😂" to "risa", "🤣" to "carcajada", "😆" to "risa",
            "😮" to "sorpresa", "😯" to "sorpresa", "😢" to "tristeza", "😭" to "llanto",
            "🙏" to "gracias", "👍" to "me gusta", "👏" to "aplausos", "🔥" to "fuego",
            "😡" to "enojo", "😠" to "enojo", "🥺" to "carita tierna",
            "😳" to "sonrojo", "🤗" to "un abrazo", "😊" to "sonrisa", "🙈" to "monito tapándose",
            "💋" to "un beso", "✨" to "brillitos", "🌹" to "una rosa", "💯" to "cien",
            "🎉" to "fiesta", "😏" to "picardía",
        )

        // Nombre del aparato, o "Bluetooth" si no trae
        fun nombreBt(d: AudioDeviceInfo): String =
            d.productName?.toString()?.trim().orEmpty().ifEmpty { "Bluetooth" }

        // Nombres de los Bluetooth conectados ahora; cada uno se recuerda en Ajustes
        fun btConectados(c: Context, a: AudioManager): List<String> {
            val nombres = a.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                .filter { it.type in BT }.map { nombreBt(it) }.distinct()
            // Every connected name is remembered, even when this is only a headphone check.
            nombres.forEach { Ajustes.recordar(c, it) }
            return nombres
        }

        // Los audífonos de cable siempre cuentan; los Bluetooth, si no hay ninguno
        // elegido o si es uno de los elegidos
        fun hayAudifonos(c: Context, a: AudioManager): Boolean {
            val visibles = a.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            // Wired headphones count even if Bluetooth devices were chosen.
            if (visibles.any { it.type in CABLE }) return true
            val conectados = btConectados(c, a)
            val elegidos = Ajustes.elegidos(c)
            // With no Bluetooth connected this is false; an empty choice accepts any Bluetooth
            // device.
            return conectados.any { elegidos.isEmpty() || it in elegidos }
        }
    }
}

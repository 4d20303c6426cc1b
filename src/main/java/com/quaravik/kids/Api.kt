package com.quaravik.kids

import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** The family server's JSON API, at the origin the provisioning extras carried. */
object Api {
    /** The server no longer knows this phone's credential. */
    class Unenrolled : Exception("unenrolled")

    data class Enrollment(val deviceId: String, val name: String, val credential: String, val privateDns: String)

    fun enroll(server: String, code: String, model: String): Enrollment {
        val j = JSONObject(send(open(server, "/api/enroll", "", JSONObject().put("code", code).put("model", model))).decodeToString())
        return Enrollment(j.getString("device_id"), j.getString("name"), j.getString("credential"), j.optString("private_dns"))
    }

    fun postHealth(server: String, credential: String, health: Map<String, Any?>) {
        send(open(server, "/api/health", credential, JSONObject(health)))
    }

    fun policy(server: String, credential: String): Policy {
        val j = JSONObject(send(open(server, "/api/policy", credential)).decodeToString())
        return Policy(
            j.optBoolean("kill"), strings(j.optJSONArray("packages")).toSet(), j.optBoolean("uninstall_allowed"),
            j.optString("hash"), strings(j.optJSONArray("allow_hosts")), j.optString("private_dns"),
        )
    }

    /** Sends the app list with each app's icon (base64 PNG, null where it has none). */
    fun postApps(server: String, credential: String, hash: String, apps: List<Pair<AppInventory.App, String?>>) {
        val list = JSONArray()
        apps.forEach { (a, icon) ->
            list.put(JSONObject().put("pkg", a.pkg).put("label", a.label).put("system", a.system).put("icon", icon))
        }
        send(open(server, "/api/apps", credential, JSONObject().put("hash", hash).put("apps", list)))
    }

    /** The server's APK and its ETag, or null when it still has the one tagged [tag]. */
    fun apk(server: String, credential: String, tag: String): Pair<ByteArray, String>? {
        val c = open(server, "/api/apk", credential)
        if (tag.isNotEmpty()) c.setRequestProperty("If-None-Match", tag)
        if (c.responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) return null.also { c.disconnect() }
        val etag = c.getHeaderField("ETag") ?: ""
        return send(c) to etag
    }

    private fun strings(a: JSONArray?) = List(a?.length() ?: 0) { a!!.getString(it) }

    private fun open(server: String, path: String, credential: String, body: JSONObject? = null): HttpURLConnection {
        val c = URL(server.trimEnd('/') + path).openConnection() as HttpURLConnection
        c.connectTimeout = 15_000
        c.readTimeout = 30_000
        if (credential.isNotEmpty()) c.setRequestProperty("Authorization", "Bearer $credential")
        if (body != null) {
            c.requestMethod = "POST"
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        return c
    }

    /** The answer's body; a failed call throws with the server's own text. */
    private fun send(c: HttpURLConnection): ByteArray = try {
        val code = c.responseCode
        if (code == HttpURLConnection.HTTP_UNAUTHORIZED) throw Unenrolled()
        if (code >= 400) {
            throw IOException("HTTP $code: ${c.errorStream?.readBytes()?.decodeToString() ?: ""}")
        }
        c.inputStream.readBytes()
    } finally {
        c.disconnect()
    }
}

/*
 * Converts requests and responses to and from a binary form. A leading integer is 0 for a request
 * and 1 for a response, and each string, field section and body after it is a variable-length
 * integer length followed by its bytes. Decoders read through a forward-only Reader, so fields
 * must be read in the same order the encoders wrote them.
 */
package help.recourse.app

import java.io.ByteArrayOutputStream

object Bhttp {

  class Request(
    val method: String,
    val scheme: String,
    val authority: String,
    val path: String,
    val headers: List<Pair<String, String>>,
    val body: ByteArray,
  )

  class Response(
    val status: Int,
    val headers: List<Pair<String, String>>,
    val body: ByteArray,
  )

  fun encodeRequest(r: Request): ByteArray {
    val out = ByteArrayOutputStream()
    /**
     * decodeRequest rejects any other leading value.
     */
    varint(out, 0)
    bytes(out, r.method.toByteArray())
    bytes(out, r.scheme.toByteArray())
    bytes(out, r.authority.toByteArray())
    bytes(out, r.path.toByteArray())
    bytes(out, fieldSection(r.headers))
    bytes(out, r.body)
    /**
     * Writes an empty trailer section; the decoders stop before reading it.
     */
    varint(out, 0)
    return out.toByteArray()
  }

  fun decodeRequest(data: ByteArray): Request {
    val r = Reader(data)
    require(r.varint() == 0L) { "bhttp: ожидается запрос известной длины" }
    val method = String(r.bytes())
    val scheme = String(r.bytes())
    val authority = String(r.bytes())
    val path = String(r.bytes())
    val headers = parseFields(r.bytes())
    // Input that ends right after the field section gives an empty body.
    val body = if (r.hasMore()) r.bytes() else ByteArray(0)
    return Request(method, scheme, authority, path, headers, body)
  }

  fun encodeResponse(r: Response): ByteArray {
    val out = ByteArrayOutputStream()
    varint(out, 1)
    varint(out, r.status.toLong())
    bytes(out, fieldSection(r.headers))
    bytes(out, r.body)
    varint(out, 0)
    return out.toByteArray()
  }

  fun decodeResponse(data: ByteArray): Response {
    val r = Reader(data)
    require(r.varint() == 1L) { "bhttp: ожидается ответ известной длины" }
    var status = r.varint().toInt()
    // Statuses 100 to 199 are interim: their field sections are read and dropped. So 103, fields,
    // 200, fields returns status 200 with the second section.
    while (status in 100..199) {
      r.bytes()
      status = r.varint().toInt()
    }
    val headers = parseFields(r.bytes())
    val body = if (r.hasMore()) r.bytes() else ByteArray(0)
    return Response(status, headers, body)
  }

  private fun fieldSection(headers: List<Pair<String, String>>): ByteArray {
    val out = ByteArrayOutputStream()
    for ((name, value) in headers) {
      // Names are lowercased only when written; parseFields keeps them as stored.
      bytes(out, name.lowercase().toByteArray())
      bytes(out, value.toByteArray())
    }
    return out.toByteArray()
  }

  private fun parseFields(section: ByteArray): List<Pair<String, String>> {
    val r = Reader(section)
    val out = mutableListOf<Pair<String, String>>()
    while (r.hasMore()) out += String(r.bytes()) to String(r.bytes())
    return out
  }

  private fun bytes(out: ByteArrayOutputStream, data: ByteArray) {
    varint(out, data.size.toLong())
    out.write(data)
  }

  // Целое переменной длины: два старших бита первого байта задают длину 1/2/4/8.
  private fun varint(out: ByteArrayOutputStream, v: Long) {
    when {
      // For 300 the two-byte branch writes 0x41 (0x40 or 300 ushr 8), then 0x2C; write keeps only
      // the low 8 bits of each value.
      v < 64 -> out.write(v.toInt())
      v < 16384 -> {
        out.write(((v ushr 8) or 0x40).toInt())
        out.write(v.toInt())
      }
      v < 1 shl 30 -> {
        out.write(((v ushr 24) or 0x80).toInt())
        out.write((v ushr 16).toInt())
        out.write((v ushr 8).toInt())
        out.write(v.toInt())
      }
      else -> {
        out.write(((v ushr 56) or 0xC0).toInt())
        var shift = 48
        while (shift >= 0) {
          out.write((v ushr shift).toInt())
          shift -= 8
        }
      }
    }
  }

  private class Reader(private val data: ByteArray) {
    private var pos = 0

    fun hasMore(): Boolean = pos < data.size

    fun varint(): Long {
      require(pos < data.size) { "bhttp: обрыв" }
      val first = data[pos].toInt() and 0xFF
      // The top two bits select 1, 2, 4 or 8 bytes, and the remaining six bits start the value.
      val length = 1 shl (first ushr 6)
      require(pos + length <= data.size) { "bhttp: обрыв" }
      var v = (first and 0x3F).toLong()
      for (i in 1 until length) v = (v shl 8) or (data[pos + i].toLong() and 0xFF)
      pos += length
      return v
    }

    fun bytes(): ByteArray {
      val length = varint()
      // Checked before toInt, so a declared length larger than the rest of the data throws instead
      // of reading past it.
      require(length <= (data.size - pos).toLong()) { "bhttp: длина больше сообщения" }
      return data.copyOfRange(pos, pos + length.toInt()).also { pos += length.toInt() }
    }
  }
}

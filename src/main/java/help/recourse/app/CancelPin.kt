/*
 * Validates, stores and checks a numeric cancel PIN, kept in Prefs as a Base64 salt and a Base64
 * PBKDF2 hash. save and clear write both fields, isSet and matches treat a blank hash as no PIN,
 * and windowSec clamps the stored window.
 */
package help.recourse.app

import android.content.Context
import android.util.Base64

import java.security.MessageDigest
import java.security.SecureRandom

import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/** PIN отмены: 4-8 цифр, PBKDF2 с солью, проверка на угадываемость, окно отмены. */
object CancelPin {

  /**
   * Changing this makes every stored hash stop matching.
   */
  private const val ITERATIONS = 120_000
  const val MIN_LENGTH = 4
  const val MAX_LENGTH = 8
  const val DEFAULT_WINDOW_SEC = 60
  const val MIN_WINDOW_SEC = 30
  const val MAX_WINDOW_SEC = 120

  enum class Problem { LENGTH, NOT_DIGITS, TOO_SIMPLE }

  fun isSet(context: Context): Boolean = Prefs(context).cancelPinHash.isNotBlank()

  /** Проверка кандидата при установке: цифры, длина, не-угадываемый. */
  fun check(pin: String): Problem? {
    // Digits are checked first, so "12ab" reports NOT_DIGITS; an empty string passes here and
    // fails LENGTH.
    if (!pin.all { it in '0'..'9' }) return Problem.NOT_DIGITS
    if (pin.length !in MIN_LENGTH..MAX_LENGTH) return Problem.LENGTH
    if (isTooSimple(pin)) return Problem.TOO_SIMPLE
    return null
  }

  /** Один символ подряд, последовательность с шагом ±1, одинаковые пары, короткий список курьёзных ПИНов. */
  fun isTooSimple(pin: String): Boolean {
    if (pin.toSet().size == 1) return true
    // Char differences are Ints: "1234" gives {1} and "4321" gives {-1}, but "1235" gives {1, 2}
    // and passes.
    val deltas = pin.windowed(2).map { it[1] - it[0] }.toSet()
    if (deltas == setOf(1) || deltas == setOf(-1)) return true
    // "1212" splits into {"12"}, so it counts as repeated pairs.
    if (pin.length % 2 == 0 && pin.chunked(2).toSet().size == 1) return true
    return pin in COMMON
  }

  fun save(context: Context, pin: String) {
    // A new salt on each save, so saving the same PIN twice stores different hashes.
    val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
    val hash = hash(pin, salt)
    Prefs(context).apply {
      cancelPinSalt = Base64.encodeToString(salt, Base64.NO_WRAP)
      cancelPinHash = Base64.encodeToString(hash, Base64.NO_WRAP)
    }
  }

  fun clear(context: Context) {
    Prefs(context).apply {
      cancelPinSalt = ""
      cancelPinHash = ""
    }
  }

  fun matches(context: Context, pin: String): Boolean {
    val prefs = Prefs(context)
    // When no hash is stored, returns false without hashing.
    if (prefs.cancelPinHash.isBlank()) return false
    val salt = Base64.decode(prefs.cancelPinSalt, Base64.NO_WRAP)
    val expected = Base64.decode(prefs.cancelPinHash, Base64.NO_WRAP)
    // isEqual compares the whole arrays rather than stopping at the first differing byte.
    return MessageDigest.isEqual(hash(pin, salt), expected)
  }

  /**
   * A stored 10 reads as 30, and a stored 300 as 120.
   */
  fun windowSec(context: Context): Int = Prefs(context).cancelWindowSec.coerceIn(MIN_WINDOW_SEC, MAX_WINDOW_SEC)

  private fun hash(pin: String, salt: ByteArray): ByteArray {
    val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
    // The 256-bit key length gives a 32-byte hash.
    val spec = PBEKeySpec(pin.toCharArray(), salt, ITERATIONS, 256)
    return factory.generateSecret(spec).encoded
  }

  /** Распространённые ПИНы. */
  private val COMMON = setOf(
    "1004", "2000", "2580", "0852", "1122", "6969",
    "123123", "112233", "121212", "123321", "654321",
  )
}

/*
 * Fetches a proof-of-work puzzle, brute-forces the number whose SHA-256 of salt plus number equals
 * the challenge, and returns a base64 JSON token. token drives the flow: it fetches the puzzle,
 * runs solve off the main thread, and solve relies on hexBytes to turn the hex challenge into 32
 * bytes.
 */
package com.garvovia.app.data

import android.util.Base64
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Клиентское решение PoW-капчи: подбор числа перебором,
 * собрать payload, вернуть base64 для поля captcha. null — сервер ответил 404.
 */
object Captcha {

    suspend fun token(api: Api): String? {
        val puzzle: JsonObject = try {
            api.get("/api/captcha")
        } catch (e: ApiError) {
            // A 404 means no captcha, so null is returned; any other ApiError is rethrown.
            if (e.status == 404) return null
            throw e
        }
        val salt = puzzle.str("salt").orEmpty()
        val challenge = puzzle.str("challenge").orEmpty()
        val maxnumber = puzzle.int("maxnumber") ?: 100000

        // A null result, from a malformed challenge or no match, becomes an ApiError with status
        // 0.
        val number = withContext(Dispatchers.Default) { solve(salt, challenge, maxnumber) }
            ?: throw ApiError(0, "Проверка «не робот» не прошла. Попробуй ещё раз.")

        val payload = buildJsonObject {
            put("algorithm", puzzle.str("algorithm") ?: "SHA-256")
            put("salt", salt)
            put("challenge", challenge)
            put("number", number)
            put("signature", puzzle.str("signature") ?: "")
        }
        return Base64.encodeToString(payload.toString().encodeToByteArray(), Base64.NO_WRAP)
    }

    fun solve(salt: String, challenge: String, max: Int): Int? {
        val chall = hexBytes(challenge) ?: return null
        val md = MessageDigest.getInstance("SHA-256")
        // The range is inclusive, so a max of 100000 tries 100001 candidates.
        for (n in 0..max) {
            if (md.digest("$salt$n".encodeToByteArray()).contentEquals(chall)) return n
        }
        return null
    }

    private fun hexBytes(hex: String): ByteArray? {
        // Only exactly 64 hex characters decode; anything else makes solve return null.
        if (hex.length != 64) return null
        val out = ByteArray(32)
        for (i in 0 until 32) out[i] = (hex.substring(i * 2, i * 2 + 2).toIntOrNull(16) ?: return null).toByte()
        return out
    }
}

package help.recourse.app

/**
 * Ошибка с готовым сообщением на языке пользователя.
 */
open class LocalizedException(message: String, cause: Throwable? = null) : Exception(message, cause)

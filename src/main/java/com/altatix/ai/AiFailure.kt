package com.altatix.ai

/** AI could not serve a request; [code] names why, such as "AI_OFF". */
class AiFailure(val code: String, override val message: String) : RuntimeException(message)

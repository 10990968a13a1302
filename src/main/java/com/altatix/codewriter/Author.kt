package com.altatix.codewriter

/** Who a write is made for: the user's own action or the assistant's. */
enum class Author { USER, ASSISTANT }

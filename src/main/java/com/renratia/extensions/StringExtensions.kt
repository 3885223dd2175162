package com.renratia.extensions

/** True when the string parses as an Int. */
fun String.isInteger(): Boolean = toIntOrNull() != null

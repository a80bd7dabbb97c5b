package com.obletec.app.data.api

import java.io.IOException

/** Error carrying a status and an optional error code. */
class ApiException(val status: Int, val code: String?, message: String) : IOException(message)

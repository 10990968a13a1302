package apidoc.scan

/** A failure answered to the caller with an HTTP-style [status] and a message meant for the user. */
class ApiException(val status: Int, message: String) : RuntimeException(message)

/*
 * Exception carrying an integer status alongside its message.
 */
package zone.press.timer

class ApiFailure(val status: Int, message: String) : Exception(message)
